/*
 * On the UI thread after a chapter layout fails, removes the task's in-flight entry and clears
 * progress if it still belongs to this page key.
 */
package com.cyvivan.apk;

class ChapterLoadFailedRunnable implements Runnable {
    final ChapterLoadTask task;

    ChapterLoadFailedRunnable(ChapterLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.model.paginateTasks.remove(task.pageKey);
        task.model.clearProgressIfMatches(task.pageKey);
    }
}
