/*
 * When run, notes the start time and starts a background thread. That thread appends the strokes
 * from generateTestElements(2) to the canvas's current shell, resets pan and zoom for that shell,
 * marks its id dirty, cancels the loading bar and logs the elapsed time.
 */
package com.cyvivan.apk.activity.write.draft.draw;

import android.util.Log;

import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftStroke;

import java.util.Date;
import java.util.List;

class ElementLoader implements Runnable {
    final Activity_draft draft;

    ElementLoader(Activity_draft draft) {
        this.draft = draft;
    }

    @Override
    public void run() {
        Date start = new Date(System.currentTimeMillis());
        new Thread(() -> {
            List<DraftStroke> dots = draft.generateTestElements(2);
            draft.canvas.currentShell.strokes.addAll(dots);
            draft.canvas.setNowShell_And_UpdatePanZoom(draft.canvas.currentShell);
            draft.canvas.dirtyShellIds.add(draft.canvas.currentShell.getUuid());
            draft.loadingBarCancel();
            // Integer division by 1000 truncates, so 2,500 ms is logged as 2s.
            Log.d("hantu", "生成" + dots.size() + "元素用时: " + (new Date(System.currentTimeMillis()).getTime() - start.getTime()) / 1000 + "s");
        }).start();
    }
}
