/*
 * Common contract for items on the draft canvas: each exposes corner points, bounds and a center,
 * belongs to a DraftItem shell, moves by transform or shift, and can be copied into another shell
 * with withShell.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;

import android.graphics.Matrix;
import android.graphics.RectF;

import app.quadtree.BoundsRect;

import com.cyvivan.apk.utils.CGPoint;

import java.util.List;

public interface DraftElement {

    public List<CGPoint> getPoints();

    public void transform(Matrix matrix, float scalePan);

    public void shift(float xPan, float yPan);

    public CGPoint getCenter();

    public DraftItem getShell();

    public RectF getRect();

    public DraftElement withShell(DraftItem shell);

    public BoundsRect getBounds();

    public String getTitle();

    public void setTitle(String title);

    public void refresh();

}
