/*
 * Draws roles as circles in world coordinates, mapped to the screen by screen = world * scale +
 * offset, with edges rebuilt from each node's relationships. Touch handling is a small state
 * machine. ACTION_DOWN picks pan, move-node or link mode from the hit node and the selection, and
 * a second pointer switches to zoom. ACTION_UP treats an unmoved gesture as a tap or finishes a
 * link. The view stores nothing itself: the host learns of actions through listener, must call
 * rebuildEdges after changing relationships, and reads drags through takeNodesMoved.
 */
package com.cyvivan.apk.activity.write.relationship;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import com.cyvivan.apk.R;
import com.cyvivan.apk.utils.TOOLS;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 角色关系画布：每个角色一个结点，每条关系一条带标题的连线（disArrow 为假时在目标端画箭头）。
 * 单指拖动空白处平移，双指缩放；点空白处、点关系标签、从已选结点拖到另一结点建立关系都通过
 * listener 告知宿主。readOnly 时只能平移和缩放。
 */
public class RoleRelationshipView extends View {

    /**
     * 画布上的一个角色。x/y 为画布（世界）坐标；relationships 为该角色发出的关系（不含 nodeOnly 记录）。
     */
    public static class NodeItem {
        public String uuid;
        public String title;
        public float x;
        public float y;
        /** 有保存过的位置时为真，否则 setRelationData 会为其排布位置 */
        public boolean positioned;
        /**
         * Owned by the node and changed directly by the host; edges hold the same Relationship
         * objects.
         */
        public List<Relationship> relationships = new ArrayList<>();

        public NodeItem(String uuid, String title) {
            // Null uuid or title becomes an empty string, so uuid.equals in findNode and
            // removeNode never runs on null.
            this.uuid = uuid == null ? "" : uuid;
            this.title = title == null ? "" : title;
        }

        /**
         * 读取 nodeOnly 记录里保存的位置 [x, y]。
         */
        public void setPoints(JSONArray points) {
            // An array shorter than two leaves x, y and positioned unchanged; a non-numeric entry
            // reads as 0 through optDouble.
            if (points != null && points.length() >= 2) {
                x = (float) points.optDouble(0, 0);
                y = (float) points.optDouble(1, 0);
                positioned = true;
            }
        }

        public JSONArray getPoints() {
            JSONArray array = new JSONArray();
            // put(double) rejects NaN and infinite values; that failure is swallowed and a shorter
            // array is returned, which setPoints ignores on reload.
            try {
                array.put((double) x);
                array.put((double) y);
            } catch (Exception ignored) {
            }
            return array;
        }
    }

    /**
     * 一条关系：source 发出的 relationship 指向 target。
     */
    public static class Edge {
        /**
         * References the live nodes and the Relationship inside source.relationships, so changing
         * edge.relationship changes the source's data.
         */
        public final NodeItem source;
        public final NodeItem target;
        public final Relationship relationship;

        public Edge(NodeItem source, NodeItem target, Relationship relationship) {
            this.source = source;
            this.target = target;
            this.relationship = relationship;
        }
    }

    public interface RelationshipListener {
        /** 点到空白处；worldPoint 为画布坐标 */
        void onBlankTap(RoleRelationshipView view, PointF screenPoint, PointF worldPoint);

        /** 点到关系标签 */
        void onEdgeClicked(RoleRelationshipView view, Edge edge);

        /** 从 source 拖到 target；两者已有关系时 edge 为该关系，否则为 null */
        void onLinkCreated(RoleRelationshipView view, NodeItem source, NodeItem target, @Nullable Edge edge);

        /** 长按已选结点，请求把它移出图谱；index 为结点序号 */
        void onDetachRequested(RoleRelationshipView view, NodeItem node, int index);

        /** 第一次收到手写笔事件 */
        void onStylusDetected(RoleRelationshipView view);

        /** 取消了选中的结点 */
        void onSelectionCleared(RoleRelationshipView view);

        /** 平移、缩放或内容变化之后 */
        void onViewChanged(RoleRelationshipView view);
    }

