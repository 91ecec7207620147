/*
 * Computes the triangulation of the given points incrementally, all inside the constructor.
 * Coordinates are copied into a flat array, a seed triangle is chosen near the centre of the
 * bounding box, and the other points are inserted in order of distance from its circumcentre. Each
 * point attaches to the part of the convex hull it can see; the hull is a doubly linked ring of
 * points (hullPrev, hullNext) with an angle-keyed hash for finding a starting edge. Every new
 * triangle goes through legalize, which flips edges failing the in-circle test, and the filled
 * arrays are then copied into _triangles and _halfedges.
 */
package com.cyvivan.apk.activity.write.map.mapFun.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Delaunay triangulation of a point set by sweep-hull, in the half-edge form GridBuilder reads:
 * triangle t is made of the half-edges 3t, 3t+1 and 3t+2; _triangles[e] is the point half-edge e
 * starts from, and _halfedges[e] is the opposite half-edge in the neighbouring triangle, or -1 on
 * the hull. Triangles run counter-clockwise in y-down coordinates.
 */
public class Delaunator {
    /**
     * Two consecutive sorted points closer than this in both coordinates are treated as one.
     */
    private static final double EPSILON = Math.pow(2, -52);

    /**
     * Copies of the first trianglesLen entries of the working arrays, three per triangle.
     */
    public List<Number> _triangles;
    public List<Number> _halfedges;

    private final double[] coords;
    private int[] triangles;
    private int[] halfedges;
    /**
     * Count of half-edges written so far, always a multiple of 3.
     */
    private int trianglesLen;

    /**
     * Number of buckets in the angle hash, ceil(sqrt(n)), e.g. 32 for 1000 points.
     */
    private final int hashSize;
    /**
     * Indexed by point: the previous and next point on the hull ring; a point taken off the hull
     * gets hullNext[p] == p.
     */
    private final int[] hullPrev;
    private final int[] hullNext;
    /**
     * hullTri[p] is the half-edge running from p to hullNext[p] along the hull.
     */
    private final int[] hullTri;
    /**
     * Maps an angle bucket around (cx, cy) to a hull point, -1 when empty.
     */
    private final int[] hullHash;
    private int hullStart;
    /**
     * The seed circumcentre, origin for sorting the points and for hash angles.
     */
    private double cx;
    private double cy;
    /**
     * Stack of half-edges legalize still has to check, with room for 512.
     */
    private final int[] edgeStack = new int[512];

    /**
     * points holds [x, y] pairs; at least three that are not all on one line.
     */
    public Delaunator(List<List<Number>> points) {
        int n = points.size();
        coords = new double[n * 2];
        for (int i = 0; i < n; i++) {
            coords[2 * i] = points.get(i).get(0).doubleValue();
            coords[2 * i + 1] = points.get(i).get(1).doubleValue();
        }
        // A triangulation of n points has at most 2n - 5 triangles, e.g. 100 points need room for
        // 195 triangles, 585 half-edges.
        int maxTriangles = Math.max(2 * n - 5, 0);
        triangles = new int[maxTriangles * 3];
        halfedges = new int[maxTriangles * 3];
        hashSize = (int) Math.ceil(Math.sqrt(n));
        hullPrev = new int[n];
        hullNext = new int[n];
        hullTri = new int[n];
        hullHash = new int[hashSize];
        triangulate(n);

        // The lists get exactly trianglesLen entries, leaving out the unused tail of the arrays.
        _triangles = new ArrayList<>(trianglesLen);
        _halfedges = new ArrayList<>(trianglesLen);
        for (int i = 0; i < trianglesLen; i++) {
            _triangles.add(triangles[i]);
            _halfedges.add(halfedges[i]);
        }
    }

