/*
 * On the UI thread, finishes a chapter load by removing the in-flight entry, caching the pages and
 * title under the page key, clearing matching progress, and showing the requested article and
 * offset.
 */
package com.cyvivan.apk;

import java.util.List;

class ChapterLoadedRunnable implements Runnable {
    final ChapterLoadTask task;
    final List pages;

    ChapterLoadedRunnable(ChapterLoadTask task, List pages) {
        this.task = task;
        this.pages = pages;
    }

    @Override
    public void run() {
        task.model.paginateTasks.remove(task.pageKey);
        // Caching must come first because showPaginatedPages receives only the key, not the pages.
        task.model.cachePages(task.pageKey, pages, task.title);
        task.model.clearProgressIfMatches(task.pageKey);
        task.model.showPaginatedPages(task.pageKey, task.showArticle, task.showOffset);
    }
}
