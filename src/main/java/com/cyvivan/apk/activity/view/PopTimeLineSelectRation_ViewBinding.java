/*
 * Links the relation dialog's annotated view fields to views in the inflated layout, and clears
 * them again. The constructor looks up each id in source and assigns the view, cast to its type,
 * to the target. findRequiredViewAsType throws if an id is missing or the view has another type.
 * unbind nulls every field and works only once.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopTimeLineSelectRation_ViewBinding implements Unbinder {
  /**
   * Held from construction until unbind.
   */
  private PopTimeLineSelectRation target;

  @UiThread
  public PopTimeLineSelectRation_ViewBinding(PopTimeLineSelectRation target, View source) {
    this.target = target;

    // The quoted field name appears in the error message when the lookup fails.
    target.titleTV = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_info, "field 'titleTV'", AppCompatTextView.class);
    target.addPrevBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_add_prev, "field 'addPrevBtn'", AppCompatImageButton.class);
    target.addNextBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_add_next, "field 'addNextBtn'", AppCompatImageButton.class);
    target.prevListView = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_prev_lv, "field 'prevListView'", ListView.class);
    target.nextListView = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_next_lv, "field 'nextListView'", ListView.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_relation_cancel, "field 'cancelBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopTimeLineSelectRation target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated unbind hits the check above and throws.
    this.target = null;

    target.titleTV = null;
    target.addPrevBtn = null;
    target.addNextBtn = null;
    target.prevListView = null;
    target.nextListView = null;
    target.cancelBtn = null;
  }
}
