/*
 * ButterKnife-style binding for the background dialog. The constructor finds three views by id in
 * the inflated layout and assigns them to the fragment's fields, failing if any is missing or has
 * the wrong type. unbind nulls those fields and can run only once.
 */
package com.cyvivan.apk;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Fragment_read_bg_setting_ViewBinding implements Unbinder {
  private Fragment_read_bg_setting target;

  @UiThread
  public Fragment_read_bg_setting_ViewBinding(Fragment_read_bg_setting target, View source) {
    this.target = target;

    target.bgListView = Utils.findRequiredViewAsType(source, R.id.w_bg_setting_list_view, "field 'bgListView'", ListView.class);
    target.commitBtn = Utils.findRequiredViewAsType(source, R.id.w_bg_setting_commit_btn, "field 'commitBtn'", Button.class);
    target.textColorList = Utils.findRequiredViewAsType(source, R.id.bg_text_color_list, "field 'textColorList'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_read_bg_setting target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    this.target = null;

    target.bgListView = null;
    target.commitBtn = null;
    target.textColorList = null;
  }
}
