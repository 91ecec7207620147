/*
 * A Runnable that, for one search-result row, clears the row's highlight and reopens the article
 * in Activity_write_index. It passes the current search and replace texts only when that row's
 * times count is positive; nothing happens when the adapter or view is null.
 */
package com.cyvivan.apk.activity.write;

import android.graphics.Color;
import android.view.View;

import java.util.Map;

/**
 * class    ： ReplaceTask
 * description： 替换
 */
class ReplaceTask implements Runnable {

    /**        Fields    **/
    final Fragment_article fragment;
    final View view;
    final int position;

    /**        Constructor    **/
    ReplaceTask(Fragment_article fragment, View view, int pos) {
        this.fragment = fragment;
        this.view = view;
        this.position = pos;
    }

    /**        Methods    **/
    public void run() {
        if (fragment.searchAdapter != null && view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
            // times must be a decimal integer string or parseInt throws; zero or a negative value
            // opens the article with empty search and replace.
            int times = Integer.parseInt(fragment.searchResults.get(position).get("times"));
            Activity_write_index activity = ((Activity_write_index) fragment.getActivity());
            if (times > 0) {
                activity.openArticleWithSearch(fragment.searchInputTF.getText().toString(),
                        fragment.replaceInputTF.getText().toString());
            } else {
                activity.openArticleWithSearch("", "");
            }
        }
    }
}
