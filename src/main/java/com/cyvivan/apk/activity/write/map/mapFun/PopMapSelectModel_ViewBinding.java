/*
 * Binds PopMapSelectModel's five view fields to views with matching ids under the given root, and
 * unbind clears them. Each lookup fails if an id is missing or the view has another type. The
 * dialog stores the returned Unbinder and calls unbind from onDestroyView.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopMapSelectModel_ViewBinding implements Unbinder {
    private PopMapSelectModel target;

    /**
     * Unlike the activity binding, only the two-argument form exists. The caller supplies the
     * inflated dialog view as the root.
     */
    @UiThread
    public PopMapSelectModel_ViewBinding(PopMapSelectModel target, View source) {
        this.target = target;

        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_commit, "field 'commitBtn'", Button.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_cancel, "field 'cancelBtn'", Button.class);
        target.searchET = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_search, "field 'searchET'", EditText.class);
        target.modelListView = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_lv, "field 'modelListView'", ListView.class);
        target.bottomMenuLL = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_bottom_ll, "field 'bottomMenuLL'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is cleared first, so a second unbind call throws instead of running twice.
        PopMapSelectModel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.commitBtn = null;
        target.cancelBtn = null;
        target.searchET = null;
        target.modelListView = null;
        target.bottomMenuLL = null;
    }
}
