/*
 * Holds a mutable pair of double coordinates set by the constructor.
 */
package com.cyvivan.apk.utils;

public class GCPoint {
    public double x;
    public double y;

    public GCPoint(double mX, double mY) {
        this.x = mX;
        this.y = mY;
    }
}
