/*
 * Assigns the activity's token list view from the given view tree, which is the window's decor
 * view by default, and nulls it again on unbind. The lookup throws if the layout lacks the id or
 * the view is not a ListView. A second unbind call throws IllegalStateException.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_login_device_handle_ViewBinding implements Unbinder {
  private Activity_login_device_handle target;

  @UiThread
  public Activity_login_device_handle_ViewBinding(Activity_login_device_handle target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_login_device_handle_ViewBinding(Activity_login_device_handle target, View source) {
    this.target = target;

    target.tokenListView = Utils.findRequiredViewAsType(source, R.id.auth_login_device_list_view, "field 'tokenListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_login_device_handle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tokenListView = null;
  }
}
