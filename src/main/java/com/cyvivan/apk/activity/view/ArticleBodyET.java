/*
 * An editable text field that reports each change of its cursor or selection range to one optional
 * listener, after the framework has handled the change itself; each call to the setter replaces
 * the previous listener.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.cyvivan.apk.activity.view.color_picker.ArticleBodySelectionListener;

public class ArticleBodyET extends AppCompatEditText {
    ArticleBodySelectionListener selectionListener;

    public ArticleBodyET(@NonNull Context context) {
        super(context);
        this.setOnArticleBodySelectionListener(selectionListener);
    }

    public ArticleBodyET(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOnArticleBodySelectionListener(selectionListener);
    }

    public ArticleBodyET(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnArticleBodySelectionListener(selectionListener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The listener stays null until the setter is given one, so selection changes before that,
        // including any made during construction, go to the framework only.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selStart, selEnd);
        }
    }

    public void setOnArticleBodySelectionListener(ArticleBodySelectionListener listener) {
        this.selectionListener = listener;
    }
}
