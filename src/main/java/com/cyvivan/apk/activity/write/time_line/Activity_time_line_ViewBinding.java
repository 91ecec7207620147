/*
 * Finds five buttons in a view tree by resource id and stores each one in the matching field of an
 * Activity_time_line. The binding holds the target only until unbind, which sets those fields back
 * to null, and a second unbind call fails.
 */
package com.cyvivan.apk.activity.write.time_line;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Activity_time_line_ViewBinding implements Unbinder {
  private Activity_time_line target;

  @UiThread
  public Activity_time_line_ViewBinding(Activity_time_line target) {
    // Searches from the window's decor view, so the ids are found anywhere in the activity's
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_time_line_ViewBinding(Activity_time_line target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, and the exception
    // message names the field.
    target.moreBtn = Utils.findRequiredViewAsType(source,
        R.id.story_line_more_btn, "field 'moreBtn'", AppCompatImageButton.class);
    target.displayFilterBtn = Utils.findRequiredViewAsType(source,
        R.id.story_line_display_btn, "field 'displayFilterBtn'", AppCompatImageButton.class);
    target.editMoreBtn = Utils.findRequiredViewAsType(source,
        R.id.story_line_edit_more_btn, "field 'editMoreBtn'", AppCompatButton.class);
    target.zoomAddBtn = Utils.findRequiredViewAsType(source,
        R.id.map_zoomAddBtn, "field 'zoomAddBtn'", Button.class);
    target.zoomSubBtn = Utils.findRequiredViewAsType(source,
        R.id.map_zoomSubBtn, "field 'zoomSubBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_time_line target = this.target;
    // The target field is the only sign that the binding is live. After it is nulled below, a
    // repeated unbind ends up here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.moreBtn = null;
    target.displayFilterBtn = null;
    target.editMoreBtn = null;
    target.zoomAddBtn = null;
    target.zoomSubBtn = null;
  }
}
