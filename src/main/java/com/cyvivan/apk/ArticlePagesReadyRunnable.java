/*
 * On the UI thread, appends the pages computed in the background after the task's start page, and
 * drops them if the model's layout token or page key changed since the task was created.
 */
package com.cyvivan.apk;

import java.util.List;

class ArticlePagesReadyRunnable implements Runnable {
    final ArticlePagesTask task;
    final List pages;

    ArticlePagesReadyRunnable(ArticlePagesTask task, List pages) {
        this.task = task;
        this.pages = pages;
    }

    @Override
    public void run() {
        if (task.layoutToken == task.model.layoutToken && task.pageKey.equals(task.model.pageKey)) {
            task.model.appendPagesAfter(task.startPage, pages);
        }
    }
}
