/*
 * Mutable, serializable rectangle stored as its top-left corner plus width and height; the
 * quadtree uses it for both node bounds and element bounds.
 */
package app.quadtree;

import java.io.Serializable;

/**
 * 元素的矩形边界
 */
public class BoundsRect implements Serializable {
    /**
     * The right edge is left + width and the bottom edge is top + height; nothing here keeps the
     * sizes non-negative.
     */
    public float left, top, width, height;

    public BoundsRect(float left, float top, float width, float height){
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
