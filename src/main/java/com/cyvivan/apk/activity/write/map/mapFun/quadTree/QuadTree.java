/*
 * Builds and searches a point quadtree over number lists that hold x at index 0 and y at index 1.
 * An inner node is a four-slot List whose empty slots hold NaN. A leaf is a Map with the point
 * under "data" and an optional "next" leaf for an identical point. add and insertAll first call
 * expandTo so the square bounds cover the point, then insert walks down from root, halving the box
 * at each level. findNearest walks the same boxes using a stack of QuadTreeEntry records. Both
 * rely on the shared bounds fields and root.
 */
package com.cyvivan.apk.activity.write.map.mapFun.quadTree;

import com.cyvivan.apk.activity.write.map.mapFun.MapGeometryUtils;
import com.cyvivan.apk.utils.TOOLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuadTree {
    /**
     * Set only by withBounds from its first two arguments.
     */
    public double originX;
    public double originY;
    /**
     * The bounds are NaN until the first point arrives. After that, expandTo treats the box as
     * half-open, covering [minX, maxX) by [minY, maxY).
     */
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    /**
     * Holds null, a leaf Map, or a four-slot List node.
     */
    public Object root;

    /**
     * Makes two passes. The first finds the extent of every point whose coordinates are both
     * non-NaN. The second grows the bounds to cover that extent and inserts each point in list
     * order.
     */
    private QuadTree insertAll(List<List<Number>> list) {
        long size = list.size();
        List<Number> vertices = MapGeometryUtils.createFilledList(size, 0);
        List<Number> edges = MapGeometryUtils.createFilledList(size, 0);
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;

        for (int i = 0; i < size; i++) {
            List<Number> item = list.get(i);
            double x = xOf(item);
            double y = yOf(item);
            // Points with a NaN coordinate are left out of the extent, and insert skips them as
            // well.
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                vertices.set(i, x);
                edges.set(i, y);

                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }

        // This test fails when no point was valid, because the infinities stay crossed. In that
        // case the tree is left empty.
        if (!(minX > maxX || minY > maxY)) {
            // On an empty tree, the min corner first sets a unit box. The max corner then doubles
            // that box until it covers the whole extent.
            expandTo(minX, minY).expandTo(maxX, maxY);

            for (int i = 0; i < size; i++) {
                insert(this, xOf(list.get(i)), yOf(list.get(i)), list.get(i));
            }
        }

        return this;
    }

    /**
     * All-NaN bounds make the first expandTo take its floor branch. A null list returns that empty
     * tree unchanged.
     */
    public static QuadTree fromPoints(List<List<Number>> list) {
        QuadTree empty = QuadTree.withBounds(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        return list != null ? empty.insertAll(list) : empty;
    }

    /**
     * The payload list must have at least two elements, or get throws.
     */
    private double xOf(List<Number> list){
        return list.get(0).doubleValue();
    }
    private double yOf(List<Number> list){
        return list.get(1).doubleValue();
    }

    /**
     * The third and fourth arguments are stored as minX and minY, and the fifth and sixth as maxX
     * and maxY. Root starts as null.
     */
    public static QuadTree withBounds(double originX, double originY, double width, double height, double maxX, double maxY) {
        QuadTree quadTree = new QuadTree();
        quadTree.originX = originX;
        quadTree.originY = originY;
        quadTree.minX = width;
        quadTree.minY = height;
        quadTree.maxX = maxX;
        quadTree.maxY = maxY;
        quadTree.root = null;
        return quadTree;
    }

    // Doubles the bounds toward (x, y) until the point is covered, wrapping the old root each step.
    private QuadTree expandTo(double x, double y) {
        double minX = this.minX;
        double minY = this.minY;
        double maxX = this.maxX;
        double maxY = this.maxY;

        // A NaN minX marks bounds that were never set.
        if (!Double.isNaN(minX)) {
            double side = maxX - minX;
            Object root = this.root;

            // Example: with bounds [0,1) squared and the point (3, 0.5), the loop runs twice. Side
            // grows to 2 and then to 4, ending at [0,4) squared. A coordinate equal to the max
            // counts as outside the box.
            while (minX > x || x >= maxX || minY > y || y >= maxY) {

                // A point below or to the left sets the matching bit. The old box then sits in
                // that quadrant of the new box, so the box grows toward the point.
                int i = TOOLS.b2i(y < minY) << 1 | TOOLS.b2i(x < minX);

                // This is a fresh node with NaN in every slot. The old root, or NaN if it was
                // null, goes into slot i.
                List<Object> quad = Arrays.asList(Double.NaN, Double.NaN, Double.NaN, Double.NaN);

                if (root == null) {
                    root = Double.NaN;
                }
                quad.set(i, root);

                side *= 2;

                if (i == 0) {
                    maxX = minX + side;
                    maxY = minY + side;
                } else if (i == 1) {
                    minX = maxX - side;
                    maxY = minY + side;
                } else if (i == 2) {
                    minY = maxY - side;
                    maxX = minX + side;
                } else if (i == 3) {
                    minX = maxX - side;
                    minY = maxY - side;
                }

                root = quad;
            }

            Object existingRoot = this.root;
            if (existingRoot != null && (existingRoot instanceof List) && ((List<?>) existingRoot).size() != 0) {
                this.root = root;
            }
        } else {
            // For the first point the box becomes the unit cell that holds it. For example, (2.7,
            // -0.3) gives [2,3) by [-1,0).
            minX = Math.floor(x);
            maxX = minX + 1;
            minY = Math.floor(y);
            maxY = minY + 1;
        }

        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        return this;
    }

    /**
     * Stores payload at (x, y) by descending through tree's bounds, halving the box at each step.
     * If either coordinate is NaN, the tree is returned unchanged.
     */
    public QuadTree insert(QuadTree tree, double x, double y, List<Number> payload){
        if (!Double.isNaN(x) && !Double.isNaN(y)){
            Object root = this.root;

            // Every inserted point becomes its own leaf map.
            Map<String, Object> leaf = new HashMap<String, Object>() {
                {
                    put("data", payload);
                }
            };

            double minX = tree.minX;
            double minY = tree.minY;
            double maxX = tree.maxX;
            double maxY = tree.maxY;

            // On an empty tree the new leaf becomes the root.
            if (root == null) {
                tree.root = leaf;
                return tree;
            } else {
                Object parent = null;
                int i = 0;

                // Descends through List nodes, narrowing the box to the chosen quadrant. parent
                // and i remember the last slot read so that slot can be rewritten below.
                while (root instanceof List) {
                    List<Object> quad = (List<Object>) root;

                    if (quad.size() == 0) {
                        break;
                    }

                    double centerX = (minX + maxX) / 2;
                    boolean b1 = x >= centerX;
                    if (b1) {
                        minX = centerX;
                    } else {
                        maxX = centerX;
                    }

                    double centerY = (minY + maxY) / 2;
                    boolean b2 = y >= centerY;
                    if (b2) {
                        minY = centerY;
                    } else {
                        maxY = centerY;
                    }

                    // Quadrant index: bit 1 = lower/upper half, bit 0 = left/right half
                    i = TOOLS.b2i(b2) << 1 | TOOLS.b2i(b1);
                    parent = root;
                    root = quad.get(i);

                    // A null or NaN slot is empty, so the leaf is stored there directly.
                    if (root == null || (root instanceof Number && Double.isNaN(((Number) root).doubleValue()))) {
                        quad.set(i, leaf);
                        return tree;
                    }
                }

                // At this point root is a leaf Map, either in slot i of parent or at the tree root
                // when parent is null.
                Map<String, Object> existingLeaf = (Map<String, Object>) root;
                double exX = xOf((List<Number>) existingLeaf.get("data"));
                double exY = yOf((List<Number>) existingLeaf.get("data"));

                // For a coincident point, the new leaf takes the old leaf's slot and links to the
                // old leaf through "next", forming a chain.
                if (x == exX && y == exY) {
                    leaf.put("next", root);
                    if (parent != null) {
                        ((List<Object>) parent).set(i, leaf);
                    } else {
                        tree.root = leaf;
                    }
                    return tree;
                } else {
                    int i2;

                    // Split until the new point and the existing leaf fall into different quadrants
                    do {
                        // Each pass puts a fresh empty node where the old leaf sat and then
                        // descends into that node.
                        if (parent != null) {
                            ((List<Object>) parent).set(i, MapGeometryUtils.createFilledListAlt(4, Double.NaN));
                            parent = ((List<Object>) parent).get(i);
                        } else {
                            parent = tree.root = MapGeometryUtils.createFilledListAlt(4, Double.NaN);
                        }

                        double centerX = (minX + maxX) / 2;
                        boolean b1 = x >= centerX;
                        if (b1) {
                            minX = centerX;
                        } else {
                            maxX = centerX;
                        }

                        double centerY = (minY + maxY) / 2;
                        boolean b2 = y >= centerY;
                        if (b2) {
                            minY = centerY;
                        } else {
                            maxY = centerY;
                        }

                        i = TOOLS.b2i(b2) << 1 | TOOLS.b2i(b1);
                        // Example: in the box [0,4) squared, with the old leaf at (0,0) and the
                        // new point at (3,3), the center (2,2) gives i = 3 and i2 = 0. One split
                        // is therefore enough.
                        i2 = TOOLS.b2i(exY >= centerY) << 1 | TOOLS.b2i(exX >= centerX);

                    } while (i == i2);

                    ((List<Object>) parent).set(i2, root);
                    ((List<Object>) parent).set(i, leaf);
                    return tree;
                }
            }


        }else {
            return tree;
        }
    }

    /**
     * Grows the bounds to cover the payload's point, then inserts it.
     */
    public QuadTree add(List<Number> payload) {
        double x = xOf(payload);
        double y = yOf(payload);

        return insert(expandTo(x, y), x, y, payload);
    }

    /**
     * Returns the payload of the closest leaf to (x, y) within maxDistance, or null if there is
     * none. A NaN maxDistance means no limit.
     */
    public List<Number> findNearest(double x, double y, double maxDistance) {
        double minX = this.minX;
        double minY = this.minY;
        double maxX = this.maxX;
        double maxY = this.maxY;

        // pending is used as a stack of nodes paired with the boxes they cover.
        List<QuadTreeEntry> pending = new ArrayList<>();
        if (this.root != null) {
            pending.add(QuadTreeEntry.of(this.root, minX, minY, maxX, maxY));
        }

        List<Number> result = null;

        double searchMinX;
        double searchMinY;
        double searchMaxX;
        double searchMaxY;
        double best;

        // best holds a squared distance. The search square is the only area where a closer point
        // can lie.
        if (Double.isNaN(maxDistance)) {
            searchMinX = minX;
            searchMinY = minY;
            searchMaxX = maxX;
            searchMaxY = maxY;
            best = Double.POSITIVE_INFINITY;
        } else {
            searchMinX = x - maxDistance;
            searchMinY = y - maxDistance;
            searchMaxX = x + maxDistance;
            searchMaxY = y + maxDistance;
            best = maxDistance * maxDistance;
        }

        // Each pass takes the last entry and removes it. QuadTreeEntry does not override equals,
        // so remove drops this exact instance.
        while (TOOLS.lastObject(pending) != null) {

            QuadTreeEntry entry = (QuadTreeEntry) TOOLS.lastObject(pending);
            pending.remove(TOOLS.lastObject(pending));

            Object root = entry.payload;
            // Empty slots are skipped.
            if (root == null) continue;
            if (root instanceof Number && Double.isNaN(((Number) root).doubleValue())) continue;

            double nodeMinX = entry.minX;
            double nodeMinY = entry.minY;
            double nodeMaxX = entry.maxX;
            double nodeMaxY = entry.maxY;

            // Nodes whose box lies entirely outside the current search square are pruned.
            if (nodeMinX > searchMaxX || nodeMinY > searchMaxY || nodeMaxX < searchMinX || nodeMaxY < searchMinY) continue;

            if (root instanceof List && ((List<Object>) root).size() > 0) {
                List<Object> node = (List<Object>) root;

                double midX = (nodeMinX + nodeMaxX) / 2;
                double midY = (nodeMinY + nodeMaxY) / 2;

                // Children are pushed in the order 3, 2, 1, 0, so quadrant 0 ends up on top of the
                // stack.
                pending.add(QuadTreeEntry.of(
                        (root instanceof List) ? node.get(3) : root, midX, midY, nodeMaxX, nodeMaxY));
                pending.add(QuadTreeEntry.of(
                        (root instanceof List) ? node.get(2) : root, nodeMinX, midY, midX, nodeMaxY));
                pending.add(QuadTreeEntry.of(
                        (root instanceof List) ? node.get(1) : root, midX, nodeMinY, nodeMaxX, midY));
                pending.add(QuadTreeEntry.of(
                        (root instanceof List) ? node.get(0) : root, nodeMinX, nodeMinY, midX, midY));

                // Visit the quadrant containing (x, y) first
                int i = TOOLS.b2i(y >= midY) << 1 | TOOLS.b2i(x >= midX);
                // Swaps quadrant i's entry with the top. For example, i = 2 swaps the top with the
                // entry two below it.
                if (i != 0) {
                    QuadTreeEntry t = pending.get(pending.size() - 1);
                    pending.set(pending.size() - 1, pending.get(pending.size() - 1 - i));
                    pending.set(pending.size() - 1 - i, t);
                }
            } else {
                Map<String, Object> leaf = (Map<String, Object>) root;
                // Only the leaf's own data is measured; leaves chained through "next" are not
                // visited.
                double dx = x - xOf((List<Number>) leaf.get("data"));
                double dy = y - yOf((List<Number>) leaf.get("data"));
                double d2 = dx * dx + dy * dy;

                // Example: with a limit of 5, best starts at 25. A leaf at distance 3 gives d2 =
                // 9, so best becomes 9 and the search square shrinks to plus or minus 3 around (x,
                // y).
                if (d2 < best) {
                    double d = Math.sqrt(d2);
                    best = d2;
                    searchMinX = x - d;
                    searchMinY = y - d;
                    searchMaxX = x + d;
                    searchMaxY = y + d;
                    result = (List<Number>) leaf.get("data");
                }
            }
        }

        return result;

    }
}
