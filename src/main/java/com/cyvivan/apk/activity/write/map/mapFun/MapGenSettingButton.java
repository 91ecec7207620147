/*
 * Wraps a view inflated from a layout as one option card with an image, a title, a short text and
 * a button. The constructor looks up every child view once and keeps them in fields; the setters
 * then write straight into them, and title, brief and button are public so callers can also reach
 * them directly.
 */
package com.cyvivan.apk.activity.write.map.mapFun;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.cyvivan.apk.R;

/**
 * 创建地图（选择初始模型）的按钮模型
 */
public class MapGenSettingButton {
    Context context;
    LinearLayout root;
    LinearLayout background;
    ImageView mapImage;
    ConstraintLayout foreground;
    public TextView title;
    public TextView brief;
    public Button button;

    public MapGenSettingButton(Context context){
        this.context = context;

        // With a null parent the root's layout params from the XML are not applied, and the view
        // is not attached; a caller must add root to a container.
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pop_map_gen_setting_btn, null);

        background = root.findViewById(R.id.pop_map_gen_setting_btn_bg);
        foreground = root.findViewById(R.id.pop_map_gen_setting_btn_fg);
        mapImage = root.findViewById(R.id.pop_map_gen_setting_map_image_view);
        title = root.findViewById(R.id.pop_map_gen_setting_btn_title);
        brief = root.findViewById(R.id.pop_map_gen_setting_btn_brief);
        button = root.findViewById(R.id.pop_map_gen_setting_btn);
    }

    public void setBrief(String text){
        brief.setText(text);
    }
    public void setMapImage(Bitmap bitmap){
        mapImage.setImageBitmap(bitmap);
    }
    /**
     * This and applyBackgroundColor both replace the same view's background, so whichever runs
     * last wins.
     */
    public void applyBackgroundDrawable() {
        background.setBackground(ContextCompat.getDrawable(context, R.drawable.radius_pop_map_gen_setting_btn_bg));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void applyBackgroundColor() {
        background.setBackgroundColor(context.getColor(R.color.BG));
    }
}
