/*
 * Shows an avatar screen. Its button opens the picker's source dialog, and the picker starts
 * GetAvatarActivity for a result. When that result comes back OK, the picker decodes the file it
 * names and the bitmap is shown in the avatar image view.
 */
package com.cyvivan.apk.activity.write.image_uploader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvivan.apk.R;

public class Avatar extends Activity {

    private static final int REQUEST_PICK_IMAGE = 0;
    private AvatarImagePicker imagePicker;
    private Button avatarButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns early, so the intent's data is read only after a
        // successful pick.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                ImageView view = (ImageView) findViewById(R.id.avatar_image);
                Bitmap bitmap = imagePicker.decodeResultBitmap(data);
                view.setImageBitmap(bitmap);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avatar);

        // The picker is created before the click listener exists; both the click handler and
        // onActivityResult rely on it.
        imagePicker = new AvatarImagePicker(this);
        avatarButton = (Button) findViewById(R.id.avatar_get_image);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.showSourceDialog(REQUEST_PICK_IMAGE);
            }
        });
    }

}
