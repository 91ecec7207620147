/*
 * Runnable that, when run, dismisses insertMenu on the activity passed to its constructor.
 */
package com.cyvivan.apk.activity.write.draft;

class Activity_draft$o implements Runnable {
  final Activity_draft activity;

  Activity_draft$o(Activity_draft activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.insertMenu.dismiss();
  }
}
