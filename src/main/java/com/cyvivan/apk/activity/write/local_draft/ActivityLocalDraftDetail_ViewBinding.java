/*
 * Butter Knife view binding for ActivityLocalDraftDetail: it looks up its eight view fields by ID,
 * either under the activity's decor view or under a given root, and sets them all back to null on
 * unbind.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class ActivityLocalDraftDetail_ViewBinding implements Unbinder {

    private ActivityLocalDraftDetail target;

    @UiThread
    public ActivityLocalDraftDetail_ViewBinding(ActivityLocalDraftDetail target) {
        // Uses the window's decor view as the search root, so the content view must already be
        // set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ActivityLocalDraftDetail_ViewBinding(ActivityLocalDraftDetail target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the ID is not found under source, and the message names
        // the field.
        target.backBtn = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_back, "field 'backBtn'",
                ImageView.class);
        target.titleTV = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_title, "field 'titleTV'",
                TextView.class);
        target.timeTV = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_time, "field 'timeTV'",
                TextView.class);
        target.briefTV = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_brief, "field 'briefTV'",
                TextView.class);
        target.textScroll = Utils.findRequiredViewAsType(source, R.id.local_draft_text_scroll, "field 'textScroll'",
                ScrollView.class);
        target.bodyTV = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_body, "field 'bodyTV'",
                TextView.class);
        target.quillContainer = Utils.findRequiredViewAsType(source, R.id.local_draft_quill_container,
                "field 'quillContainer'", FrameLayout.class);
        target.copyAllContentBtn = Utils.findRequiredViewAsType(source, R.id.local_draft_detail_copy_all_content,
                "field 'copyAllContentBtn'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second unbind throws, because target is cleared on the first call.
        ActivityLocalDraftDetail target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the activity's bound fields are null and must not be used.
        target.backBtn = null;
        target.titleTV = null;
        target.timeTV = null;
        target.briefTV = null;
        target.textScroll = null;
        target.bodyTV = null;
        target.quillContainer = null;
        target.copyAllContentBtn = null;
    }
}
