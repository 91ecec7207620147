/*
 * Binds the two views of Activity_vip_share. The constructor finds each required view by id in a
 * source view and writes it into the activity's package-visible fields, and unbind clears those
 * fields again.
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_vip_share_ViewBinding implements Unbinder {
  private Activity_vip_share target;

  @UiThread
  public Activity_vip_share_ViewBinding(Activity_vip_share target) {
    // Searching from the window's decor view reaches every view in the activity's content layout.
    this(target, target.getWindow().getDecorView());
  }

  @CallSuper
  @Override
  public void unbind() {
    Activity_vip_share target = this.target;
    // A second unbind throws. The target reference is cleared before the fields, so a binding can
    // only be released once.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.vipShareBt = null;
    target.vipLastTitle = null;
  }

  @UiThread
  public Activity_vip_share_ViewBinding(Activity_vip_share target, View source) {
    this.target = target;

    // A missing id or a wrong view type makes this throw, with the quoted field description in the
    // message.
    target.vipShareBt = Utils.findRequiredViewAsType(source, R.id.vip_share_bt, "field 'vipShareBt'", Button.class);
    target.vipLastTitle = Utils.findRequiredViewAsType(source, R.id.vip_last_title, "field 'vipLastTitle'", TextView.class);
  }
}
