/*
 * Binds Activity_share_box's list view and clear-all button to their layout views by id, and
 * clears them on unbind. Each lookup throws, naming the field, when the view is missing or of
 * another type. unbind drops its target first, so a second call throws.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_share_box_ViewBinding implements Unbinder {
  private Activity_share_box target;

  @UiThread
  public Activity_share_box_ViewBinding(Activity_share_box target) {
    // Searches the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_share_box_ViewBinding(Activity_share_box target, View source) {
    this.target = target;

    target.shareBoxListView = Utils.findRequiredViewAsType(source, R.id.w_share_box_list_view, "field 'shareBoxListView'", ListView.class);
    target.clearAllBtn = Utils.findRequiredViewAsType(source, R.id.w_share_box_clear_all_btn, "field 'clearAllBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_share_box target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shareBoxListView = null;
    target.clearAllBtn = null;
  }
}
