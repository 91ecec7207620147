/*
 * Applies a window of pages built in the background to the reader on the UI thread.
 */
package com.cyvivan.apk;

import java.util.List;

class PaginateResultRunnable implements Runnable {
    final PaginateTask task;
    final List pages;

    PaginateResultRunnable(PaginateTask task, List pages) {
        this.task = task;
        this.pages = pages;
    }

    @Override
    public void run() {
        // The result is ignored unless the layout token and page key still match and page mode is
        // still on.
        if (task.layoutToken == task.model.layoutToken && task.model.pageMode && task.pageKey.equals(task.model.pageKey)) {
            // A full layout cached for this key in the meantime takes priority, and the window is
            // discarded; otherwise the window is stored as transient pages and shown, with
            // startIndex and startOffset marking where it begins.
            if (task.model.pageCache.containsKey(task.pageKey)) {
                task.model.showPaginatedPages(task.pageKey, task.showArticle, task.showOffset);
            } else {
                task.model.cacheTransientPages(task.pageKey, pages);
                task.model.setPagesAndShow(pages, task.startIndex, task.startOffset, task.showArticle, task.showOffset, true);
            }
        }
    }
}
