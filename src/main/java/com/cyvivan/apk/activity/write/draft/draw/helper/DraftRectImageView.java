/*
 * Image view that carries its own public Matrix for callers to read and change. The class itself
 * only creates the matrix and never applies it.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class DraftRectImageView extends AppCompatImageView {
    public Matrix matrix;

    private void initMatrix() {
        matrix = new Matrix();
    }

    public DraftRectImageView(@NonNull Context context) {
        // Every constructor calls initMatrix after super, so matrix is non-null whether the view
        // is built in code or inflated from XML.
        super(context);
        initMatrix();
    }

    public DraftRectImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initMatrix();
    }

    public DraftRectImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMatrix();
    }
}
