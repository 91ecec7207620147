/*
 * Lays out up to four further reading pages on a background thread, continuing from a given
 * article index and character offset, then posts them to the UI thread through
 * ArticlePagesReadyRunnable. It walks the model's article list in order and paginates whatever
 * remains of each body with the captured width, height and paint. Only the first article starts at
 * startOffset; each later article starts at zero.
 */
package com.cyvivan.apk;

import android.text.TextPaint;

import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.List;

class ArticlePagesTask implements Runnable {
    final Activity_readModel model;
    final int startIndex;
    final int startOffset;
    final int width;
    final int height;
    final TextPaint paint;
    final int layoutToken;
    final String pageKey;
    final Activity_readModel.ReadPage startPage;

    ArticlePagesTask(Activity_readModel model, int startIndex, int startOffset, int width, int height,
                     TextPaint paint, int layoutToken, String pageKey, Activity_readModel.ReadPage startPage) {
        this.model = model;
        this.startIndex = startIndex;
        this.startOffset = startOffset;
        this.width = width;
        this.height = height;
        this.paint = paint;
        this.layoutToken = layoutToken;
        this.pageKey = pageKey;
        this.startPage = startPage;
    }

    @Override
    public void run() {
        List pages = new ArrayList();
        int articleIndex = startIndex;
        int offset = startOffset;
        // Stops at four pages or at the end of the list. For example, if the first article fills
        // three pages, the next article can add at most one more.
        while (articleIndex < model.articles.size() && pages.size() < 4) {
            String body = ((articles) model.articles.get(articleIndex)).getBody();
            // Empty bodies get placeholder text so that an article with no content still produces
            // a page.
            if (TOOLS.isNullOrEmpty(body)) {
                body = "暂无内容...";
            }
            // An offset at or past the body's end, such as a start placed exactly at the end of an
            // article, skips straight to the next article.
            if (offset < body.length()) {
                // The last argument is the room left, four minus the pages collected so far; for
                // example, it is 3 after one page.
                pages.addAll(model.paginateText(articleIndex, offset, body.substring(offset), width, height, paint, 4 - pages.size()));
            }
            articleIndex++;
            offset = 0;
        }
        // Results are posted even when the list is empty; the staleness check happens on the UI
        // thread.
        model.runOnUiThread(new ArticlePagesReadyRunnable(this, pages));
    }
}
