package com.cyvivan.apk.activity.write.image_uploader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery and lets the user crop it in a CropImageView. The "input-type"
 * extra sets the frame: 2 (a background) takes the screen's proportions, 3 (a book cover) the
 * 1:1.4 cover frame, any other type a square (avatar, role image). The crop is saved as a JPEG
 * and returned with RESULT_OK, its file path in the "data-url" extra. Backing out of the gallery
 * or tapping cancel returns RESULT_CANCELED.
 */
public class GetAvatarActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int INPUT_TYPE_BACKGROUND = 2;
    private static final int INPUT_TYPE_BOOK_COVER = 3;

    private CropImageView cropView;
    private int inputType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_avatar);
        cropView = findViewById(R.id.get_avatar_crop_view);
        findViewById(R.id.get_avatar_cancel).setOnClickListener(this);
        findViewById(R.id.get_avatar_commit).setOnClickListener(this);

        inputType = getIntent().getIntExtra("input-type", 0);
        if (inputType == INPUT_TYPE_BOOK_COVER) {
            cropView.updateCropSize();
        } else if (inputType == INPUT_TYPE_BACKGROUND) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            cropView.setCropSize((int) (w * 0.8F), (int) (h * 0.8F));
        }

        // A recreated screen keeps its pick; only the first start opens the gallery.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE)
            return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String path = copyToLocal(data.getData());
        if (path == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView.setBitmap(path);
    }

    /**
     * The gallery answers with a content Uri; CropImageView reads a file path, so the image is
     * copied into the cache folder first. Null when it cannot be read.
     */
    private String copyToLocal(Uri uri) {
        File file = new File(getCacheDir(), "get_avatar_source");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_avatar_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.get_avatar_commit:
                Bitmap crop = cropView.getCropBitmap();
                if (crop == null)
                    return;
                String path = TOOLS.cacheImgToLocal("get_avatar_crop.jpg", crop, this);
                Intent result = new Intent();
                result.putExtra("data-url", path);
                setResult(RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cropView.recycleBitmap();
    }
}
