/*
 * Posted by ResetEditorClickListener; restores that listener's button to the R.color.TEXT tint,
 * reading both button and fragment through the listener.
 */
package com.cyvivan.apk.activity.write;

import com.cyvivan.apk.R;

class ResetEditorColorTask implements Runnable {
    final ResetEditorClickListener listener;

    ResetEditorColorTask(ResetEditorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setColorFilter(listener.fragment.getResources().getColor(R.color.TEXT));
    }
}
