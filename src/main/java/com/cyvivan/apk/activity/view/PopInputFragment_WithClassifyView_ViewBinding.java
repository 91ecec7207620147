/*
 * Copies the seven views of the classify input dialog into the fields of a
 * PopInputFragment_WithClassifyView, using ButterKnife, and clears them again later. The
 * constructor finds the two buttons, the two text fields, the horizontal scroll view and the two
 * linear layouts by id in the inflated source view. unbind nulls all seven fields; the fragment
 * calls it from onDestroyView, after which those fields must not be used.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopInputFragment_WithClassifyView_ViewBinding implements Unbinder {
  private PopInputFragment_WithClassifyView target;

  @UiThread
  public PopInputFragment_WithClassifyView_ViewBinding(PopInputFragment_WithClassifyView target, View source) {
    this.target = target;

    // Each required lookup throws, naming the field, if the id is missing from
    // pop_inspiration_indicator's layout or the view has another type.
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_cancel, "field 'cancelBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_commit, "field 'commitBtn'", Button.class);
    target.inputTitleET = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_title_et, "field 'inputTitleET'", EditText.class);
    target.inputBriefET = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_brief_et, "field 'inputBriefET'", EditText.class);
    // menuHSV and menuCV are the scroll view and the row that the fragment's menu code fills and
    // scrolls.
    target.menuHSV = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_indicator_sv, "field 'menuHSV'", HorizontalScrollView.class);
    target.classifyMenuCVLayout = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_indicator_layout, "field 'classifyMenuCVLayout'", LinearLayout.class);
    target.menuCV = Utils.findRequiredViewAsType(source, R.id.pop_inspiration_indicator_ll, "field 'menuCV'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopInputFragment_WithClassifyView target = this.target;
    // The first unbind clears target, so a repeated call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancelBtn = null;
    target.commitBtn = null;
    target.inputTitleET = null;
    target.inputBriefET = null;
    target.menuHSV = null;
    target.classifyMenuCVLayout = null;
    target.menuCV = null;
  }
}
