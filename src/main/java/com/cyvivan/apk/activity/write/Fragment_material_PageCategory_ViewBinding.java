/*
 * Connects a Fragment_material_PageCategory to its inflated layout. The constructor finds the
 * category indicator and the list view by id and stores them in the fragment's fields, and unbind
 * sets those fields back to null. unbind can run only once for each binding, because a second call
 * finds target already null and throws.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class Fragment_material_PageCategory_ViewBinding implements Unbinder {
  private Fragment_material_PageCategory target;

  @UiThread
  public Fragment_material_PageCategory_ViewBinding(Fragment_material_PageCategory target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws, naming the field in its message, if the id is missing
    // from source or the view there has another type.
    target.materilaPageCategoryIndicator = Utils.findRequiredViewAsType(source, R.id.materila_page_category_indicator, "field 'materilaPageCategoryIndicator'", MagicIndicator.class);
    target.materilaPageCategoryListview = Utils.findRequiredViewAsType(source, R.id.materila_page_category_listview, "field 'materilaPageCategoryListview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Fragment_material_PageCategory target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later unbind call fails the check above instead
    // of clearing the fields again.
    this.target = null;

    target.materilaPageCategoryIndicator = null;
    target.materilaPageCategoryListview = null;
  }
}
