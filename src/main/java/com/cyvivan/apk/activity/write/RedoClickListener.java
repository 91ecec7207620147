package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ImageButton;

import com.cyvivan.apk.R;

class RedoClickListener implements View.OnClickListener {
    final Fragment_writing fragment;
    final ImageButton button;
    RedoClickListener(Fragment_writing fragment, ImageButton button) {
        this.fragment = fragment;
        this.button = button;
    }
    @Override
    public void onClick(View v) {
        // Shows a press highlight for 100 ms, then restores the normal tint. The redo runs at
        // once, not after the delay.
        button.setColorFilter(fragment.getResources().getColor(R.color.BTNBGPRESSED));
        button.postDelayed(() -> button.setColorFilter(fragment.getResources().getColor(R.color.TEXT)), 100);
        fragment.redo();
    }
}
