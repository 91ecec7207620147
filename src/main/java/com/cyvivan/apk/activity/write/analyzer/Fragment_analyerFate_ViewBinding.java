/*
 * Binds the fate fragment's surface view, explanation text and list view by id into its fields;
 * each lookup is required and checked for its type. unbind nulls those fields and drops the
 * target, so each binding supports a single unbind.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.FatesSurfaceView;

public class Fragment_analyerFate_ViewBinding implements Unbinder {
  private Fragment_analyerFate target;

  @UiThread
  public Fragment_analyerFate_ViewBinding(Fragment_analyerFate target, View source) {
    this.target = target;

    target.canvasView = Utils.findRequiredViewAsType(source, R.id.w_analyer_fate_view, "field 'canvasView'", FatesSurfaceView.class);
    target.explainTV = Utils.findRequiredViewAsType(source, R.id.w_analyer_fate_explainTV, "field 'explainTV'", TextView.class);
    target.fateListview = Utils.findRequiredViewAsType(source, R.id.w_analyer_fate_listview, "field 'fateListview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerFate target = this.target;
    // Throws if unbind is called a second time, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.canvasView = null;
    target.explainTV = null;
    target.fateListview = null;
  }
}
