/*
 * Computes top-left positions for a tree diagram from given node sizes. layoutTree first measures
 * each subtree's vertical span bottom-up, then places nodes top-down: each node is centered
 * vertically in its band and its children stack downward, one level spacing to its right or left.
 * Mode 0 grows the whole tree rightward from the margin, while the other modes center the root
 * horizontally on x 0 and split its children between left and right.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;

import java.util.ArrayList;
import java.util.List;

public final class TreeLayoutCalculator {

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE_SIDE = 1;
    public static final int MODE_BOTH_SIDES = 2;

    /**
     * Mode 2 puts the root's top at y 0 and starts both sides' children below it; mode 1 centers
     * the root and each side's column on y 0. Unknown modes act as mode 0.
     */
    public static void layoutTree(LayoutNode root, int mode, float siblingSpacing, float levelSpacing, float marginPx) {
        computeSubtreeSpan(root, siblingSpacing);
        int safeMode = normalizeMode(mode);
        if (safeMode == MODE_NONE) {
            assignPositions(root, marginPx, marginPx, 1, siblingSpacing, levelSpacing);
            return;
        }

        root.x = -root.width / 2f;
        root.y = safeMode == MODE_BOTH_SIDES ? 0f : -root.height / 2f;

        int[] sides = new int[]{-1, 1};
        for (int side : sides) {
            float sideSpan = 0f;
            for (int i = 0; i < root.children.size(); i++) {
                LayoutNode child = root.children.get(i);
                if (resolveSide(child, i) == side) {
                    sideSpan += child.subtreeSpan + siblingSpacing;
                }
            }
            // Drops the trailing spacing; a side with no children spans 0.
            sideSpan = Math.max(0f, sideSpan - siblingSpacing);

            float y = safeMode == MODE_BOTH_SIDES ? root.y + root.height + levelSpacing : -sideSpan / 2f;
            for (int i = 0; i < root.children.size(); i++) {
                LayoutNode child = root.children.get(i);
                if (resolveSide(child, i) != side) {
                    continue;
                }
                // Left-side children end levelSpacing before the root's left edge: root x -50,
                // spacing 40 and width 80 give x -170.
                float x = side < 0
                        ? root.x - levelSpacing - child.width
                        : root.x + root.width + levelSpacing;
                assignPositions(child, x, y, side, siblingSpacing, levelSpacing);
                y += child.subtreeSpan + siblingSpacing;
            }
        }
    }

    public static int normalizeMode(int mode) {
        return mode == MODE_ONE_SIDE || mode == MODE_BOTH_SIDES ? mode : MODE_NONE;
    }

    /**
     * A node's span is the larger of its height and its children's spans plus the gaps between
     * them: spans 30 and 50 with spacing 10 give 90.
     */
    private static float computeSubtreeSpan(LayoutNode node, float siblingSpacing) {
        float span = 0f;
        for (LayoutNode child : node.children) {
            span += computeSubtreeSpan(child, siblingSpacing) + siblingSpacing;
        }
        node.subtreeSpan = Math.max(node.height, Math.max(0f, span - siblingSpacing));
        return node.subtreeSpan;
    }

    private static void assignPositions(LayoutNode node, float x, float y, int side, float siblingSpacing, float levelSpacing) {
        node.side = side;
        node.x = x;
        node.y = y + (node.subtreeSpan - node.height) / 2f;

        float childY = y;
        for (LayoutNode child : node.children) {
            float childX = side < 0
                    ? x - levelSpacing - child.width
                    : x + node.width + levelSpacing;
            assignPositions(child, childX, childY, side, siblingSpacing, levelSpacing);
            childY += child.subtreeSpan + siblingSpacing;
        }
    }

    /**
     * A child's own side wins when it is -1 or 1; otherwise even indexes go left and odd ones
     * right.
     */
    private static int resolveSide(LayoutNode node, int index) {
        if (node.side == -1 || node.side == 1) {
            return node.side;
        }
        return index % 2 == 0 ? -1 : 1;
    }

    /**
     * width, height and side are inputs; x, y, side and subtreeSpan are written by layoutTree.
     */
    public static final class LayoutNode {
        public final String label;
        public final float width;
        public final float height;
        public final List<LayoutNode> children = new ArrayList<>();
        public float x;
        public float y;
        public int side;
        public float subtreeSpan;

        public LayoutNode(String label, float width, float height, int side) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.side = side;
        }
    }
}
