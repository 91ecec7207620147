/*
 * Runnable that, when run, dismisses createMenu on the activity passed to its constructor.
 */
package com.cyvivan.apk.activity.write.draft;

class Activity_draft$q implements Runnable {
  final Activity_draft activity;

  Activity_draft$q(Activity_draft activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.createMenu.dismiss();
  }
}
