/*
 * Connects the dialog's three view fields to views of the inflated layout by id, using
 * ButterKnife's findRequiredViewAsType, which throws when an id is absent or has another type.
 * unbind sets all three fields to null again.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Fragment_w_write_bg_setting_ViewBinding implements Unbinder {
  private Fragment_w_write_bg_setting target;

  @UiThread
  public Fragment_w_write_bg_setting_ViewBinding(Fragment_w_write_bg_setting target, View source) {
    this.target = target;

    target.bgListView = Utils.findRequiredViewAsType(source, R.id.w_bg_setting_list_view, "field 'bgListView'", ListView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.w_bg_setting_commit_btn, "field 'commitBtn'", Button.class);
    target.textColorList = Utils.findRequiredViewAsType(source, R.id.bg_text_color_list, "field 'textColorList'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_w_write_bg_setting target = this.target;
    // Clearing target first makes a second unbind call throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bgListView = null;
    target.commitBtn = null;
    target.textColorList = null;
  }
}
