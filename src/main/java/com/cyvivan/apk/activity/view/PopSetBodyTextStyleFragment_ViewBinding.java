/*
 * Links a PopSetBodyTextStyleFragment to the views in its inflated layout and clears those links
 * again. The constructor looks up each view by id, checks its type and stores it in the matching
 * fragment field. unbind nulls every field and can run only once per binding.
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

public class PopSetBodyTextStyleFragment_ViewBinding implements Unbinder {
    private PopSetBodyTextStyleFragment target;

    @UiThread
    public PopSetBodyTextStyleFragment_ViewBinding(PopSetBodyTextStyleFragment target, View source) {
        this.target = target;

        // Each lookup fails right away if the id is absent from source or the view is not of the
        // requested type. The quoted field name appears in that failure message.
        target.textSizeTV = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_size_intro, "field 'textSizeTV'", TextView.class);
        target.sizeSeekBar = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_size_seekBar, "field 'sizeSeekBar'", SeekBar.class);
        target.textLineSpaceTV = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_line_space, "field 'textLineSpaceTV'", TextView.class);
        target.textLineSpaceSeekBar = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_padding_seekBar, "field 'textLineSpaceSeekBar'", SeekBar.class);
        target.textLRSpaceTV = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_lr_space, "field 'textLRSpaceTV'", TextView.class);
        target.textLRSpaceSeekBar = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_lr_space_seekBar, "field 'textLRSpaceSeekBar'", SeekBar.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_set_body_text_size_commit, "field 'commitBtn'", Button.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // The target is taken and cleared first, so a repeated unbind finds null and throws
        // instead of clearing twice.
        PopSetBodyTextStyleFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the fragment drop its view hierarchy once the view is destroyed.
        // Any later use of these fields in the fragment will hit null.
        target.textSizeTV = null;
        target.sizeSeekBar = null;
        target.textLineSpaceTV = null;
        target.textLineSpaceSeekBar = null;
        target.textLRSpaceTV = null;
        target.textLRSpaceSeekBar = null;
        target.commitBtn = null;
    }
}
