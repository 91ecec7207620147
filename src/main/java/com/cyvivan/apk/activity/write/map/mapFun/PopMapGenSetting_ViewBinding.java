/*
 * Connects PopMapGenSetting's view fields to the inflated layout for ButterKnife. The constructor
 * finds each required view by id, casts it, and assigns it to the dialog. A missing view or a view
 * of the wrong type throws, and the quoted field name appears in the message. unbind nulls every
 * field and drops the target, so the fields are unusable afterwards.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvivan.apk.R;

public class PopMapGenSetting_ViewBinding implements Unbinder {
    private PopMapGenSetting target;

    @UiThread
    public PopMapGenSetting_ViewBinding(PopMapGenSetting target, View source) {
        this.target = target;

        target.closeBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_close_btn, "field 'closeBtn'", Button.class);
        target.changeModelBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_change_model_btn, "field 'changeModelBtn'", Button.class);
        target.commitBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_commit_btn, "field 'commitBtn'", Button.class);
        target.digitalModelMenuSV = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_menu_digital_model_sv, "field 'digitalModelMenuSV'", ScrollView.class);
        target.digitalModelMenuSV_ll = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_menu_digital_model_sv_ll, "field 'digitalModelMenuSV_ll'", LinearLayout.class);
        target.drawModelMenuSV = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_menu_draw_model_sv, "field 'drawModelMenuSV'", LinearLayout.class);
        target.mapImageView = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_menu_map_image_bg, "field 'mapImageView'", ImageView.class);
        target.uploadImgBtn = Utils.findRequiredViewAsType(source, R.id.pop_map_gen_menu_map_upload_img, "field 'uploadImgBtn'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PopMapGenSetting target = this.target;
        // A second unbind finds the target already cleared and throws IllegalStateException
        // instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.closeBtn = null;
        target.changeModelBtn = null;
        target.commitBtn = null;
        target.digitalModelMenuSV = null;
        target.digitalModelMenuSV_ll = null;
        target.drawModelMenuSV = null;
        target.mapImageView = null;
        target.uploadImgBtn = null;
    }
}
