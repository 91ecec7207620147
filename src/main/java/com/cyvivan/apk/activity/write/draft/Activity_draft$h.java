package com.cyvivan.apk.activity.write.draft;

import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Starts a new thread that builds the elements from createElements(2), then on the UI thread adds
 * them to the current shell, updates pan and zoom, marks the shell dirty and logs the time taken.
 */
class Activity_draft$h implements Runnable {
  final Activity_draft activity;

  Activity_draft$h(Activity_draft activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    Date startGenTime = new Date(System.currentTimeMillis());

    // Builds the elements on a background thread and logs how long it took
    new Thread(() -> {
      List items = activity.createElements(2);
      activity.runOnUiThread(() -> {
        activity.canvas.currentShell.elements.addAll(items);
        activity.canvas.setNowShell_And_UpdatePanZoom(activity.canvas.currentShell);
        activity.canvas.dirtyShellIds.add(activity.canvas.currentShell.getId());
        activity.loadingBarCancel();
        Date endGenTime = new Date(System.currentTimeMillis());
        // Integer division truncates to whole seconds, so 1900 ms logs as 1s.
        Log.d("hantu", "生成" + items.size() + "元素用时: " + (endGenTime.getTime() - startGenTime.getTime()) / 1000 + "s");
      });

    }).start();
  }
}
