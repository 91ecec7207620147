/*
 * Binds Activity_write_index's toolbar icons, view pager and background image to their layout
 * views by id, and releases them on unbind. The one-argument constructor searches the window's
 * decor view, so it only works after the activity's content view is set. Each lookup throws,
 * naming the field, when its id is absent or the view has another type.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;

public class Activity_write_index_ViewBinding implements Unbinder {
  private Activity_write_index target;

  @UiThread
  public Activity_write_index_ViewBinding(Activity_write_index target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_write_index_ViewBinding(Activity_write_index target, View source) {
    this.target = target;

    target.icWTools = Utils.findRequiredViewAsType(source, R.id.w_index_top_menu_tools, "field 'icWTools'", ImageButton.class);
    target.icWOutlines = Utils.findRequiredViewAsType(source, R.id.ic_w_outline, "field 'icWOutlines'", ImageButton.class);
    target.icWInspiration = Utils.findRequiredViewAsType(source, R.id.ic_w_inspiration, "field 'icWInspiration'", ImageButton.class);
    target.icTimeline = Utils.findRequiredViewAsType(source, R.id.ic_w_time_line, "field 'icTimeline'", ImageButton.class);
    target.icMap = Utils.findRequiredViewAsType(source, R.id.ic_w_map, "field 'icMap'", ImageButton.class);
    target.icDraft = Utils.findRequiredViewAsType(source, R.id.ic_w_draft, "field 'icDraft'", ImageButton.class);
    target.icAutoRenew = Utils.findRequiredViewAsType(source, R.id.ic_autorenew, "field 'icAutoRenew'", ImageView.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.w_index_view_page, "field 'pager'", StableViewPager.class);
    target.bgImg = Utils.findRequiredViewAsType(source, R.id.w_index_bg_img, "field 'bgImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_write_index target = this.target;
    // Clearing target before nulling the fields makes a repeated unbind fail at once rather than
    // act on a released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the activity must not use these fields, since they stay null until bound again.
    target.icWTools = null;
    target.icWOutlines = null;
    target.icWInspiration = null;
    target.icTimeline = null;
    target.icMap = null;
    target.icDraft = null;
    target.icAutoRenew = null;
    target.pager = null;
    target.bgImg = null;
  }
}
