/*
 * On click, tints the button with the pressed colour, schedules ResetEditorColorTask to restore
 * the TEXT tint 100 ms later, and then calls the fragment's resetEditor.
 */
package com.cyvivan.apk.activity.write;

import android.view.View;
import android.widget.ImageButton;

import com.cyvivan.apk.R;

class ResetEditorClickListener implements View.OnClickListener {
    final Fragment_writing fragment;
    final ImageButton button;
    ResetEditorClickListener(Fragment_writing fragment, ImageButton button) {
        this.fragment = fragment;
        this.button = button;
    }
    @Override
    public void onClick(View v) {
        button.setColorFilter(fragment.getResources().getColor(R.color.BTNBGPRESSED));
        button.postDelayed(new ResetEditorColorTask(this), 100);
        fragment.resetEditor();
    }
}
