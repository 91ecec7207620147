/*
 * Builds a window of pages on a background thread, starting from startIndex and startOffset,
 * through model.buildPageWindow with the captured size and paint. It posts PaginateResultRunnable
 * on success and PaginateFailRunnable on any exception. layoutToken and pageKey are captured when
 * the task is created so each result can be checked against the model's current values;
 * showArticle and showOffset choose what to display once the pages are applied.
 */
package com.cyvivan.apk;

import android.text.TextPaint;

import java.util.List;

class PaginateTask implements Runnable {
    final Activity_readModel model;
    final List source;
    final int startIndex;
    final int startOffset;
    final int width;
    final int height;
    final TextPaint paint;
    final int layoutToken;
    final String pageKey;
    final int showArticle;
    final int showOffset;

    PaginateTask(Activity_readModel model, List source, int startIndex, int startOffset,
                 int width, int height, TextPaint paint, int layoutToken, String pageKey,
                 int showArticle, int showOffset) {
        this.model = model;
        this.source = source;
        this.startIndex = startIndex;
        this.startOffset = startOffset;
        this.width = width;
        this.height = height;
        this.paint = paint;
        this.layoutToken = layoutToken;
        this.pageKey = pageKey;
        this.showArticle = showArticle;
        this.showOffset = showOffset;
    }

    @Override
    public void run() {
        try {
            List paged = model.buildPageWindow(source, startIndex, startOffset, width, height, paint);
            // The token is checked here to avoid posting stale work, and checked again on the UI
            // thread because it can change before the posted runnable runs.
            if (!Thread.currentThread().isInterrupted() && layoutToken == model.layoutToken) {
                model.runOnUiThread(new PaginateResultRunnable(this, paged));
            }
        } catch (Exception e) {
            // Failures are posted without the token check; PaginateFailRunnable does its own
            // matching before touching the loading bar.
            model.runOnUiThread(new PaginateFailRunnable(this));
        }
    }
}
