/*
 * Sets the fragment's two TagFlowLayout fields from the inflated view by id;
 * findRequiredViewAsType fails if a view is missing or has another type. unbind nulls those fields
 * and may succeed only once.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Fragment_gen_beast_ViewBinding implements Unbinder {
  private Fragment_gen_beast target;

  @UiThread
  public Fragment_gen_beast_ViewBinding(Fragment_gen_beast target, View source) {
    this.target = target;

    target.menuFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_menu, "field 'menuFlowLayout'", TagFlowLayout.class);
    target.dataFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_data, "field 'dataFlowLayout'", TagFlowLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_gen_beast target = this.target;
    // target is nulled below, so a second unbind always reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuFlowLayout = null;
    target.dataFlowLayout = null;
  }
}
