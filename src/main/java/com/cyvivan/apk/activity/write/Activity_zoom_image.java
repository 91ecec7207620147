/*
 * Shows one zoomable image: Glide loads the URL from the "imgURL" extra into the ImageViewTouch
 * view, and the activity closes at once when that extra is missing.
 */
package com.cyvivan.apk.activity.write;
import event.MessageEvent;

import android.os.Bundle;

import androidx.annotation.Nullable;


import com.bumptech.glide.Glide;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class Activity_zoom_image extends Activity_base {
    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_zoom_image);
        ImageViewTouch imageView = findViewById(R.id.zoom_image_view);
        String imgURL = getIntent().getStringExtra("imgURL");
        if (imgURL != null) {
            // Loading through the application context ties the request to the app's lifetime
            // rather than this activity's.
            Glide.with(getApplicationContext())
                    .load(imgURL)
                    .into(imageView);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void getMsgDone(MessageEvent msg) {
    }
}
