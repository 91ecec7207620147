/*
 * Binds a PopTimeLineDisplaySetting to the four switches and two buttons in its layout, and later
 * releases them. The constructor finds each view by id, checks its type and stores it in the
 * fragment's field. unbind nulls all six fields and is allowed once per binding.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopTimeLineDisplaySetting_ViewBinding implements Unbinder {
    private PopTimeLineDisplaySetting target;

    @UiThread
    public PopTimeLineDisplaySetting_ViewBinding(PopTimeLineDisplaySetting target, View source) {
        this.target = target;

        // Every lookup fails at once if the id is absent from source or the view is not of the
        // stated type. The quoted field name appears in the error message.
        target.articles_SW = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_articles_sw, "field 'articles_SW'", Switch.class);
        target.roles_SW = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_roles_sw, "field 'roles_SW'", Switch.class);
        target.inspiration_SW = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_inspiration_sw, "field 'inspiration_SW'", Switch.class);
        target.bookVolume_SW = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_book_volume_sw, "field 'bookVolume_SW'", Switch.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_cancel, "field 'cancelBtn'", Button.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_tl_display_commit, "field 'commitBtn'", Button.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // The target is taken and cleared before the fields are nulled, so a repeated unbind
        // throws IllegalStateException.
        PopTimeLineDisplaySetting target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All six fields are nulled, so the fragment must not read the switches or buttons after
        // onDestroyView.
        target.articles_SW = null;
        target.roles_SW = null;
        target.inspiration_SW = null;
        target.bookVolume_SW = null;
        target.cancelBtn = null;
        target.commitBtn = null;
    }
}
