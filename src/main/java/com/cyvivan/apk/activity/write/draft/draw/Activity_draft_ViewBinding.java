/*
 * Binds the draft activity's view fields to views in its layout and releases them again. The
 * two-argument constructor looks up each id under a source view and writes the result straight
 * into the activity's package-visible fields, so the activity's layout must already be set when a
 * binding is made. unbind reverses this by nulling the same fields and dropping the
 * back-reference, so one binding can be unbound only once. A field added here needs both a lookup
 * in the constructor and a matching clear in unbind.
 */
package com.cyvivan.apk.activity.write.draft.draw;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.RadiuImageView;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftGLFrontView;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.activity.write.draft.draw.view.gl_cache_image_view.GLCacheImageSurfaceView;

public class Activity_draft_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled; it becomes null once unbind has run, which is how a
     * second unbind is detected.
     */
    private Activity_draft target;

    @UiThread
    public Activity_draft_ViewBinding(Activity_draft target) {
        // Uses the window's decor view as the search root, so every id below is looked up across
        // the whole window rather than one sub-tree.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Activity_draft_ViewBinding(Activity_draft target, View source) {
        this.target = target;

        // Each required lookup throws an exception naming the field when the id is absent or the
        // view has another type. A layout missing one of these views therefore fails here at
        // construction instead of leaving a null field.
        target.canvas = Utils.findRequiredViewAsType(source, R.id.draft_canvas, "field 'canvas'", DraftSurfaceView.class);
        target.cacheBitmapCent = Utils.findRequiredViewAsType(source, R.id.draft_gl_cache_imageView, "field 'cacheBitmapCent'", GLCacheImageSurfaceView.class);
        target.canvasFont = Utils.findRequiredViewAsType(source, R.id.draft_canvas_font, "field 'canvasFont'", DraftGLFrontView.class);
        target.canvasPredict = Utils.findRequiredViewAsType(source, R.id.draft_canvas_perd, "field 'canvasPredict'", DraftGLFrontView.class);
        target.redoBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_redo, "field 'redoBtn'", Button.class);
        target.undoBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_undo, "field 'undoBtn'", Button.class);
        target.zoomAddBtn = Utils.findRequiredViewAsType(source, R.id.map_zoomAddBtn, "field 'zoomAddBtn'", Button.class);
        target.zoomSubBtn = Utils.findRequiredViewAsType(source, R.id.map_zoomSubBtn, "field 'zoomSubBtn'", Button.class);
        target.toolBGLL = Utils.findRequiredViewAsType(source, R.id.draft_btn_tool3_ll, "field 'toolBGLL'", LinearLayout.class);
        target.toolPenBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_tool_pen, "field 'toolPenBtn'", Button.class);
        target.toolEraserBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_tool_eraser, "field 'toolEraserBtn'", Button.class);
        target.toolSelectorBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_tool_selector, "field 'toolSelectorBtn'", Button.class);
        target.dropMenuBtn = Utils.findRequiredViewAsType(source, R.id.draft_btn_drop_menu, "field 'dropMenuBtn'", AppCompatImageButton.class);
        target.syncFlag = Utils.findRequiredViewAsType(source, R.id.draft_sync_flag, "field 'syncFlag'", TextView.class);
        target.previewContent = Utils.findRequiredViewAsType(source, R.id.draft_preview_content, "field 'previewContent'", RelativeLayout.class);
        target.previewImg = Utils.findRequiredViewAsType(source, R.id.draft_preview_image_view, "field 'previewImg'", RadiuImageView.class);
        // previewRect is bound as a plain View, so only its presence is checked, not its type.
        target.previewRect = Utils.findRequiredView(source, R.id.draft_preview_rect, "field 'previewRect'");
        target.previewLevel = Utils.findRequiredViewAsType(source, R.id.draft_preview_level_lv, "field 'previewLevel'", ListView.class);
        target.drafInfoTextView = Utils.findRequiredViewAsType(source, R.id.draft_preview_zoom_info, "field 'drafInfoTextView'", TextView.class);
        target.infoTV = Utils.findRequiredViewAsType(source, R.id.draft_info_tv, "field 'infoTV'", TextView.class);
        target.locker = Utils.findRequiredViewAsType(source, R.id.draft_preview_lock, "field 'locker'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Activity_draft target = this.target;
        // A second call finds the reference already cleared and throws rather than passing
        // silently.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // The reference is dropped before the fields are cleared, so the binding itself stops
        // keeping the activity reachable.
        this.target = null;

        // After this, the activity no longer holds its views, and activity code that reads these
        // fields will see null.
        target.canvas = null;
        target.cacheBitmapCent = null;
        target.canvasFont = null;
        target.canvasPredict = null;
        target.redoBtn = null;
        target.undoBtn = null;
        target.zoomAddBtn = null;
        target.zoomSubBtn = null;
        target.toolBGLL = null;
        target.toolPenBtn = null;
        target.toolEraserBtn = null;
        target.toolSelectorBtn = null;
        target.dropMenuBtn = null;
        target.syncFlag = null;
        target.previewContent = null;
        target.previewImg = null;
        target.previewRect = null;
        target.previewLevel = null;
        target.drafInfoTextView = null;
        target.infoTV = null;
        target.locker = null;
    }
}
