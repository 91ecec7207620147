/*
 * Assigns msgTextView from the given view tree, which is the activity's decor view by default, and
 * nulls it on unbind. The lookup throws if the layout lacks touch_id_info_tv or that view is not a
 * TextView. Calling unbind twice throws IllegalStateException.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_touchID_ViewBinding implements Unbinder {
  private Activity_touchID target;

  @UiThread
  public Activity_touchID_ViewBinding(Activity_touchID target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_touchID_ViewBinding(Activity_touchID target, View source) {
    this.target = target;

    target.msgTextView = Utils.findRequiredViewAsType(source, R.id.touch_id_info_tv, "field 'msgTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_touchID target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTextView = null;
  }
}
