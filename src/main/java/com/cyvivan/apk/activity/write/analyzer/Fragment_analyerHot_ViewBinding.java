package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;

import androidx.annotation.i_2;
import androidx.annotation.k1_2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.HotSurfaceView;

/**
 * Binds canvasView to its layout id; unbind clears it and may run only once.
 */
public class Fragment_analyerHot_ViewBinding implements Unbinder {
  private Fragment_analyerHot target;

  @k1_2
  public Fragment_analyerHot_ViewBinding(Fragment_analyerHot target, View source) {
    this.target = target;

    target.canvasView = Utils.f(source, R.id.w_analyer_hot_view, "field 'canvasView'", HotSurfaceView.class);
  }

  @Override
  @i_2
  public void unbind() {
    Fragment_analyerHot target = this.target;
    // A second unbind throws, because target is cleared before the field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.canvasView = null;
  }
}
