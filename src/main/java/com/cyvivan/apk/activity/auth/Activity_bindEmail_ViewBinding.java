/*
 * Binds Activity_bindEmail's annotated fields to views in its layout, routes commit-button clicks
 * to onViewClicked, and releases both in unbind().
 */
package com.cyvivan.apk.activity.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_bindEmail_ViewBinding implements Unbinder {
  private Activity_bindEmail target;

  /**
   * Kept so unbind() can remove the click listener from the same view.
   */
  private View commitButtonView;

  /**
   * Searches from the window's decor view, so setContentView must have run first, or the required
   * lookups throw.
   */
  @UiThread
  public Activity_bindEmail_ViewBinding(Activity_bindEmail target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_bindEmail_ViewBinding(Activity_bindEmail target, View source) {
    this.target = target;

    target.authBindEmail = Utils.findRequiredViewAsType(source, R.id.auth_bind_email, "field 'authBindEmail'", EditText.class);
    target.authBindPassword = Utils.findRequiredViewAsType(source, R.id.auth_bind_password, "field 'authBindPassword'", EditText.class);
    View view;
    // The view is looked up once and cast separately because it serves both the field and the
    // listener; the debouncing listener ignores a rapid second tap.
    view = Utils.findRequiredView(source, R.id.auth_bind_commite_btn, "field 'authBindCommiteBtn' and method 'onViewClicked'");
    target.authBindCommiteBtn = Utils.castView(view, R.id.auth_bind_commite_btn, "field 'authBindCommiteBtn'", Button.class);
    commitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.authBindCentLayout = Utils.findRequiredViewAsType(source, R.id.auth_bind_cent_layout, "field 'authBindCentLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_bindEmail target = this.target;
    // Clearing target first makes a second unbind() throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.authBindEmail = null;
    target.authBindPassword = null;
    target.authBindCommiteBtn = null;
    target.authBindCentLayout = null;

    commitButtonView.setOnClickListener(null);
    commitButtonView = null;
  }
}
