package com.cyvivan.apk.activity.view.color_picker;

/**
 * Receives every selection change of an ArticleBodyET: a caret move (start == end) or a range.
 */
public interface ArticleBodySelectionListener {
    void onSelectionChanged(int start, int end);
}
