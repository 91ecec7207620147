/*
 * Runnable that, when run, dismisses moreMenu on the activity passed to its constructor.
 */
package com.cyvivan.apk.activity.write.draft;

class Activity_draft$r implements Runnable {
  final Activity_draft activity;

  Activity_draft$r(Activity_draft activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.moreMenu.dismiss();
  }
}
