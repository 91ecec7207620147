/*
 * Butter Knife binding for the relation-graph activity. The constructor finds the pager by id in
 * the given root view, which defaults to the window's decor view, and stores it in viewPage;
 * unbind clears that field.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;

public class Activity_roles_relation_Graphic_ViewBinding implements Unbinder {
  private Activity_roles_relation_Graphic target;

  @UiThread
  public Activity_roles_relation_Graphic_ViewBinding(Activity_roles_relation_Graphic target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Activity_roles_relation_Graphic_ViewBinding(Activity_roles_relation_Graphic target,
      View source) {
    this.target = target;

    target.viewPage = Utils.findRequiredViewAsType(source, R.id.role_relation_graphic_view_page, "field 'viewPage'", StableViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_roles_relation_Graphic target = this.target;
    // Clearing target first makes a second unbind fail with this exception instead of nulling the
    // field again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPage = null;
  }
}