    /**
     * May be null; every call site checks it.
     */
    public RelationshipListener listener;
    /**
     * When true no node is hit on touch-down and taps are ignored, so only panning and zooming
     * work.
     */
    public boolean readOnly = false;
    public boolean gridVisible = false;

    private final List<NodeItem> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    /**
     * Dragging from this node draws a link, and a long press on it requests detach.
     */
    private NodeItem selected;

    /**
     * Example: with scale 2 and offsetX 100, world x 10 is drawn at screen x 120, and toWorld maps
     * 120 back to 10.
     */
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    /**
     * Set when fitToContent ran before the view had a size; onSizeChanged then repeats the fit.
     */
    private boolean fitPending = false;

    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Path arrowPath = new Path();

    /** 结点半径、标签字号（px，缩放前） */
    private final float nodeRadius;
    private final float textSize;
    /**
     * Movement beyond this distance turns a touch into a drag; anything less ends as a tap.
     */
    private final float touchSlop;

    // ---------- 手势状态 ----------
    private static final int MODE_NONE = 0;
    private static final int MODE_PAN = 1;
    private static final int MODE_MOVE_NODE = 2;
    private static final int MODE_LINK = 3;
    private static final int MODE_ZOOM = 4;
    /**
     * Current gesture; reset to MODE_NONE on ACTION_UP, on ACTION_CANCEL and when a long press
     * fires.
     */
    private int mode = MODE_NONE;
    /**
     * down* is where the first finger went down, for the slop test; last* is the previous event
     * point, used for pan deltas and as the end of the link preview line.
     */
    private float downX, downY, lastX, lastY;
    /**
     * True once the slop is exceeded, zoom starts or a long press fires; still false at ACTION_UP
     * means a tap.
     */
    private boolean moved;
    private NodeItem downNode;
    /**
     * Finger distance and scale when the second pointer went down; the new scale is startScale *
     * span / startSpan.
     */
    private float startSpan, startScale;
    /**
     * World point under the two fingers' midpoint at zoom start, kept under the current midpoint
     * while zooming.
     */
    private PointF zoomFocusWorld;
    /**
     * Keeps onStylusDetected to one call for the life of this view.
     */
    private boolean stylusSeen = false;
    private boolean nodesMoved = false;
    private final Runnable longPress = this::onLongPress;

    public RoleRelationshipView(Context context) {
        this(context, null);
    }

    public RoleRelationshipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nodeRadius = TOOLS.dip2px(context, 26);
        textSize = TOOLS.sp2px(context, 13);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(TOOLS.dip2px(context, 1.5f));
        gridPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // =====================================================================================
    // 数据
    // =====================================================================================

    /**
     * 换上新的结点；没有保存位置的结点排在一个圆上。selectedUuid 对应的结点被选中。
     */
    public void setRelationData(List<NodeItem> items, String selectedUuid) {
        // The items are copied into this view's own list; the NodeItem objects themselves are
        // shared with the caller.
        nodes.clear();
        if (items != null) {
            nodes.addAll(items);
        }
        placeUnpositioned();
        selected = null;
        if (!TextUtils.isEmpty(selectedUuid)) {
            selected = findNode(selectedUuid);
        }
        rebuildEdges();
        invalidate();
        notifyViewChanged();
    }

    /**
     * 由各结点的 relationships 重建连线；目标不在画布上的关系不画。
     */
    public void rebuildEdges() {
        edges.clear();
        Map<String, NodeItem> byUuid = new HashMap<>();
        for (NodeItem node : nodes) {
            byUuid.put(node.uuid, node);
        }
        for (NodeItem node : nodes) {
            for (Relationship r : node.relationships) {
                // Null entries and nodeOnly records are skipped, and self-links and relationships
                // whose target is not on the canvas are dropped; repeated relationships each get
                // an edge.
                if (r == null || r.nodeOnly) {
                    continue;
                }
                NodeItem target = byUuid.get(r.targetId);
                if (target != null && target != node) {
                    edges.add(new Edge(node, target, r));
                }
            }
        }
        invalidate();
    }

