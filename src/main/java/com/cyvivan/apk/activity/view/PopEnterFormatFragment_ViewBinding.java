/*
 * Binds the settings dialog's three switches and its commit button by id when constructed, and
 * nulls all four fields on unbind. A missing or mistyped view makes the constructor throw. unbind
 * works only once, because it clears the fragment reference before the fields.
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

public class PopEnterFormatFragment_ViewBinding implements Unbinder {
    private PopEnterFormatFragment target;

    /**
     * Created by ButterKnife.bind in onCreateView, with source being the inflated root view.
     */
    @UiThread
    public PopEnterFormatFragment_ViewBinding(PopEnterFormatFragment target, View source) {
        this.target = target;

        target.popSetEnterFormatSjSw = Utils.findRequiredViewAsType(source, R.id.pop_set_enter_format_sj_sw, "field 'popSetEnterFormatSjSw'", Switch.class);
        target.popSetEnterFormatLoopSjSw = Utils.findRequiredViewAsType(source, R.id.pop_set_enter_format_loop_sj_sw, "field 'popSetEnterFormatLoopSjSw'", Switch.class);
        target.popSetEnterFormatKhSw = Utils.findRequiredViewAsType(source, R.id.pop_set_enter_format_kh_sw, "field 'popSetEnterFormatKhSw'", Switch.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_set_enter_format_commit, "field 'commitBtn'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PopEnterFormatFragment target = this.target;
        // A second unbind finds the reference already null and throws instead of clearing the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.popSetEnterFormatSjSw = null;
        target.popSetEnterFormatLoopSjSw = null;
        target.popSetEnterFormatKhSw = null;
        target.commitBtn = null;
    }
}
