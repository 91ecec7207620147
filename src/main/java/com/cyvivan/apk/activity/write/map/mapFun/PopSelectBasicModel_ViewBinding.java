/*
 * Binds PopSelectBasicModel's commit and cancel buttons, search box, list view and bottom layout
 * from the inflated dialog by id and expected type, and sets all five fields back to null on
 * unbind. ButterKnife.bind in onCreateView creates this binder, and onDestroyView releases it.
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

public class PopSelectBasicModel_ViewBinding implements Unbinder {
    private PopSelectBasicModel target;

    @UiThread
    public PopSelectBasicModel_ViewBinding(PopSelectBasicModel target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has another type, so a layout
        // mismatch surfaces when the dialog is bound rather than on first use.
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_commit, "field 'commitBtn'", Button.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_cancel, "field 'cancelBtn'", Button.class);
        target.searchET = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_search, "field 'searchET'", EditText.class);
        target.modelListView = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_lv, "field 'modelListView'", ListView.class);
        target.bottomMenuLL = Utils.findRequiredViewAsType(source, R.id.pop_sl_select_model_bottom_ll, "field 'bottomMenuLL'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PopSelectBasicModel target = this.target;
        // Unbinding twice throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.commitBtn = null;
        target.cancelBtn = null;
        target.searchET = null;
        target.modelListView = null;
        target.bottomMenuLL = null;
    }
}
