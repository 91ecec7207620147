/*
 * ButterKnife binder that fills the activity's pager and indicator fields from the inflated layout
 * and clears them again on `unbind`.
 */
package com.cyvivan.apk.activity.write.analyzer;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class Activity_analyzer_ViewBinding implements Unbinder {
  private Activity_analyzer target;

  @UiThread
  public Activity_analyzer_ViewBinding(Activity_analyzer target) {
    // When no root view is given, lookups start from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_analyzer_ViewBinding(Activity_analyzer target, View source) {
    this.target = target;

    // Fails with an exception naming the field if the view is missing or of another type.
    target.analyerViewPage = Utils.findRequiredViewAsType(source, R.id.w_analyer_view_page, "field 'analyerViewPage'", StableViewPager.class);
    target.analyerIndicator = Utils.findRequiredViewAsType(source, R.id.w_analyer_indicator, "field 'analyerIndicator'", MagicIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_analyzer target = this.target;
    // A second `unbind` throws, because the first one clears `target` before it nulls the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.analyerViewPage = null;
    target.analyerIndicator = null;
  }
}
