/*
 * Binds seven views of PopMapDisplaySetting to its fields by resource id, and
 * findRequiredViewAsType fails if any view is missing or has a different type. unbind nulls the
 * same fields so the fragment no longer holds the destroyed views, and the fragment calls it from
 * onDestroyView.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.RadiuImageView;

public class PopMapDisplaySetting_ViewBinding implements Unbinder {
  private PopMapDisplaySetting target;

  @UiThread
  public PopMapDisplaySetting_ViewBinding(PopMapDisplaySetting target, View source) {
    this.target = target;

    target.uploadBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_upload_btn, "field 'uploadBtn'", Button.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_submit_btn, "field 'commitBtn'", Button.class);
    target.mapImageView = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_draw_img, "field 'mapImageView'", RadiuImageView.class);
    target.mapDisplayTableView = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_list_view, "field 'mapDisplayTableView'", ListView.class);
    target.styleLayout = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_style_ll, "field 'styleLayout'", LinearLayout.class);
    target.styleContent = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_style_content, "field 'styleContent'", HorizontalScrollView.class);
    target.drawContent = Utils.findRequiredViewAsType(source, R.id.pop_map_display_setting_draw_content, "field 'drawContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopMapDisplaySetting target = this.target;
    // Clearing target makes a second unbind call throw instead of quietly running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.uploadBtn = null;
    target.commitBtn = null;
    target.mapImageView = null;
    target.mapDisplayTableView = null;
    target.styleLayout = null;
    target.styleContent = null;
    target.drawContent = null;
  }
}
