/*
 * Binds ten fields of the map activity to views found by id under a root view, then nulls them on
 * unbind so the activity holds no views once released. By default the lookups start from the
 * window's decor view, so binding only succeeds after the content view has been set. The binding
 * keeps its target only until unbind; a repeated unbind throws IllegalStateException.
 */
package com.cyvivan.apk.activity.write.map;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_map_ViewBinding implements Unbinder {
  private Activity_map target;

  @UiThread
  public Activity_map_ViewBinding(Activity_map target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_map_ViewBinding(Activity_map target, View source) {
    this.target = target;

    // MapCanvasView needs no import because it is in this package; a missing or mistyped view here
    // aborts binding with an exception.
    target.canvas = Utils.findRequiredViewAsType(source, R.id.book_map_canvas, "field 'canvas'", MapCanvasView.class);
    target.bottomBtnView = Utils.findRequiredViewAsType(source, R.id.book_map_bottom_btn_view, "field 'bottomBtnView'", LinearLayout.class);
    target.displayBtn = Utils.findRequiredViewAsType(source, R.id.book_map_display_btn, "field 'displayBtn'", AppCompatImageButton.class);
    target.syncFlag = Utils.findRequiredViewAsType(source, R.id.book_map_sync_flag, "field 'syncFlag'", TextView.class);
    target.menuLayout = Utils.findRequiredViewAsType(source, R.id.book_map_menu_frameLayout, "field 'menuLayout'", FrameLayout.class);
    target.zoomAddBtn = Utils.findRequiredViewAsType(source, R.id.map_zoomAddBtn, "field 'zoomAddBtn'", Button.class);
    target.zoomSubBtn = Utils.findRequiredViewAsType(source, R.id.map_zoomSubBtn, "field 'zoomSubBtn'", Button.class);
    target.previewContent = Utils.findRequiredViewAsType(source, R.id.book_map_preview, "field 'previewContent'", RelativeLayout.class);
    target.previewImageView = Utils.findRequiredViewAsType(source, R.id.book_map_preview_image_view, "field 'previewImageView'", ImageView.class);
    // previewRect is looked up as a plain View, so only the presence check applies and there is no
    // type check.
    target.previewRect = Utils.findRequiredView(source, R.id.book_map_preview_rect, "field 'previewRect'");
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_map target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target here is what makes the null check above reject any second call.
    this.target = null;

    target.canvas = null;
    target.bottomBtnView = null;
    target.displayBtn = null;
    target.syncFlag = null;
    target.menuLayout = null;
    target.zoomAddBtn = null;
    target.zoomSubBtn = null;
    target.previewContent = null;
    target.previewImageView = null;
    target.previewRect = null;
  }
}
