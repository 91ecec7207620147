/*
 * Fills the activity's five @BindView fields by looking up required views of the expected types in
 * a root view, which is the window's decor view unless one is passed. unbind clears the fields
 * back to null.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.yydcdut.sdlv.SlideAndDragListView;

public class Activity_book_volumes_ViewBinding implements Unbinder {
  private Activity_book_volumes target;

  @UiThread
  public Activity_book_volumes_ViewBinding(Activity_book_volumes target) {
    // Uses the decor view, so the content layout must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_book_volumes_ViewBinding(Activity_book_volumes target, View source) {
    this.target = target;

    target.volumesTitle = Utils.findRequiredViewAsType(source, R.id.w_book_volumes_title, "field 'volumesTitle'", TextView.class);
    target.volumesBrief = Utils.findRequiredViewAsType(source, R.id.w_book_volumes_brief, "field 'volumesBrief'", TextView.class);
    target.volumesListView = Utils.findRequiredViewAsType(source, R.id.w_book_volumes_list_view, "field 'volumesListView'", SlideAndDragListView.class);
    target.volumesCreateBtn = Utils.findRequiredViewAsType(source, R.id.w_book_volumes_clear_btn, "field 'volumesCreateBtn'", Button.class);
    target.volumesContainer = Utils.findRequiredViewAsType(source, R.id.w_book_volumes_container, "field 'volumesContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_book_volumes target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.volumesTitle = null;
    target.volumesBrief = null;
    target.volumesListView = null;
    target.volumesCreateBtn = null;
    target.volumesContainer = null;
  }
}
