/*
 * ButterKnife binder that looks up the fragment's two TagFlowLayouts by id in the constructor and
 * sets them back to null in unbind.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Fragment_gen_place_ordinary_ViewBinding implements Unbinder {
  private Fragment_gen_place_ordinary target;

  @UiThread
  public Fragment_gen_place_ordinary_ViewBinding(Fragment_gen_place_ordinary target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout, so the inflated layout must contain
    // both views.
    target.menuFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_menu, "field 'menuFlowLayout'", TagFlowLayout.class);
    target.dataFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_data, "field 'dataFlowLayout'", TagFlowLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_gen_place_ordinary target = this.target;
    // A second unbind throws here, which is why the fragment tracks its own unbound flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuFlowLayout = null;
    target.dataFlowLayout = null;
  }
}
