/*
 * Binds and later clears the four view fields of CommonPopDisplaySetting. The constructor looks up
 * each view by id in the inflated layout and assigns it to the fragment's package-visible field,
 * and unbind sets those fields back to null.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class CommonPopDisplaySetting_ViewBinding implements Unbinder {
    private CommonPopDisplaySetting target;

    @UiThread
    public CommonPopDisplaySetting_ViewBinding(CommonPopDisplaySetting target, View source) {
        this.target = target;

        // Each lookup is required, so a missing id or a view of the wrong type fails here instead
        // of leaving a null field.
        target.titleView = Utils.findRequiredViewAsType(source, R.id.common_pop_display_setting_title, "field 'titleView'", TextView.class);
        target.itemContainer = Utils.findRequiredViewAsType(source, R.id.common_pop_display_setting_items, "field 'itemContainer'", LinearLayout.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.common_pop_display_setting_cancel, "field 'cancelButton'", Button.class);
        target.commitButton = Utils.findRequiredViewAsType(source, R.id.common_pop_display_setting_commit, "field 'commitButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CommonPopDisplaySetting target = this.target;
        // A second call to unbind throws, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleView = null;
        target.itemContainer = null;
        target.cancelButton = null;
        target.commitButton = null;
    }
}
