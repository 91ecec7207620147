/*
 * Paginates a whole chapter on a background thread through model.paginateLayout and reports back
 * on the UI thread. Success posts ChapterLoadedRunnable with the pages, and any exception posts
 * ChapterLoadFailedRunnable. changeSeq is passed through to paginateLayout, while showArticle and
 * showOffset pick the position to display once the pages arrive.
 */
package com.cyvivan.apk;

import android.text.TextPaint;

import java.util.List;

class ChapterLoadTask implements Runnable {
    final Activity_readModel model;
    final List source;
    final String title;
    final int startIndex;
    final int startOffset;
    final TextPaint paint;
    final String pageKey;
    final long changeSeq;
    final int showArticle;
    final int showOffset;

    ChapterLoadTask(Activity_readModel model, List source, String title, int startIndex, int startOffset, TextPaint paint,
                    String pageKey, long changeSeq, int showArticle, int showOffset) {
        this.model = model;
        this.source = source;
        this.title = title;
        this.startIndex = startIndex;
        this.startOffset = startOffset;
        this.paint = paint;
        this.pageKey = pageKey;
        this.changeSeq = changeSeq;
        this.showArticle = showArticle;
        this.showOffset = showOffset;
    }

    @Override
    public void run() {
        try {
            // Lowers this thread's priority so that long layout work competes less with the UI
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            List paged = model.paginateLayout(source, title, startIndex, startOffset, paint, pageKey, changeSeq);
            // An interrupted task posts nothing, so neither the pages nor the removal of its
            // paginateTasks entry come from this task.
            if (!Thread.currentThread().isInterrupted()) {
                model.runOnUiThread(new ChapterLoadedRunnable(this, paged));
            }
        } catch (Exception e) {
            model.runOnUiThread(new ChapterLoadFailedRunnable(this));
        }
    }
}
