/*
 * Reduces a list of stroke points in two passes. radialDistance first drops points that lie too
 * close to the last kept point. douglasPeucker then keeps only the points whose offset from the
 * simplified line is larger than the tolerance. Both passes compare squared distances against the
 * squared tolerance, so no square roots are taken. The first and last input points are always
 * kept, and the output keeps the input order.
 */
package com.cyvivan.apk.activity.write.draft.draw.helper;

import com.cyvivan.apk.utils.CGPoint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * 路径简化器 (Path Simplifier)。
 * Radial-distance and Douglas-Peucker simplification.
 */
public class PathSimplifier {

    private static double squaredDistance(CGPoint p1, CGPoint p2) {
        double dx = p1.getX() - p2.getX();
        double dy = p1.getY() - p2.getY();
        return dx * dx + dy * dy;
    }

    /**
     * Projects point onto the segment and clamps the projection to the endpoints. For example,
     * start (0,0), end (10,0): point (5,3) gives t=0.5, foot (5,0), result 9; point (15,2) gives
     * t=1.5, foot (10,0), result 29. If start equals end, the distance to start is used.
     */
    private static double perpendicularDistanceSq(CGPoint point, CGPoint lineStart, CGPoint lineEnd) {
        double linex = lineStart.getX();
        double liney = lineStart.getY();
        double pointx = point.getX();
        double pointy = point.getY();
        double endx = lineEnd.getX();
        double endy = lineEnd.getY();

        double dx = endx - linex;
        double dy = endy - liney;

        if (dx != 0 || dy != 0) {
            double t = ((pointx - linex) * dx + (pointy - liney) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                linex = endx;
                liney = endy;
            } else if (t > 0) {
                linex += dx * t;
                liney += dy * t;
            }
        }

        // Use square of distance
        dx = pointx - linex;
        dy = pointy - liney;
        return dx * dx + dy * dy;
    }

    /**
     * Simplifies the points using Douglas-Peucker algorithm with recursion
     * elimination
     *
     * @param points                   Input points
     * @param tolerance                Distance (in pts) where non-important points will be
     *                                 removed
     * @param disableRadialProduceOpti Whether to disable radial-distance pass optimization
     * @return the simplified points
     */
    public static List<CGPoint> simplify(List<CGPoint> points, double tolerance, boolean disableRadialProduceOpti) {
        // A null list, or one with two or fewer points, is returned as the same list object with
        // nothing removed.
        if (points == null || points.size() <= 2) {
            return points;
        }

        // For example, tolerance 2 gives 4, which is compared against squared distances.
        double sqTolerance = tolerance * tolerance;

        if (!disableRadialProduceOpti) {
            points = radialDistance(points, sqTolerance);
        }
        points = douglasPeucker(points, sqTolerance);

        return points;
    }

    static List<CGPoint> douglasPeucker(List<CGPoint> points, double sqTolerance) {
        // The endpoints are marked kept before any splitting, so they survive whatever the
        // tolerance is.
        BitSet keptPointsSet = new BitSet(points.size());

        keptPointsSet.set(0);
        keptPointsSet.set(points.size() - 1);

        // Not recursing, but using stack instead
        List<Segment> stack = new ArrayList<Segment>();
        stack.add(new Segment(0, points.size() - 1));

        while (!stack.isEmpty()) {
            // Segments are popped last-in first-out. The processing order does not affect the
            // result, because the output is read from the bitset in index order.
            Segment currentSeg = stack.remove(stack.size() - 1);
            double maxSqDist = 0;
            int index = -1;

            for (int i = currentSeg.start + 1; i < currentSeg.end; i++) {
                double sqDist = perpendicularDistanceSq(points.get(i),
                        points.get(currentSeg.start), points.get(currentSeg.end));

                if (sqDist > maxSqDist) {
                    index = i;
                    maxSqDist = sqDist;
                }
            }

            // A segment with no interior point leaves maxSqDist at 0 and is never split. Each
            // split produces strictly shorter segments, so the loop ends.
            if (maxSqDist > sqTolerance) {
                keptPointsSet.set(index);

                stack.add(new Segment(currentSeg.start, index));
                stack.add(new Segment(index, currentSeg.end));
            }
        }

        // Add all the points in one time
        keptPointsSet.nextSetBit(keptPointsSet.size());
        List<CGPoint> ret = new ArrayList<>(keptPointsSet.cardinality());
        // nextSetBit walks the kept indices in ascending order, preserving the original point
        // order.
        for (int pos = keptPointsSet.nextSetBit(0); pos >= 0; pos = keptPointsSet.nextSetBit(pos + 1)) {
            ret.add(points.get(pos));
        }

        return ret;
    }

    static List<CGPoint> radialDistance(List<CGPoint> points, double sqTolerance) {
        // Keeps the first point, then each point farther than the tolerance from the last kept
        // one. For example, with squared tolerance 1: (0,0), (0.5,0), (2,0), (2.3,0) keeps (0,0)
        // and (2,0), then (2.3,0) as the final point.
        CGPoint prevPoint = points.get(0);
        CGPoint curPoint = null;
        List<CGPoint> newPoints = new ArrayList<>();
        newPoints.add(prevPoint);
        for (int i = 1; i < points.size(); i++) {
            curPoint = points.get(i);
            if (squaredDistance(curPoint, prevPoint) > sqTolerance) {
                newPoints.add(curPoint);
                prevPoint = curPoint;
            }
        }
        // Reference comparison: if the last input point was not kept by the loop, it is appended
        // so the stroke still ends where it did.
        if (prevPoint != curPoint) {
            newPoints.add(curPoint);
        }

        return newPoints;
    }

    private static class Segment {
        int start;
        int end;

        private Segment(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
