/*
 * Fills Activity_material's five view fields by id from a source view and sends taps on the close
 * view to onViewClicked. unbind nulls the fields, detaches that click listener and refuses a
 * second call. Every lookup is required, so the activity's layout must contain all five ids when
 * the binding is built.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_material_ViewBinding implements Unbinder {
  private Activity_material target;

  private View closeView;

  @UiThread
  public Activity_material_ViewBinding(Activity_material target) {
    // Defaults the search root to the window's decor view, so this constructor works only after
    // the content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_material_ViewBinding(final Activity_material target, View source) {
    this.target = target;

    View view;
    target.wMaterialTop = Utils.findRequiredViewAsType(source, R.id.w_material_top, "field 'wMaterialTop'", ConstraintLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.w_material_view_page, "field 'viewPager'", ViewPager.class);
    // The close view is looked up once and serves as both the typed closeButton field and the
    // click target. The description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.w_material_close, "field 'closeButton' and method 'onViewClicked'");
    target.closeButton = Utils.castView(view, R.id.w_material_close, "field 'closeButton'", ImageButton.class);
    closeView = view;
    // The debouncing listener lets only one of several rapid taps reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.targetWordButton = Utils.findRequiredViewAsType(source, R.id.w_material_target_word, "field 'targetWordButton'", Button.class);
    target.vipTipView = Utils.findRequiredViewAsType(source, R.id.w_material_vip_tip, "field 'vipTipView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_material target = this.target;
    // target is nulled below, so a repeated unbind fails here before touching any field.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.wMaterialTop = null;
    target.viewPager = null;
    target.closeButton = null;
    target.targetWordButton = null;
    target.vipTipView = null;

    // Detaching the listener removes the last reference the close view holds to the activity
    // through the anonymous listener.
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
