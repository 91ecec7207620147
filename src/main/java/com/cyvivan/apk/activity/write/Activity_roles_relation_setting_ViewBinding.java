/*
 * Butter Knife binding for the relation-setting activity. The constructor looks up its save
 * button, role button, role list, line surface and label container in the given root view, which
 * defaults to the window's decor view, and assigns each to the matching field. unbind nulls all
 * five fields and may be called only once.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.RelationSetSurfaceView;

public class Activity_roles_relation_setting_ViewBinding implements Unbinder {
  private Activity_roles_relation_setting target;

  @UiThread
  public Activity_roles_relation_setting_ViewBinding(
      Activity_roles_relation_setting activity_roles_relation_setting) {
    this(activity_roles_relation_setting, activity_roles_relation_setting.getWindow().getDecorView());
  }

  @UiThread
  public Activity_roles_relation_setting_ViewBinding(Activity_roles_relation_setting target,
      View source) {
    this.target = target;

    // Each required lookup throws if the id is absent from the root or the view is not of the
    // given class, and names the field in the message.
    target.roleRelationSaveBtn = Utils.findRequiredViewAsType(source, R.id.role_relation_save_btn, "field 'roleRelationSaveBtn'", Button.class);
    target.roleTagBtn_1 = Utils.findRequiredViewAsType(source, R.id.role_relation_role_model_1, "field 'roleTagBtn_1'", Button.class);
    target.tableView_2 = Utils.findRequiredViewAsType(source, R.id.role_relation_list_view, "field 'tableView_2'", ListView.class);
    target.lineLayer = Utils.findRequiredViewAsType(source, R.id.role_relation_lineLayer, "field 'lineLayer'", RelationSetSurfaceView.class);
    target.tagBtnFrameLayout = Utils.findRequiredViewAsType(source, R.id.role_relation_frameLayout, "field 'tagBtnFrameLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Activity_roles_relation_setting target = this.target;
    // A second call finds target already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.roleRelationSaveBtn = null;
    target.roleTagBtn_1 = null;
    target.tableView_2 = null;
    target.lineLayer = null;
    target.tagBtnFrameLayout = null;
  }
}
