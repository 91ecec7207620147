/*
 * Runnable that, when run, dismisses canvasMenu on the activity passed to its constructor.
 */
package com.cyvivan.apk.activity.write.draft;

class Activity_draft$p implements Runnable {
  final Activity_draft activity;

  Activity_draft$p(Activity_draft activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.canvasMenu.dismiss();
  }
}
