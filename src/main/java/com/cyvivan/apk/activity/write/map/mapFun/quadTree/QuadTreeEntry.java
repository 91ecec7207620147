/*
 * Holds one pending quadtree slot value together with the box that slot covers. findNearest pushes
 * these onto its stack, and "of" fills all five fields.
 */
package com.cyvivan.apk.activity.write.map.mapFun.quadTree;

public class QuadTreeEntry {
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public Object payload;

    public static QuadTreeEntry of(Object payload, double minX, double minY, double maxX, double maxY) {
        QuadTreeEntry quadTreeEntry = new QuadTreeEntry();
        quadTreeEntry.payload = payload;
        quadTreeEntry.minX = minX;
        quadTreeEntry.minY = minY;
        quadTreeEntry.maxX = maxX;
        quadTreeEntry.maxY = maxY;
        return quadTreeEntry;
    }
}