    private void placeUnpositioned() {
        int count = 0;
        for (NodeItem node : nodes) {
            if (!node.positioned) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        // Radius is at least four node radii and grows so each node gets about three radii of
        // circumference. With nodeRadius 26 px and 10 nodes: 10*26*3/(2π) ≈ 124 beats 104; with 3
        // nodes it is 37, so 104 is used.
        float radius = Math.max(nodeRadius * 4, count * nodeRadius * 3 / (float) (2 * Math.PI));
        int i = 0;
        for (NodeItem node : nodes) {
            if (!node.positioned) {
                // Starting at -π/2 puts the first node at the top, since screen y grows downward;
                // a single unplaced node goes to the origin.
                double angle = 2 * Math.PI * i / count - Math.PI / 2;
                node.x = count == 1 ? 0 : (float) (radius * Math.cos(angle));
                node.y = count == 1 ? 0 : (float) (radius * Math.sin(angle));
                node.positioned = true;
                i++;
            }
        }
    }

    /**
     * 在画布坐标处加入一个结点。
     */
    public void addNode(NodeItem node, PointF worldPoint) {
        // With no world point the node keeps its positioned flag; if unplaced, placeUnpositioned
        // arranges only the unplaced nodes.
        if (worldPoint != null) {
            node.x = worldPoint.x;
            node.y = worldPoint.y;
            node.positioned = true;
        }
        nodes.add(node);
        if (!node.positioned) {
            placeUnpositioned();
        }
        rebuildEdges();
        notifyViewChanged();
    }

    /**
     * 把结点及所有指向它的关系移出画布。
     */
    public void removeNode(NodeItem node) {
        nodes.remove(node);
        for (NodeItem other : nodes) {
            // Walked backwards so removing by index does not skip the next entry. Other nodes'
            // lists are changed in memory only; the host must save them.
            for (int i = other.relationships.size() - 1; i >= 0; i--) {
                if (node.uuid.equals(other.relationships.get(i).targetId)) {
                    other.relationships.remove(i);
                }
            }
        }
        if (selected == node) {
            selected = null;
        }
        rebuildEdges();
        notifyViewChanged();
    }

    /**
     * Linear scan by uuid; the first match wins if uuids repeat.
     */
    public NodeItem findNode(String uuid) {
        for (NodeItem node : nodes) {
            if (node.uuid.equals(uuid)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The live list, not a copy; adding or removing through it skips rebuildEdges and placement.
     */
    public List<NodeItem> getNodes() {
        return nodes;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    @Nullable
    public NodeItem getSelectedNode() {
        return selected;
    }

    /**
     * 有结点被拖动过时为真（调用后清零），宿主据此保存位置。
     */
    public boolean takeNodesMoved() {
        // Read-and-clear: a second call without a new drag returns false.
        boolean value = nodesMoved;
        nodesMoved = false;
        return value;
    }

    public String getStatusText() {
        // Zoom is shown rounded to whole percent, e.g. scale 0.756 gives 76%.
        return String.format(Locale.getDefault(), "%d 个情报 · %d 条关系 · %d%%",
                nodes.size(), edges.size(), Math.round(scale * 100));
    }

    // =====================================================================================
    // 视图变换
    // =====================================================================================

    /**
     * 缩放并平移，使全部结点落在视图内；视图尚未量好尺寸时推迟到 onSizeChanged。
     */
    public void fitToContent() {
        // Before layout the width and height are zero, so the fit is deferred.
        if (getWidth() == 0 || getHeight() == 0) {
            fitPending = true;
            return;
        }
        fitPending = false;
        if (nodes.isEmpty()) {
            scale = 1f;
            offsetX = getWidth() / 2f;
            offsetY = getHeight() / 2f;
        } else {
            // Bounds start at the first node and are expanded by two radii per side, so even one
            // node gives a box 4*nodeRadius wide and the divisions never use zero. Example: one
            // node at (0,0), radius 26, view 1080x1920: s = min(10.4, 18.5), clamped to 3, offsetX
            // = 540.
            RectF bounds = new RectF(nodes.get(0).x, nodes.get(0).y, nodes.get(0).x, nodes.get(0).y);
            for (NodeItem node : nodes) {
                bounds.union(node.x, node.y);
            }
            bounds.inset(-nodeRadius * 2, -nodeRadius * 2);
            float s = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
            scale = clampScale(s);
            offsetX = getWidth() / 2f - bounds.centerX() * scale;
            offsetY = getHeight() / 2f - bounds.centerY() * scale;
        }
        invalidate();
        notifyViewChanged();
    }

    private float clampScale(float s) {
        // Both fit and pinch zoom are limited to 0.3–3.
        return Math.max(0.3f, Math.min(3f, s));
    }

    public PointF toWorld(float sx, float sy) {
        return new PointF((sx - offsetX) / scale, (sy - offsetY) / scale);
    }

    private float screenX(float wx) {
        return wx * scale + offsetX;
    }

    private float screenY(float wy) {
        return wy * scale + offsetY;
    }

    private void notifyViewChanged() {
        if (listener != null) {
            listener.onViewChanged(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first real size (previous 0x0) also triggers a fit.
        if (fitPending || (oldw == 0 && oldh == 0)) {
            fitToContent();
        }
    }

    // =====================================================================================
    // 绘制
    // =====================================================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int textColor = getResources().getColor(R.color.TEXT);
        if (gridVisible) {
            drawGrid(canvas, textColor);
        }
        // ---- 连线 ----
        linePaint.setColor(textColor);
        linePaint.setAlpha(140);
        // Label size follows the zoom but stays within 0.7–1.5 times the base size.
        textPaint.setTextSize(textSize * Math.min(1.5f, Math.max(0.7f, scale)));
        for (Edge edge : edges) {
            float x1 = screenX(edge.source.x), y1 = screenY(edge.source.y);
            float x2 = screenX(edge.target.x), y2 = screenY(edge.target.y);
            canvas.drawLine(x1, y1, x2, y2, linePaint);
            if (!edge.relationship.disArrow) {
                drawArrow(canvas, x1, y1, x2, y2, textColor);
            }
            PointF mid = edgeLabelCenter(edge);
            textPaint.setColor(Color.rgb(229, 57, 53));
            // Subtracting half of ascent plus descent centres the text vertically on the point
            // instead of resting its baseline there.
            canvas.drawText(edge.relationship.title, mid.x, mid.y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        // ---- 结点 ----
        float r = nodeRadius * scale;
        for (NodeItem node : nodes) {
            float x = screenX(node.x), y = screenY(node.y);
            nodePaint.setStyle(Paint.Style.FILL);
            nodePaint.setColor(getResources().getColor(R.color.BG));
            canvas.drawCircle(x, y, r, nodePaint);
            nodePaint.setStyle(Paint.Style.STROKE);
            // The selected node gets a thicker red outline.
            nodePaint.setStrokeWidth(node == selected ? 5 : 2);
            nodePaint.setColor(node == selected ? Color.rgb(229, 57, 53) : textColor);
            canvas.drawCircle(x, y, r, nodePaint);
            textPaint.setColor(textColor);
            String label = TOOLS.strShowLimit(node.title, 6, "..");
            canvas.drawText(label, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        // ---- 正在拉出的关系 ----
        if (mode == MODE_LINK && downNode != null) {
            linePaint.setAlpha(255);
            canvas.drawLine(screenX(downNode.x), screenY(downNode.y), lastX, lastY, linePaint);
        }
    }

    private void drawGrid(Canvas canvas, int color) {
        gridPaint.setColor(color);
        gridPaint.setAlpha(20);
        // The grid step is 40 dp times scale; below 8 px the grid is skipped, since very dense
        // lines would be drawn.
        float step = TOOLS.dip2px(getContext(), 40) * scale;
        if (step < 8) {
            return;
        }
        // The remainder aligns the grid with the world origin, e.g. offsetX 130 and step 40 start
        // at x 10; a negative remainder just starts the first line left of the view.
        float startX = offsetX % step;
        float startY = offsetY % step;
        for (float x = startX; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = startY; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
    }

    /**
     * 箭头画在目标结点边缘处。
     */
    private void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
        // The tip is pulled back by the on-screen radius so it touches the target's edge; the two
        // wings are 10 dp long at ±π/7 from the line.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float r = nodeRadius * scale;
        float tipX = (float) (x2 - r * Math.cos(angle));
        float tipY = (float) (y2 - r * Math.sin(angle));
        float len = TOOLS.dip2px(getContext(), 10);
        arrowPath.reset();
        arrowPath.moveTo(tipX, tipY);
        arrowPath.lineTo((float) (tipX - len * Math.cos(angle - Math.PI / 7)), (float) (tipY - len * Math.sin(angle - Math.PI / 7)));
        arrowPath.lineTo((float) (tipX - len * Math.cos(angle + Math.PI / 7)), (float) (tipY - len * Math.sin(angle + Math.PI / 7)));
        arrowPath.close();
        nodePaint.setStyle(Paint.Style.FILL);
        nodePaint.setColor(color);
        canvas.drawPath(arrowPath, nodePaint);
    }

    /**
     * 标签位于连线中点；两人互有关系时各自向垂直方向偏开，避免重叠。
     */
    private PointF edgeLabelCenter(Edge edge) {
        float x1 = screenX(edge.source.x), y1 = screenY(edge.source.y);
        float x2 = screenX(edge.target.x), y2 = screenY(edge.target.y);
        PointF mid = new PointF((x1 + x2) / 2, (y1 + y2) / 2);
        // Labels shift along the normal (-dy, dx)/len by textSize. For a reverse edge dx and dy
        // change sign, so the two labels move to opposite sides: source (0,0) to target (100,0)
        // shifts by +textSize in y, the reverse by -textSize.
        if (findEdge(edge.target, edge.source) != null) {
            double len = Math.hypot(x2 - x1, y2 - y1);
            // Zero length means both nodes are at the same point; the shift is skipped to avoid
            // dividing by zero.
            if (len > 0) {
                float shift = textSize;
                mid.x += (float) (-(y2 - y1) / len * shift);
                mid.y += (float) ((x2 - x1) / len * shift);
            }
        }
        return mid;
    }

    // =====================================================================================
    // 命中测试
    // =====================================================================================

    @Nullable
    public NodeItem nodeAt(float sx, float sy) {
        float r = nodeRadius * scale;
        // Searched from the end, so the node drawn last (on top) wins the hit.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            NodeItem node = nodes.get(i);
            float dx = sx - screenX(node.x);
            float dy = sy - screenY(node.y);
            if (dx * dx + dy * dy <= r * r) {
                return node;
            }
        }
        return null;
    }

    @Nullable
    private Edge edgeAt(float sx, float sy) {
        // Hit box is 1.5×textSize high on each side and at least that wide, or half the title
        // width plus half/3; measureText uses the size textPaint had at the last draw.
        float half = textSize * 1.5f;
        for (Edge edge : edges) {
            PointF mid = edgeLabelCenter(edge);
            float w = Math.max(half, textPaint.measureText(edge.relationship.title) / 2 + half / 3);
            if (Math.abs(sx - mid.x) <= w && Math.abs(sy - mid.y) <= half) {
                return edge;
            }
        }
        return null;
    }

    /**
     * source 发出、指向 target 的关系。
     */
    @Nullable
    public Edge findEdge(NodeItem source, NodeItem target) {
        // Direction matters and nodes are compared by identity; the first matching edge is
        // returned.
        for (Edge edge : edges) {
            if (edge.source == source && edge.target == target) {
                return edge;
            }
        }
        return null;
    }

    // =====================================================================================
    // 手势
    // =====================================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only the first pointer's tool type is checked.
        if (!stylusSeen && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            stylusSeen = true;
            if (listener != null) {
                listener.onStylusDetected(this);
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from intercepting the gesture, so drags and pinches stay with
                // this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                downNode = readOnly ? null : nodeAt(x, y);
                mode = MODE_PAN;
                if (downNode != null) {
                    // 从已选结点（或用手写笔）拖出为建立关系，否则为移动结点
                    boolean stylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
                    // Down on the selected node, or any node with a stylus, starts a link; another
                    // node starts a move; blank space pans. The long press is armed only on the
                    // selected node.
                    mode = (downNode == selected || stylus) ? MODE_LINK : MODE_MOVE_NODE;
                    if (downNode == selected) {
                        postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Exactly two pointers start a zoom; moved is set so the final lift is not taken
                // as a tap, and the pending long press is cancelled.
                if (event.getPointerCount() == 2) {
                    removeCallbacks(longPress);
                    mode = MODE_ZOOM;
                    moved = true;
                    startSpan = span(event);
                    startScale = scale;
                    zoomFocusWorld = toWorld((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The slop test uses the first pointer's position; once passed, the long press is
                // cancelled.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                    removeCallbacks(longPress);
                }
                if (!moved) {
                    return true;
                }
                if (mode == MODE_PAN) {
                    offsetX += x - lastX;
                    offsetY += y - lastY;
                    notifyViewChanged();
                } else if (mode == MODE_MOVE_NODE) {
                    // The node's centre jumps to the finger's world point rather than keeping the
                    // offset where it was grabbed.
                    PointF w = toWorld(x, y);
                    downNode.x = w.x;
                    downNode.y = w.y;
                    nodesMoved = true;
                } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2 && startSpan > 0) {
                    float fx = (event.getX(0) + event.getX(1)) / 2;
                    float fy = (event.getY(0) + event.getY(1)) / 2;
                    // Example: startScale 1, startSpan 200 px, span 300 px gives scale 1.5; the
                    // offset keeps zoomFocusWorld under the current finger midpoint.
                    scale = clampScale(startScale * span(event) / startSpan);
                    offsetX = fx - zoomFocusWorld.x * scale;
                    offsetY = fy - zoomFocusWorld.y * scale;
                    notifyViewChanged();
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // A link is reported only if the finger lifts over a different node; the existing
                // edge, if any, is passed so the host can edit it.
                if (!moved) {
                    onTap(x, y);
                } else if (mode == MODE_LINK) {
                    NodeItem target = nodeAt(x, y);
                    if (target != null && target != downNode && listener != null) {
                        listener.onLinkCreated(this, downNode, target, findEdge(downNode, target));
                    }
                }
                mode = MODE_NONE;
                downNode = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                mode = MODE_NONE;
                downNode = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Priority is node (select it), then edge label, then blank space, which clears any selection
     * and still reports onBlankTap.
     */
    private void onTap(float x, float y) {
        if (readOnly) {
            return;
        }
        NodeItem node = nodeAt(x, y);
        if (node != null) {
            selected = node;
            invalidate();
            return;
        }
        Edge edge = edgeAt(x, y);
        if (edge != null) {
            if (listener != null) {
                listener.onEdgeClicked(this, edge);
            }
            return;
        }
        if (selected != null) {
            selected = null;
            invalidate();
            if (listener != null) {
                listener.onSelectionCleared(this);
            }
        }
        if (listener != null) {
            listener.onBlankTap(this, new PointF(x, y), toWorld(x, y));
        }
    }

    private void onLongPress() {
        // Fires only while still pressing the selected node in link mode without movement; setting
        // moved and MODE_NONE makes the later ACTION_UP neither a tap nor a link.
        if (mode == MODE_LINK && !moved && downNode != null && downNode == selected) {
            mode = MODE_NONE;
            moved = true;
            if (listener != null) {
                listener.onDetachRequested(this, downNode, nodes.indexOf(downNode));
            }
        }
    }

    /**
     * Distance between the first two pointers.
     */
    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