    private void triangulate(int n) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            double x = coords[2 * i];
            double y = coords[2 * i + 1];
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            ids[i] = i;
        }
        double midX = (minX + maxX) / 2;
        double midY = (minY + maxY) / 2;

        // the seed triangle: the point nearest the centre, its nearest neighbour and the point
        // giving the smallest circumcircle with them
        int i0 = 0, i1 = 0, i2 = 0;
        // dist returns squared distances, which order points the same way as true ones.
        double minDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            double d = dist(midX, midY, coords[2 * i], coords[2 * i + 1]);
            if (d < minDist) {
                i0 = i;
                minDist = d;
            }
        }
        double i0x = coords[2 * i0];
        double i0y = coords[2 * i0 + 1];
        minDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            if (i == i0) continue;
            double d = dist(i0x, i0y, coords[2 * i], coords[2 * i + 1]);
            // d > 0 skips points lying exactly on i0.
            if (d < minDist && d > 0) {
                i1 = i;
                minDist = d;
            }
        }
        double i1x = coords[2 * i1];
        double i1y = coords[2 * i1 + 1];
        double minRadius = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            if (i == i0 || i == i1) continue;
            double r = circumradius(i0x, i0y, i1x, i1y, coords[2 * i], coords[2 * i + 1]);
            if (r < minRadius) {
                i2 = i;
                minRadius = r;
            }
        }
        if (minRadius == Double.POSITIVE_INFINITY) {
            // all points on one line: no triangles
            trianglesLen = 0;
            return;
        }
        double i2x = coords[2 * i2];
        double i2y = coords[2 * i2 + 1];

        // A negative orient swaps i1 and i2 so the seed triangle has the winding the hull walk
        // expects.
        if (orient(i0x, i0y, i1x, i1y, i2x, i2y) < 0) {
            int i = i1;
            double x = i1x;
            double y = i1y;
            i1 = i2;
            i1x = i2x;
            i1y = i2y;
            i2 = i;
            i2x = x;
            i2y = y;
        }

        double[] center = circumcenter(i0x, i0y, i1x, i1y, i2x, i2y);
        cx = center[0];
        cy = center[1];

        double[] dists = new double[n];
        for (int i = 0; i < n; i++) {
            dists[i] = dist(coords[2 * i], coords[2 * i + 1], cx, cy);
        }
        // points by distance from the seed circumcentre
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) boxed[i] = ids[i];
        // Growing outward from the circumcentre means most new points lie outside the hull built
        // so far.
        Arrays.sort(boxed, (a, b) -> Double.compare(dists[a], dists[b]));

        hullStart = i0;
        int hullSize = 3;
        hullNext[i0] = hullPrev[i2] = i1;
        hullNext[i1] = hullPrev[i0] = i2;
        hullNext[i2] = hullPrev[i1] = i0;
        hullTri[i0] = 0;
        hullTri[i1] = 1;
        hullTri[i2] = 2;
        // -1 marks an empty bucket.
        Arrays.fill(hullHash, -1);
        hullHash[hashKey(i0x, i0y)] = i0;
        hullHash[hashKey(i1x, i1y)] = i1;
        hullHash[hashKey(i2x, i2y)] = i2;

        trianglesLen = 0;
        // The seed triangle has no neighbours yet, so half-edges 0, 1 and 2 all pair with -1.
        addTriangle(i0, i1, i2, -1, -1, -1);

        double xp = 0, yp = 0;
        for (int k = 0; k < n; k++) {
            int i = boxed[k];
            double x = coords[2 * i];
            double y = coords[2 * i + 1];
            // skip near-duplicate points
            if (k > 0 && Math.abs(x - xp) <= EPSILON && Math.abs(y - yp) <= EPSILON) continue;
            xp = x;
            yp = y;
            // The seed points are already in the triangulation.
            if (i == i0 || i == i1 || i == i2) continue;

            // a visible edge of the hull, found through the angular hash
            int start = 0;
            // Probes buckets from the point's own angle onward, skipping empty ones and points
            // already off the hull.
            for (int j = 0, key = hashKey(x, y); j < hashSize; j++) {
                start = hullHash[(key + j) % hashSize];
                if (start != -1 && start != hullNext[start]) break;
            }
            // Steps back one hull point so the forward walk begins before the visible edge.
            start = hullPrev[start];
            int e = start;
            int q;
            // Walks the hull until an edge from e to hullNext[e] has the new point on its outer
            // side, where orient is negative.
            while (orient(x, y, coords[2 * e], coords[2 * e + 1], coords[2 * (q = hullNext[e])], coords[2 * q + 1]) >= 0) {
                e = q;
                if (e == start) {
                    e = -1;
                    break;
                }
            }
            if (e == -1) continue; // a point inside the hull (duplicate or numerical noise)

            // The new triangle covers visible edge e; its half-edge t + 2 pairs with the old hull
            // half-edge, and legalize may flip it, returning the half-edge now on the hull at i.
            int t = addTriangle(e, i, hullNext[e], -1, -1, hullTri[e]);
            hullTri[i] = legalize(t + 2);
            hullTri[e] = t;
            hullSize++;

            // walk forward through the hull, adding more triangles and flipping
            int next = hullNext[e];
            // Further edges ahead that the point also sees get triangles too, and their start
            // points leave the hull.
            while (orient(x, y, coords[2 * next], coords[2 * next + 1], coords[2 * (q = hullNext[next])], coords[2 * q + 1]) < 0) {
                t = addTriangle(next, i, q, hullTri[i], -1, hullTri[next]);
                hullTri[i] = legalize(t + 2);
                hullNext[next] = next; // removed from the hull
                hullSize--;
                next = q;
            }
            // and backward from the other side
            if (e == start) {
                while (orient(x, y, coords[2 * (q = hullPrev[e])], coords[2 * q + 1], coords[2 * e], coords[2 * e + 1]) < 0) {
                    t = addTriangle(q, i, e, -1, hullTri[e], hullTri[q]);
                    legalize(t + 2);
                    hullTri[q] = t;
                    hullNext[e] = e;
                    hullSize--;
                    e = q;
                }
            }
            // Splices i into the ring between e and next, makes e the new hullStart and files both
            // points in the hash.
            hullStart = hullPrev[i] = e;
            hullNext[e] = hullPrev[next] = i;
            hullNext[i] = next;
            hullHash[hashKey(x, y)] = i;
            hullHash[hashKey(coords[2 * e], coords[2 * e + 1])] = e;
        }
    }

    private int hashKey(double x, double y) {
        // For example with 32 buckets a pseudo-angle of 0.5 lands in bucket 16.
        return (int) (Math.floor(pseudoAngle(x - cx, y - cy) * hashSize) % hashSize);
    }

    /**
     * Flips edges until every triangle around a is Delaunay; returns the half-edge that ends up
     * in a's place.
     */
    private int legalize(int a) {
        // i is the depth of edgeStack.
        int i = 0;
        int ar;
        while (true) {
            int b = halfedges[a];
            // a0 is the first half-edge of a's triangle and ar the one before a.
            int a0 = a - a % 3;
            ar = a0 + (a + 2) % 3;
            // A hull edge has no triangle to flip with, so the next stacked edge is taken, or the
            // loop ends.
            if (b == -1) {
                if (i == 0) break;
                a = edgeStack[--i];
                continue;
            }
            int b0 = b - b % 3;
            int al = a0 + (a + 1) % 3;
            int bl = b0 + (b + 2) % 3;
            int p0 = triangles[ar];
            int pr = triangles[a];
            int pl = triangles[al];
            int p1 = triangles[bl];
            // p1 is the point across edge a; if it lies inside the circle through p0, pr and pl,
            // the shared edge is flipped.
            boolean illegal = inCircle(coords[2 * p0], coords[2 * p0 + 1], coords[2 * pr], coords[2 * pr + 1],
                    coords[2 * pl], coords[2 * pl + 1], coords[2 * p1], coords[2 * p1 + 1]);
            if (illegal) {
                // Rewriting one endpoint in each triangle turns the shared diagonal so it runs
                // between p0 and p1.
                triangles[a] = p1;
                triangles[b] = p0;
                int hbl = halfedges[bl];
                // the flipped edge was on the hull: fix the hull reference to it
                if (hbl == -1) {
                    int e = hullStart;
                    do {
                        if (hullTri[e] == bl) {
                            hullTri[e] = a;
                            break;
                        }
                        e = hullPrev[e];
                    } while (e != hullStart);
                }
                // After the flip the outer neighbours are relinked so each half-edge again pairs
                // with its twin.
                link(a, hbl);
                link(b, halfedges[ar]);
                link(ar, bl);
                int br = b0 + (b + 1) % 3;
                if (i < edgeStack.length) {
                    // br is now an outer edge of the flipped pair and is queued to be checked.
                    edgeStack[i++] = br;
                }
            } else {
                if (i == 0) break;
                a = edgeStack[--i];
            }
        }
        // ar is the half-edge that took a's place after any flips.
        return ar;
    }

    private void link(int a, int b) {
        // Pairs both directions, leaving a hull side at -1.
        halfedges[a] = b;
        if (b != -1) halfedges[b] = a;
    }

    private int addTriangle(int i0, int i1, int i2, int a, int b, int c) {
        // t is three times the triangle number, its first half-edge.
        int t = trianglesLen;
        triangles[t] = i0;
        triangles[t + 1] = i1;
        triangles[t + 2] = i2;
        link(t, a);
        link(t + 1, b);
        link(t + 2, c);
        trianglesLen += 3;
        return t;
    }

    /**
     * Monotonic in the angle of (dx, dy), from 0 to 1.
     */
    private static double pseudoAngle(double dx, double dy) {
        // For example (1, 0) gives 0.5, (0, 1) gives 0.75, (-1, 0) gives 0 and (0, -1) gives 0.25.
        double p = dx / (Math.abs(dx) + Math.abs(dy));
        return (dy > 0 ? 3 - p : 1 + p) / 4;
    }

    private static double dist(double ax, double ay, double bx, double by) {
        // Squared distance, enough where only comparisons matter.
        double dx = ax - bx;
        double dy = ay - by;
        return dx * dx + dy * dy;
    }

    private static double orient(double px, double py, double qx, double qy, double rx, double ry) {
        // Its sign tells on which side of the line from p to q the point r lies, and it is 0 when
        // the three are collinear.
        return (qy - py) * (rx - qx) - (qx - px) * (ry - qy);
    }

    private static boolean inCircle(double ax, double ay, double bx, double by, double cx, double cy, double px, double py) {
        double dx = ax - px;
        double dy = ay - py;
        double ex = bx - px;
        double ey = by - py;
        double fx = cx - px;
        double fy = cy - py;
        double ap = dx * dx + dy * dy;
        double bp = ex * ex + ey * ey;
        double cp = fx * fx + fy * fy;
        // The sign of the in-circle determinant taken with p as origin; true when p falls inside
        // the circle through a, b and c.
        return dx * (ey * cp - bp * fy) - dy * (ex * cp - bp * fx) + ap * (ex * fy - ey * fx) < 0;
    }

    private static double circumradius(double ax, double ay, double bx, double by, double cx, double cy) {
        double dx = bx - ax;
        double dy = by - ay;
        double ex = cx - ax;
        double ey = cy - ay;
        double bl = dx * dx + dy * dy;
        double cl = ex * ex + ey * ey;
        double d = 0.5 / (dx * ey - dy * ex);
        double x = (ey * bl - dy * cl) * d;
        double y = (dx * cl - ex * bl) * d;
        double r = x * x + y * y;
        // Returns the squared radius; collinear points make the divisor 0 and the result infinite
        // or NaN, mapped to POSITIVE_INFINITY so they are never picked for the seed.
        return Double.isNaN(r) || Double.isInfinite(r) ? Double.POSITIVE_INFINITY : r;
    }

    private static double[] circumcenter(double ax, double ay, double bx, double by, double cx, double cy) {
        double dx = bx - ax;
        double dy = by - ay;
        double ex = cx - ax;
        double ey = cy - ay;
        double bl = dx * dx + dy * dy;
        double cl = ex * ex + ey * ey;
        double d = 0.5 / (dx * ey - dy * ex);
        // Same centre formula as circumradius, shifted back by a.
        return new double[]{ax + (ey * bl - dy * cl) * d, ay + (dx * cl - ex * bl) * d};
    }
}
