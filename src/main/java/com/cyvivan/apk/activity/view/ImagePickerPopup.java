package com.cyvivan.apk.activity.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cyvivan.apk.R;

/**
 * Image source popup: a first action (R.id.pop_upload_img_btn1), a second action
 * (R.id.pop_upload_img_btn2) and cancel (R.id.pop_upload_img_btn_cancel). The buttons only report
 * to the listener; the caller dismisses the popup and starts the picker. The picked image comes
 * back as a file path in the "data-url" extra, which loadBitmapFromIntent decodes.
 */
public class ImagePickerPopup extends PopupWindow {
    private final Activity context;
    private final Button firstButton;
    private final Button secondButton;
    private final View secondLine;

    public ImagePickerPopup(Activity context, View.OnClickListener clickListener) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_image_picker, null);
        firstButton = contentView.findViewById(R.id.pop_upload_img_btn1);
        secondButton = contentView.findViewById(R.id.pop_upload_img_btn2);
        secondLine = contentView.findViewById(R.id.pop_upload_img_btn2_line);
        Button cancelButton = contentView.findViewById(R.id.pop_upload_img_btn_cancel);
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setFirstButtonText(String text) {
        firstButton.setText(text);
    }

    public void setFirstBtnText(String text) {
        setFirstButtonText(text);
    }

    public void setSecondButtonText(String text) {
        secondButton.setText(text);
    }

    /**
     * Leaves only the first action and cancel.
     */
    public void hideButtons() {
        secondButton.setVisibility(View.GONE);
        secondLine.setVisibility(View.GONE);
    }

    /**
     * Decodes the file named by the "data-url" extra, tagged with the screen density. Returns null
     * when the file cannot be decoded.
     */
    public Bitmap loadBitmapFromIntent(Intent intent) {
        String url = intent.getStringExtra("data-url");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        return BitmapFactory.decodeFile(url, options);
    }

    public Bitmap getResultImage(Intent intent) {
        return loadBitmapFromIntent(intent);
    }
}
