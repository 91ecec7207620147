/*
 * Connects a Fragment_roles to its inflated layout. The constructor finds five views by id and
 * stores them in the fragment's fields: the draggable role list, the relationship preview, and the
 * drag-sync container with its title and loading image. unbind sets every one of these fields back
 * to null. It can run only once, because target is cleared and a second call throws.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.DragSyncListView;

public class Fragment_roles_ViewBinding implements Unbinder {
  private Fragment_roles target;

  @UiThread
  public Fragment_roles_ViewBinding(Fragment_roles target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent or the view has a different type.
    // The fragment therefore never receives a partly bound set of the required views.
    target.wRolesListView = Utils.findRequiredViewAsType(source, R.id.w_roles_listview, "field 'wRolesListView'", DragSyncListView.class);
    target.relationPreviewView = Utils.findRequiredViewAsType(source, R.id.w_roles_relationship_preview, "field 'relationPreviewView'", RoleRelationshipPreviewView.class);
    target.dragSyncLL = Utils.findRequiredViewAsType(source, R.id.w_roles_drag_sync_ll, "field 'dragSyncLL'", LinearLayout.class);
    target.dragSyncTitleTV = Utils.findRequiredViewAsType(source, R.id.w_roles_drag_sync_title, "field 'dragSyncTitleTV'", TextView.class);
    target.dragSyncLoadingImg = Utils.findRequiredViewAsType(source, R.id.w_roles_drag_sync_loading_img, "field 'dragSyncLoadingImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_roles target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call fail the null check above.
    this.target = null;

    target.wRolesListView = null;
    target.relationPreviewView = null;
    target.dragSyncLL = null;
    target.dragSyncTitleTV = null;
    target.dragSyncLoadingImg = null;
  }
}
