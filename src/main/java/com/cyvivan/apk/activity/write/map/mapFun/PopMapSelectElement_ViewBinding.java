/*
 * Binds PopMapSelectElement's views for ButterKnife. The constructor finds the four views by id in
 * the inflated layout and assigns them to the fragment's fields; each lookup fails when the view
 * is absent or of another type, and unbind sets those fields back to null.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class PopMapSelectElement_ViewBinding implements Unbinder {
  private PopMapSelectElement target;

  @UiThread
  public PopMapSelectElement_ViewBinding(PopMapSelectElement target, View source) {
    this.target = target;

    target.searchET = Utils.findRequiredViewAsType(source, R.id.pop_map_sl_ele_search, "field 'searchET'", EditText.class);
    target.magicIndicator = Utils.findRequiredViewAsType(source, R.id.pop_map_sl_ele_indicator, "field 'magicIndicator'", MagicIndicator.class);
    target.elementTableView = Utils.findRequiredViewAsType(source, R.id.pop_map_sl_ele_list_view, "field 'elementTableView'", ListView.class);
    target.clearSearchBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_sl_ele_search_clean, "field 'clearSearchBtn'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PopMapSelectElement target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchET = null;
    target.magicIndicator = null;
    target.elementTableView = null;
    target.clearSearchBtn = null;
  }
}
