/*
 * On the UI thread after a window layout fails, hides the loading bar only when layout token and
 * page key still match, so a stale failure cannot cancel a newer load's bar.
 */
package com.cyvivan.apk;

class PaginateFailRunnable implements Runnable {
    final PaginateTask task;

    PaginateFailRunnable(PaginateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.layoutToken == task.model.layoutToken && task.pageKey.equals(task.model.pageKey)) {
            task.model.loadingBarCancel();
        }
    }
}
