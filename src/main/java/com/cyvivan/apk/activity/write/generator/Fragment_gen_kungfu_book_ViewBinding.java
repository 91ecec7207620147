/*
 * Connects a Fragment_gen_kungfu_book to its inflated layout. The constructor assigns the
 * fragment's two TagFlowLayout fields, and unbind clears them a single time.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Fragment_gen_kungfu_book_ViewBinding implements Unbinder {
  private Fragment_gen_kungfu_book target;

  @UiThread
  public Fragment_gen_kungfu_book_ViewBinding(Fragment_gen_kungfu_book target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view found there is not
    // a TagFlowLayout.
    target.menuFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_menu, "field 'menuFlowLayout'", TagFlowLayout.class);
    target.dataFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_data, "field 'dataFlowLayout'", TagFlowLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    Fragment_gen_kungfu_book target = this.target;
    // Clearing target first makes any later unbind throw, which is why the fragment guards its
    // calls with its released flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuFlowLayout = null;
    target.dataFlowLayout = null;
  }
}
