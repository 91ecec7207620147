package com.cyvivan.apk.utils;

/**
 * Mutable pair of float coordinates. The fields are read and written directly; two points are
 * equal when both coordinates are equal, so lists of points can be de-duplicated.
 */
public class CGPoint {
    public float x;
    public float y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A new point with the same coordinates; changing it leaves this one untouched.
     */
    public CGPoint copy() {
        return new CGPoint(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CGPoint)) return false;
        CGPoint other = (CGPoint) o;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
}
