/*
 * Binds canvasView of Fragment_analyerHot to the HotSurfaceView found by id in the inflated
 * layout, and unbind sets the field back to null. A second unbind throws IllegalStateException,
 * because the first one clears target.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.HotSurfaceView;

public class Fragment_analyerHot_ViewBinding implements Unbinder {
  private Fragment_analyerHot target;

  @UiThread
  public Fragment_analyerHot_ViewBinding(Fragment_analyerHot target, View source) {
    this.target = target;

    target.canvasView = Utils.findRequiredViewAsType(source, R.id.w_analyer_hot_view, "field 'canvasView'", HotSurfaceView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_analyerHot target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.canvasView = null;
  }
}
