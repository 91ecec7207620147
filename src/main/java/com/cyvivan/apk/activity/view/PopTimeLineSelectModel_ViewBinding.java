/*
 * Fills the five view fields of PopTimeLineSelectModel from an inflated view and clears them again
 * on unbind. The constructor looks up each id as a required view of the given type. unbind may run
 * only once per binding.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.cyvivan.apk.R;

public class PopTimeLineSelectModel_ViewBinding implements Unbinder {
  private PopTimeLineSelectModel target;

  @UiThread
  public PopTimeLineSelectModel_ViewBinding(PopTimeLineSelectModel target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if an id is missing or its view has another type; the quoted
    // field name goes into that error.
    target.commitBtn = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_commit, "field 'commitBtn'", Button.class);
    target.cancelBtn = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_cancel, "field 'cancelBtn'", Button.class);
    target.searchET = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_search, "field 'searchET'", EditText.class);
    target.modelListView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_lv, "field 'modelListView'", ListView.class);
    target.bottomMenuLL = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_bottom_ll, "field 'bottomMenuLL'", LinearLayout.class);
  }

  @Override
  @androidx.annotation.CallSuper
  public void unbind() {
    PopTimeLineSelectModel target = this.target;
    // Clearing target before the fields makes a second unbind throw IllegalStateException instead
    // of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commitBtn = null;
    target.cancelBtn = null;
    target.searchET = null;
    target.modelListView = null;
    target.bottomMenuLL = null;
  }
}
