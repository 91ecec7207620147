/*
 * Connects a PopSetOutlineTextStyleFragment to the views in its layout and clears the connection
 * again. The constructor looks up each view by id, checks its type and writes it into the
 * fragment's field. unbind nulls those fields and may be called once per binding.
 */
package com.cyvivan.apk.activity.view;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopSetOutlineTextStyleFragment_ViewBinding implements Unbinder {
    private PopSetOutlineTextStyleFragment target;

    @UiThread
    public PopSetOutlineTextStyleFragment_ViewBinding(PopSetOutlineTextStyleFragment target, View source) {
        this.target = target;

        // A lookup fails immediately when the id is missing from source or the view has a
        // different type. The quoted field name is used in the failure message.
        target.titleSizeTV = Utils.findRequiredViewAsType(source, R.id.pop_set_outline_title_size_intro, "field 'titleSizeTV'", TextView.class);
        target.titleSizeSB = Utils.findRequiredViewAsType(source, R.id.pop_set_outline_title_size_seekBar, "field 'titleSizeSB'", SeekBar.class);
        target.briefSizeTV = Utils.findRequiredViewAsType(source, R.id.pop_set_outline_brief_text_size, "field 'briefSizeTV'", TextView.class);
        target.briefSizeSB = Utils.findRequiredViewAsType(source, R.id.pop_set_outline_brief_text_size_seekBar, "field 'briefSizeSB'", SeekBar.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_set_outline_text_style_commit, "field 'commitBtn'", Button.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // The target is taken and cleared first, so a second call finds null and throws rather
        // than clearing twice.
        PopSetOutlineTextStyleFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the fragment holds no view references, so code that runs after onDestroyView
        // must not use these fields.
        target.titleSizeTV = null;
        target.titleSizeSB = null;
        target.briefSizeTV = null;
        target.briefSizeSB = null;
        target.commitBtn = null;
    }
}
