/*
 * Connects a Fragment_material_PageIndex to its layout by finding the index list view and storing
 * it in the fragment's field. unbind sets the field back to null and allows only one call,
 * throwing on any later one.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class Fragment_material_PageIndex_ViewBinding implements Unbinder {
  private Fragment_material_PageIndex target;

  @UiThread
  public Fragment_material_PageIndex_ViewBinding(Fragment_material_PageIndex target,
      View source) {
    this.target = target;

    // Throws, naming the field, if the id is missing or the view is not a ListView.
    target.materilaPageIndexListview = Utils.findRequiredViewAsType(source, R.id.materila_page_index_listview, "field 'materilaPageIndexListview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_material_PageIndex target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail the null check.
    this.target = null;

    target.materilaPageIndexListview = null;
  }
}
