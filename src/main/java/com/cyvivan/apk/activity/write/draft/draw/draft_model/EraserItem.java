/*
 * Builds a short-lived eraser shape for a given point and size. It holds an 18-point circle
 * outline and the square around it, and offers them through the DraftElement interface so that
 * code using getRect or getBounds can work with them. Moving, transforming, renaming and
 * refreshing do nothing, and getCenter, getShell and withShell return null.
 */
package com.cyvivan.apk.activity.write.draft.draw.draft_model;

import android.graphics.Matrix;
import android.graphics.RectF;

import app.quadtree.BoundsRect;

import com.cyvivan.apk.utils.CGPoint;

import java.util.ArrayList;
import java.util.List;

public class EraserItem implements DraftElement {

    /**
     * Built once from rect on first request; rect never changes after construction, so the cache
     * stays valid.
     */
    BoundsRect cachedBounds;
    List<CGPoint> points;
    RectF rect;

    // 以c为圆心、size为直径，每隔stepDeg度取一个圆周点
    public static List<CGPoint> circlePoints(CGPoint c, float size, int stepDeg) {
        List<CGPoint> pts = new ArrayList<>();
        int n = 360 / stepDeg;
        for (int i = 0; i < n; i++) {
            float theta = (float) Math.toRadians(i * stepDeg);
            double r = size / 2.0F;
            float x = (float) (c.x + Math.cos(theta) * r);
            float y = (float) (c.y + r * Math.sin(theta));
            pts.add(new CGPoint(x, y));
        }
        return pts;
    }
    public EraserItem(CGPoint p,float size){
        this.center=p;
        // The square has side size, so it encloses the whole circle built on the next line.
        this.rect=new RectF(center.x-size/2,center.y-size/2,center.x+size/2,center.y+size/2);
        this.points=circlePoints(p,size,20);
    }

    @Override
    public List<CGPoint> getPoints() {
        return points;
    }

    @Override
    public void transform(Matrix m,float screenSize) {}

    @Override
    public void shift(float dx, float dy) {
         return;
    }

    CGPoint center;

    @Override
    public CGPoint getCenter() {
        return null;
    }

    @Override
    public DraftItem getShell() {
        return null;
    }

    @Override
    public RectF getRect() {
        return rect;
    }

    @Override
    public DraftElement withShell(DraftItem shell) {
        return null;
    }

    @Override
    public BoundsRect getBounds() {
        if (cachedBounds != null) {
            return cachedBounds;
        }
        if (rect == null) {
            rect = getRect();
        }
        return cachedBounds = new BoundsRect(
                rect.left,
                rect.top,
                rect.width(),
                rect.height()
        );
    }

    @Override
    public String getTitle() {
        return "橡皮擦";
    }

    @Override
    public void setTitle(String s) {
        return;
    }

    @Override
    public void refresh() {
         return;
    }
}
