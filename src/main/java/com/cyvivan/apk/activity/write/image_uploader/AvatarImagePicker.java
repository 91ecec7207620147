/*
 * Lets an activity pick an image source and later decode the chosen file. showSourceDialog stores
 * the request code and shows a one-item list. Picking that item calls onClick, which starts
 * GetAvatarActivity for a result, with an input-type extra. The host's onActivityResult then hands
 * the returned intent to decodeResultBitmap.
 */
package com.cyvivan.apk.activity.write.image_uploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

public class AvatarImagePicker implements DialogInterface.OnClickListener {

    private Activity activity;
    /**
     * Set by showSourceDialog and reused by startAvatarActivity; it stays 0 until the dialog has
     * been shown once.
     */
    private int requestCode;

    public static final int INPUT_TYPE_LOCAL = 0;//从本地图库读取图片
    public static final int INPUT_TYPE_ALTERNATE = 1;

    public AvatarImagePicker(Activity activity) {
        this.activity = activity;
    }

    private int getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.densityDpi;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If TOOLS.isGranted_ImagePermission_API33 returns false, no activity is started, so no
        // result reaches the host.
        if(!TOOLS.isGranted_ImagePermission_API33(activity)){
            return ;
        }

        Intent intent = new Intent(activity, GetAvatarActivity.class);
        // The dialog built in showSourceDialog has a single item, so only index 0 arrives from it;
        // any other index leaves the extra unset.
        switch (which) {
            case 0:
                intent.putExtra("input-type", INPUT_TYPE_LOCAL);
                break;
            case 1:
                intent.putExtra("input-type", INPUT_TYPE_ALTERNATE);
                break;
            default:
                break;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void showSourceDialog(int requestCode) {
        this.requestCode = requestCode;
        String[] items = new String[] {"选择本地图片"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UploadImgSelectDialog);
        builder.setItems(items, this);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    public void startAvatarActivity() {
        if(!TOOLS.isGranted_ImagePermission_API33(activity)){
            return ;
        }

        Intent intent = new Intent(activity, GetAvatarActivity.class);
        intent.putExtra("input-type", 2);
        activity.startActivityForResult(intent, requestCode);
    }

    public Bitmap decodeResultBitmap(Intent data) {
        // The result intent must carry the file path under "data-url". decodeFile returns null
        // when the file cannot be decoded, and that null is passed back unchanged.
        String filePath = data.getStringExtra("data-url");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = getScreenDensity();
        options.inScaled = true;
        return BitmapFactory.decodeFile(filePath, options);
    }

}
