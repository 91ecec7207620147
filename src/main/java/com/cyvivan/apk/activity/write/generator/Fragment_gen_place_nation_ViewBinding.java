/*
 * Links the nation fragment's menu and data TagFlowLayout fields to views in the inflated layout,
 * then clears them on unbind. Each lookup is done by id through Utils.findRequiredViewAsType;
 * unbind nulls the fields and its stored fragment.
 */
package com.cyvivan.apk.activity.write.generator;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class Fragment_gen_place_nation_ViewBinding implements Unbinder {
  private Fragment_gen_place_nation fragment;

  @UiThread
  public Fragment_gen_place_nation_ViewBinding(Fragment_gen_place_nation fragment, View source) {
    this.fragment = fragment;

    fragment.menuFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_menu, "field 'menuFlowLayout'", TagFlowLayout.class);
    fragment.dataFlowLayout = Utils.findRequiredViewAsType(source, R.id.generator_flowlayout_data, "field 'dataFlowLayout'", TagFlowLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_gen_place_nation fragment = this.fragment;
    // Throws if unbind runs twice, which the fragment's destroyed flag in releaseBindings
    // prevents.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.menuFlowLayout = null;
    fragment.dataFlowLayout = null;
  }
}
