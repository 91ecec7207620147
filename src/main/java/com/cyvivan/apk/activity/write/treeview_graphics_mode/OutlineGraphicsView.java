/*
 * Draws a role tree as a pannable, zoomable mind map. setData and setStyle trigger rebuildLayout,
 * which works in three steps: layoutNode measures every visible node into nodeMap, buildSubtree
 * turns that into a TreeLayoutCalculator tree, and placeNodes copies the computed positions back
 * and fills nodeList in pre-order. onDraw, the hit tests and drag-and-drop all read nodeMap and
 * nodeList in content coordinates, which map to the screen as content times scale plus offsetX and
 * offsetY. Touches go to a scale detector and a gesture detector: taps collapse, open, select or
 * toggle a brief, a long press starts a drag, movement pans, and lifting the finger reports a move
 * through the listener. scheduleRefresh redraws, calls onChanged and, 120 ms later, loads Glide
 * avatars for nodes near the viewport.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.model.sync.roles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hierarchy-preserving outline graph.
 */
public final class OutlineGraphicsView extends View {
    /**
     * Value of selectedId when nothing is selected; select turns a null id into this key.
     */
    public static final String NONE_KEY = "__outline_graphics_none__";
    /**
     * Stored in collapsedIds, next to node uuids, to mark the left half of the root's children as
     * hidden in the two-sided layout.
     */
    public static final String ROOT_LEFT_KEY = "__outline_graphics_root_left__";
    /**
     * Right-side counterpart of ROOT_LEFT_KEY, kept in the same collapsedIds set.
     */
    public static final String ROOT_RIGHT_KEY = "__outline_graphics_root_right__";
    /**
     * Lower bound for scale. The upper bound of 3.5 is written directly in zoomAt and
     * restoreState.
     */
    private static final float MIN_SCALE = 0.0001f;
    /**
     * Palette that branchColorOf indexes by a hash of the top-level ancestor's uuid, so a whole
     * first-level branch shares one color.
     */
    private static final int[] BRANCH_COLORS = new int[]{ -2913472, -11363638, -5607237, -2591367, -10378102, -6056382 };

    /**
     * Layout and paint data for one visible node. All of it is rebuilt on every rebuildLayout, and
     * bounds are in content coordinates, not screen pixels.
     */
    private static final class OutlineNode {
        RoleTreeManager.TreeNode node;
        RectF bounds = new RectF();
        /**
         * Point where the child-count badge is drawn and where child connectors start. It sits
         * 14dp outside the edge on the branch side, or 14dp below a root that is laid out
         * horizontally.
         */
        float anchorX;
        float anchorY;
        /**
         * Height of the title row only. bounds can be taller when a brief is shown under the
         * title.
         */
        float nodeHeight;
        float subtreeHeight;
        /**
         * Ink extent of the title text relative to the top of titleLayout, set by
         * measureTextBounds and used to center the title glyphs in the title row.
         */
        float titleTop;
        float titleBottom;
        int branchColor;
        int textColor;
        int fillColor;
        /**
         * Side taken from the layout calculator: negative means left, otherwise right. It decides
         * which edge connectors attach to.
         */
        int branchSide;
        /**
         * Filled only for the root, by countChildren. They feed its two badges and its hit tests.
         */
        int leftChildCount;
        int rightChildCount;
        /**
         * True when a fill color comes from the extras or from a parsable title color. A filled
         * node uses the contrasting text color and has no underline style.
         */
        boolean isFilled;
        boolean hasAvatar;
        StaticLayout titleLayout;
        StaticLayout briefLayout;
    }
    /**
     * Glide target for one head-image key, shared by every node with that key through avatarMap.
     * The requested size is fixed at 96 by 96.
     */
    private final class AvatarTarget extends CustomTarget<Bitmap> {
        final String headImageKey;
        Bitmap bitmap;
        AvatarTarget(String headImageKey) {
            super(96, 96);
            this.headImageKey = headImageKey;
        }
        @Override public void onResourceReady(@NonNull Bitmap resource,
                                 @Nullable Transition<? super Bitmap> transition) {
            bitmap = resource;
            // Online avatars are handed to the outline activity for every node that uses them.
            if (headImageKey.startsWith("http") && tree!=null) {
                for (RoleTreeManager.TreeNode node : tree.nodesByUuid.values()) {
                    if (headImageKey.equals(node.roles.getHead_img())) {
                        Activity_outline.savePreviewBitmap(resource,node.getUuid());
                    }
                }
            }
            // drawNode reads bitmap at draw time, so a redraw is enough to show the newly loaded
            // avatar.
            invalidate();
        }
        /**
         * Dropping the reference makes drawNode skip the avatar; drawNode also checks isRecycled.
         */
        @Override public void onLoadCleared(@Nullable Drawable placeholder) { bitmap=null; }
    }

    /**
     * Background of the unsynced badge. It is mutated once in the constructor so that its alpha
     * change does not affect other users of the same drawable resource.
     */
    private final Drawable syncFlagDrawable;

    /**
     * Callbacks to the host. onBriefRequested returns whether the brief state really changed, and
     * toggleBrief only relayouts when it returns true. onCollapseChanged gets either a node uuid
     * or a root side key.
     */
    public interface OutlineListener {
        void onChanged();
        void onSelected(String id);
        void onNodeOpen(String id);
        boolean onBriefRequested(String id, boolean show);
        void onCollapseChanged(String id, boolean collapsed);
        void onMoveNode(String id,String parentId,String siblingId,int branchSide);
    }

    /**
     * Shared scratch paint. Every draw routine sets style, color and alpha before use, because the
     * previous caller leaves them changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint briefPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect tempRect = new Rect();
    /**
     * Content-to-screen transform. updateMatrix rebuilds it and its inverse from scale and the
     * offsets before every mapping.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Path connectorPath = new Path();
    private final Path clipPath = new Path();
    private final RectF avatarRect = new RectF();
    /**
     * Visible nodes keyed by uuid. The code looks the root up under the empty id.
     */
    private final Map<String, OutlineNode> nodeMap = new HashMap<>();
    /**
     * Visible nodes in parent-before-child order. Later entries are painted on top, so nodeAt
     * scans this list backwards to find the topmost box.
     */
    private final List<OutlineNode> nodeList = new ArrayList<>();
    /**
     * Avatar targets keyed by head-image string. loadAvatars adds and clears entries as nodes
     * enter and leave the area around the viewport.
     */
    private final Map<String, AvatarTarget> avatarMap = new HashMap<>();
    /**
     * Deferred avatar load, posted and re-posted by scheduleRefresh.
     */
    private final Runnable refreshRunnable= () -> loadAvatars();
    private final float density;
    private final int touchSlop;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private RoleTreeManager tree;
    private OutlineListener listener;
    private RequestManager glideManager;
    /**
     * The same set object given to setData is changed here directly by collapse, focus and layout
     * code, so the caller sees those changes.
     */
    private Set<String> collapsedIds = new HashSet<>();
    /**
     * Per-uuid JSON objects. The keys read are branch, fill, border, underline and straight.
     */
    private JSONObject nodeExtras=new JSONObject();
    private String selectedId = NONE_KEY;
    private String rootTitle = "\u8bbe\u5b9a";

    /**
     * Title size. It is multiplied by density through dp(), like the gap below it.
     */
    private float fontSize = 15f;
    private float siblingGap = 24f;
    // Layout mode from TreeLayoutCalculator.normalizeMode: 1 spreads the root's children to both sides, 2 hangs them below the root.
    private int layoutMode = 0;
    /**
     * Current zoom. Screen position equals content position times scale plus offsetX or offsetY.
     */
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    /**
     * Pointer position at ACTION_DOWN, used to measure the distance against touchSlop.
     */
    private float downX;
    private float downY;
    /**
     * Previous pointer position, so a one-finger pan adds only the movement since the last event.
     */
    private float lastX;
    private float lastY;
    /**
     * Last pinch focus, so a moving two-finger gesture also pans the view.
     */
    private float focusX;
    private float focusY;
    /**
     * Screen margins covered by other UI. contentRect subtracts them when fitting and centering.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Set once the finger has gone past touchSlop, and reset only at the next ACTION_DOWN. It
     * stops taps and long presses after a pan.
     */
    private boolean moved;
    private boolean multiTouch;
    /**
     * True once an initial fit has happened or a saved state was restored, so later size or data
     * changes do not auto-fit again.
     */
    private boolean laidOut;
    /**
     * Whether the initial touch was on a badge. Long presses that start on a badge do not start a
     * drag.
     */
    private boolean touchNearNode;
    /**
     * Set by release. After that, scheduleRefresh and invalidateNode do nothing.
     */
    private boolean released;
    /**
     * pressedNode is the node under ACTION_DOWN, dragNode is the node being dragged after a long
     * press, and dropTarget is what it would land on now.
     */
    private OutlineNode pressedNode,dragNode,dropTarget;
    private float dragX,dragY;
    /**
     * dropSide is -1 to insert before, 1 to insert after, 0 to become a child, or 2 for the empty
     * space beside the root. dropBranchSide is the left or right side sent with the move.
     */
    private int dropSide,dropBranchSide;
    /**
     * Sibling to insert before. An empty string means there is no such sibling.
     */
    private String dropSiblingId="";
    public OutlineGraphicsView(Context context) { this(context, null); }
    public OutlineGraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density=getResources().getDisplayMetrics().density;
        // Mutated before setAlpha, so that the 87 percent alpha applies only to this copy of the
        // drawable.
        syncFlagDrawable=getResources().getDrawable(R.drawable.radius_sync_flag,context.getTheme()).mutate();
        syncFlagDrawable.setAlpha(Math.round(255*.87f));
        touchSlop=ViewConfiguration.get(context).getScaledTouchSlop(); setFocusable(true); setContentDescription("设定脑图，单指平移，双指缩放，重复点选节点切换简介，数字圆球展开折叠子节点");
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down makes the detector keep tracking the gesture, which it needs
            // to report taps and long presses.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent event) {
                // A lift that ends a pan or a pinch is not treated as a tap.
                if (multiTouch || moved) return true;
                OutlineNode node = nodeAt(event.getX(), event.getY());
                // Tapping empty space clears the selection.
                if (node == null) { select(NONE_KEY, true); return true; }
                // Checks run in priority order: a badge hit toggles collapse (or one root side),
                // then the menu area, then the brief area, then the node body.
                if (isTouchNear(node,event.getX(),event.getY())) {
                    if (isRootWithSides(node)) {
                        toggleRootSide(node,childSideAt(node,event.getX(),event.getY()));
                    } else toggleCollapse(node);
                }else if (isMenuArea(node,event.getX(),event.getY())) {
                    select(node.node.getUuid(), true);
                    if (listener != null) listener.onNodeOpen(node.node.getUuid());
                }else if (isBriefArea(node,event.getX(),event.getY())) {
                    // The first tap on a brief only selects the node. A second tap on the already
                    // selected node opens it.
                    boolean wasSelected = selectedId.equals(node.node.getUuid());
                    select(node.node.getUuid(), true);
                    if (wasSelected && listener != null) listener.onNodeOpen(node.node.getUuid());
                } else if (node.node.roles!=null&&(node.node.roles.getIs_brief_show()==1
                        ||selectedId.equals(node.node.getUuid()))) {
                    select(node.node.getUuid(), true);
                    toggleBrief(node);
                } else select(node.node.getUuid(), true);
                performClick(); return true;
            }
            @Override public void onLongPress(MotionEvent event) {
                // A drag needs a role node pressed on its body, not on its badge, and no movement
                // or second finger since the finger went down.
                if (pressedNode==null||touchNearNode||pressedNode.node.roles==null||moved||multiTouch) return;
                // Long presses on the menu glyph area never start a drag.
                if (isMenuArea(pressedNode,event.getX(),event.getY())) return;
                dragNode=pressedNode;dragX=event.getX();dragY=event.getY();
                select(pressedNode.node.getUuid(),true);performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);invalidate();
            }
        });
        // No double-tap callbacks are registered; taps are handled only through onSingleTapUp.
        gestureDetector.setOnDoubleTapListener(null);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A second finger stops any drag and records the starting focus, so the first
                // onScale pans by the focus movement since now.
                multiTouch=true;cancelDrag();focusX=detector.getFocusX();focusY=detector.getFocusY();return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The view first pans by the focus movement, then zooms around the new focus. If
                // the focus moves 10px right at a factor of 1, offsetX grows by 10.
                offsetX += detector.getFocusX() - focusX;
                offsetY += detector.getFocusY() - focusY;
                zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }
        });
    }

    public void setListener(OutlineListener listener) { this.listener = listener; }

    /**
     * Ignores calls that change nothing. When vertical insets become nonzero for the first time
     * after layout, the view refits, because the usable height shrank; other changes only redraw.
     */
    public void setInsets(int left,int top,int right,int bottom) {
        if(insetLeft==left&&insetTop==top&&insetRight==right&&insetBottom==bottom)return;
        boolean zeroVertical=insetTop==0&&insetBottom==0;
        insetLeft=left;insetTop=top;insetRight=right;insetBottom=bottom;
        // Other inset changes keep the current scale and offsets.
        if(zeroVertical&&(top!=0||bottom!=0)&&laidOut&&tree!=null)fitToContent();else scheduleRefresh();
    }

    /**
     * Rebuilds the layout immediately. The first fit happens here when the view already has a
     * size; otherwise onSizeChanged does it.
     */
    public void setData(RoleTreeManager tree, Set<String> collapsedIds,
                        JSONObject nodeExtras, String rootTitle) {
        this.tree = tree; this.collapsedIds = collapsedIds; this.nodeExtras=nodeExtras; this.rootTitle = rootTitle;
        rebuildLayout(); loadAvatars();
        if (!laidOut && getWidth() > 0) { laidOut = true; fitToContent(); }
    }

    /**
     * Returns early when nothing changed. A change relayouts without refitting, so nodes can move
     * relative to the viewport.
     */
    public void setStyle(float sizeSp, float gapDp, int mode) {
        int normalized = TreeLayoutCalculator.normalizeMode(mode);
        if (fontSize == sizeSp && siblingGap == gapDp && layoutMode == normalized) return;
        fontSize = sizeSp;
        siblingGap = gapDp;
        layoutMode = normalized;
        rebuildLayout();
    }

    /**
     * Only the rectangles of the old and new selected nodes are redrawn. Selecting the current id
     * again does nothing and sends no callback.
     */
    public void select(String id, boolean notify) {
        if (id == null) id = NONE_KEY;
        if (selectedId.equals(id)) return;
        String previous = selectedId;
        selectedId = id;
        invalidateNode(previous); invalidateNode(id);
        if (notify && listener != null) listener.onSelected(selectedId);
    }

    /**
     * An empty uuid means the root. The method expands every collapsed ancestor and relayouts only
     * if something was hidden before, then centers the node in the content area without changing
     * the zoom.
     */
    public void focusNode(String uuid) {
        RoleTreeManager.TreeNode node = TextUtils.isEmpty(uuid)
                ? tree.rootNode : tree.nodesByUuid.get(uuid);
        if (node == null) return;
        // A node missing from nodeMap is hidden, so a rebuild is needed even when no collapsed id
        // gets removed.
        boolean changed = !nodeMap.containsKey(uuid);
        RoleTreeManager.TreeNode ancestor = node.parent;
        while (ancestor != null) {
            changed |= collapsedIds.remove(ancestor.getUuid());
            ancestor = ancestor.parent;
        }
        // In the two-sided layout the method walks up to the root's direct child and uncollapses
        // the side that child belongs to.
        if (layoutMode == 1 && node.roles!=null){
            RoleTreeManager.TreeNode root = node;
            while (root.parent!=tree.rootNode) root = root.parent;
            changed |= collapsedIds.remove(rootKeyForSide(sideOf(root)));
        }
        if (changed) rebuildLayout();
        select(uuid, false);
        OutlineNode outlineNode = nodeMap.get(uuid);
        if (outlineNode == null) return;
        // Centering works as offset = center - nodeCenter * scale. With a center of 500, a node
        // center of 200 and a scale of 2, the offset is 100, and 200*2+100 lands on 500.
        RectF content = contentRect();
        offsetX = content.centerX() - outlineNode.bounds.centerX() * scale;
        offsetY = content.centerY() - outlineNode.bounds.centerY() * scale;
        scheduleRefresh();
    }

    /**
     * Saves only zoom and pan under the keys scale, x and y. Selection and collapse state are not
     * included.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putFloat("scale", scale); state.putFloat("x", offsetX); state.putFloat("y", offsetY);
        return state;
    }
    /**
     * Non-finite values are ignored. Marking the view laid out stops the first-layout auto-fit
     * from replacing the restored view.
     */
    public void restoreState(float scale,float x,float y) {
        if (!Float.isFinite(scale) || !Float.isFinite(x) || !Float.isFinite(y)) return;
        this.scale = Math.max(MIN_SCALE, Math.min(3.5f, scale));
        offsetX = x; offsetY = y; laidOut = true; scheduleRefresh();
    }
    /**
     * Zooms around the center of the content rectangle rather than the whole view.
     */
    public void zoomBy(float factor) { RectF r=contentRect(); zoomAt(factor,r.centerX(),r.centerY()); }

    /**
     * Multiplying by 1/scale brings the zoom back to exactly 1 around the content center, then
     * centers on the selected node if there is one.
     */
    public void resetZoom() {
        RectF r=contentRect(); zoomAt(1f/scale,r.centerX(),r.centerY());
        if(!NONE_KEY.equals(selectedId))focusNode(selectedId);}
    /**
     * Rounded to at least 1, because scales close to MIN_SCALE would otherwise show 0 percent.
     */
    public int zoomPercent() { return Math.max(1, Math.round(scale * 100f)); }
    /**
     * Fits every node box, plus the 14dp badge circles around the anchors, into the content area
     * with a 24dp margin on each side, never zooming in past 1. With a 1000 by 800 area at density
     * 1 and content 2000 by 400, the ratios are 952/2000 and 752/400, so scale becomes 0.476.
     */
    public void fitToContent() {
        if (nodeList.isEmpty() || getWidth()==0 || getHeight()==0) return;
        // The union starts from the first box rather than an empty RectF, so the origin is not
        // pulled into the bounds.
        RectF bounds = new RectF(nodeList.get(0).bounds);
        for (OutlineNode node : nodeList) {
            bounds.union(node.bounds);
            if (isRootWithSides(node)) {
                if (node.leftChildCount>0) bounds.union(childAnchorX(node,-1)-dp(14),node.bounds.centerY());
                if (node.rightChildCount>0) bounds.union(childAnchorX(node,1)+dp(14),node.bounds.centerY());
            } else {
                bounds.union(node.anchorX - dp(14), node.anchorY - dp(14));
                bounds.union(node.anchorX + dp(14), node.anchorY + dp(14));
            }
        }
        RectF content=contentRect();
        scale = Math.min(1f, Math.min(Math.max(dp(1), content.width() - dp(48)) / bounds.width(),
                Math.max(dp(1), content.height() - dp(48)) / bounds.height()));
        scale = Math.max(MIN_SCALE, scale);
        offsetX = content.centerX() - bounds.centerX() * scale;
        offsetY = content.centerY() - bounds.centerY() * scale;
        scheduleRefresh();
    }

    /**
     * Can run more than once. It stops the pending avatar load, clears every Glide target and
     * drops the listener.
     */
    public void release() {
        if (released) return; released=true;
        removeCallbacks(refreshRunnable);
        if (glideManager != null) for(AvatarTarget t:avatarMap.values()) glideManager.clear(t);
        avatarMap.clear(); listener=null;
    }

    /**
     * The first size with data triggers a fit. Later resizes shift the offsets by half the size
     * change, so the point at the center stays centered; a width growing by 200 adds 100 to
     * offsetX.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh) {
        super.onSizeChanged(w,h,ow,oh);
        if (!laidOut && tree != null) { laidOut=true; fitToContent(); }
        else if (ow>0 && oh>0) { offsetX += (w-ow)/2f; offsetY += (h-oh)/2f; }
        scheduleRefresh();
    }

    /**
     * Connectors are drawn before nodes so the boxes cover the line ends. Both are culled against
     * the visible area in content coordinates.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.BG));
        if (tree==null) return;
        updateMatrix();
        // The clip is mapped back to content space and widened by 60 screen dp, divided by scale,
        // so items partly outside the screen are still drawn.
        RectF visible=new RectF(canvas.getClipBounds()); inverseMatrix.mapRect(visible);
        visible.inset(-dp(60)/scale,-dp(60)/scale);
        canvas.save(); canvas.concat(matrix);
        for (OutlineNode node:nodeList) {
            // The root has no parent and so no connector.
            if (node.node.parent == null) continue;
            OutlineNode parent=nodeMap.get(node.node.parent.getUuid());
            float startX=connectorStartX(parent,node),startY=connectorStartY(parent);
            float end=nodeEdgeX(node);
            // The connector's bounding box, padded by 4dp, is the culling test for the curve.
            RectF connector=new RectF(Math.min(startX,end),Math.min(startY,node.bounds.centerY()),
                    Math.max(startX,end),Math.max(startY,node.bounds.centerY()));
            connector.inset(-dp(4),-dp(4));
            if(RectF.intersects(visible,connector))drawConnector(canvas,parent,node);
        }
        for (OutlineNode node:nodeList) if(RectF.intersects(visible,node.bounds))drawNode(canvas,node);
        // The drop indicator is drawn in content space before restore. The hint badge after it is
        // drawn in screen space, so it keeps its size at any zoom.
        drawDropIndicator(canvas); canvas.restore();
        if(dragNode!=null){
            // The hint text follows dropSide: no target, side drop left or right, becoming a
            // child, or inserting as a sibling.
            String hint=dropTarget==null?"移至节点或同级间隙":dropSide==2?(dropBranchSide<0?"松开：移至左侧":"松开：移至右侧"):dropSide==0?"松开：成为子节点":"松开：插入同级";
            paint.setStyle(Paint.Style.FILL);paint.setAlpha(255);paint.setTextSize(dp(15));
            float width=paint.measureText(hint);Paint.FontMetrics m=paint.getFontMetrics();
            float w2=(float)Math.ceil(width)+dp(24),h2=Math.max(dp(36),(float)Math.ceil(m.descent-m.ascent)+dp(16));
            // The hint sits 40dp above the finger and is kept at least 8dp inside the left and
            // right view edges.
            float left=Math.max(dp(8),Math.min(dragX-w2/2f,getWidth()-w2-dp(8)));
            RectF badge=new RectF(left,dragY-dp(40)-h2,left+w2,dragY-dp(40));
            paint.setColor(getResources().getColor(R.color.TAGBG));canvas.drawRoundRect(badge,dp(12),dp(12),paint);
            paint.setColor(getResources().getColor(R.color.TEXT));
            canvas.drawText(hint,badge.centerX()-width/2f,badge.centerY()-(m.ascent+m.descent)/2f,paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The parent is asked not to intercept, so panning is not taken over by scrolling
        // containers.
        getParent().requestDisallowInterceptTouchEvent(true);
        int action=event.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN){
            downX=lastX=event.getX();downY=lastY=event.getY();multiTouch=false;moved=false;
            // The pressed node and whether the touch hit its badge are recorded once per gesture,
            // for onLongPress.
            pressedNode=nodeAt(downX,downY);
            touchNearNode=pressedNode!=null&&isTouchNear(pressedNode,downX,downY);
        }
        // Any extra pointer marks the gesture as multi-touch and cancels a drag.
        if(event.getPointerCount()>1){multiTouch=true;cancelDrag();}
        // Both detectors see every event. The scale detector runs first, so multiTouch is already
        // set before a tap is checked.
        scaleDetector.onTouchEvent(event);gestureDetector.onTouchEvent(event);
        if(action==MotionEvent.ACTION_MOVE){
            if(Math.hypot(event.getX()-downX,event.getY()-downY)>touchSlop)moved=true;
            if(dragNode!=null){dragX=event.getX();dragY=event.getY();updateDropTarget(dragX,dragY);invalidate();}
            else if(event.getPointerCount()==1&&!multiTouch&&moved&&!scaleDetector.isInProgress()){
                offsetX+=event.getX()-lastX;offsetY+=event.getY()-lastY;scheduleRefresh();
            }
            lastX=event.getX();lastY=event.getY();
        }else if(action==MotionEvent.ACTION_UP){
            // A redraw is scheduled only when the gesture changed something, so plain taps rely on
            // their own invalidation.
            boolean changed=moved||multiTouch||dragNode!=null;
            if(dragNode!=null&&dropTarget!=null&&listener!=null)commitDrop();
            cancelDrag();pressedNode=null;if(changed)scheduleRefresh();
        }else if(action==MotionEvent.ACTION_CANCEL){cancelDrag();pressedNode=null;}
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_SCROLL) {
            // A positive vertical scroll zooms in by 12 percent around the pointer, and a negative
            // one zooms out by the same factor.
            zoomAt(event.getAxisValue(MotionEvent.AXIS_VSCROLL)>0?1.12f:1f/1.12f,event.getX(),event.getY());
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Always reports the click as handled, after the default accessibility handling.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    private void cancelDrag() {
        // Returns early when there is no drag, so the redraw happens only on a real cancel.
        if (dragNode == null && dropTarget == null) return;
        dropTarget = null; dragNode = null; invalidate();
    }

    /** Finds where the dragged node would land under the given screen point. */
    private void updateDropTarget(float screenX, float screenY) {
        // State is reset on every move, so a point over nothing leaves no target unless the
        // side-drop check below finds one.
        dropTarget = null;
        int side = 0;
        dropBranchSide = 0;
        dropSiblingId = "";
        PointF point = toContent(screenX, screenY);
        for (OutlineNode node : nodeList) {
            RectF area = new RectF(node.bounds);
            // Each box is widened by 12dp and by half the sibling gap vertically, so the gaps
            // between siblings still count as drop zones.
            area.inset(-dp(12), -dp(siblingGap / 2f));
            if (!area.contains(point.x, point.y)) continue;
            // A node cannot be dropped onto itself or its own descendants
            if (tree.isAncestor(node.node, dragNode.node)) return;
            dropTarget = node;
            // The root has no roles, so it only accepts children and side stays 0.
            if (node.node.roles != null) {
                // The top and bottom 8dp strips of a box mean insert before or after; the middle
                // means become a child.
                if (point.y < node.bounds.top + dp(8)) side = -1;
                else if (point.y > node.bounds.bottom - dp(8)) side = 1;
            }
            dropSide = side;
            // Top-level nodes in the side layouts pass their current branch side on, so sibling
            // inserts stay on that side.
            if (layoutMode != 0 && node.node.roles != null && node.node.parent == tree.rootNode) {
                dropBranchSide = node.branchSide;
            }
            return;
        }
        // Beside the root in a non-zero layout mode, unless the root is collapsed, dropping
        // becomes a side drop for the root's children.
        if (layoutMode != 0 && !collapsedIds.contains("")) {
            OutlineNode root = nodeMap.get("");
            // The point must be more than half the root's width plus 24dp away from its center
            // horizontally.
            if (root != null && !(Math.abs(point.x - root.bounds.centerX()) < root.bounds.width() / 2f + dp(24))) {
                dropBranchSide = point.x < root.bounds.centerX() ? -1 : 1;
                dropSide = 2;
                dropTarget = root;
                // Scans the root's children on the chosen side in order. The first one whose
                // center is below the point becomes the sibling to insert before; otherwise the
                // last one on that side stays the target and the sibling id stays empty.
                for (RoleTreeManager.TreeNode child : tree.rootNode.children) {
                    if (child == dragNode.node) continue;
                    OutlineNode item = nodeMap.get(child.getUuid());
                    if (item != null && item.branchSide == dropBranchSide) {
                        dropTarget = item;
                        if (point.y < item.bounds.centerY()) {
                            dropSiblingId = child.getUuid();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the drop state into a parent id, an optional sibling to insert before, and a branch
     * side for onMoveNode.
     */
    private void commitDrop() {
        RoleTreeManager.TreeNode target = dropTarget.node;
        String parentId = target.getUuid();
        if (dropSide == 2) {
            // A side drop always targets the root through the empty parent id.
            listener.onMoveNode(dragNode.node.getUuid(), "", dropSiblingId, dropBranchSide);
            return;
        }
        String siblingId = "";
        if (dropSide != 0) {
            // For an insert before or after, the parent is the target's parent. Inserting before
            // uses the target itself as the sibling.
            parentId = target.parent.getUuid();
            if (dropSide < 0) {
                siblingId = target.getUuid();
            } else {
                // Insert before the next sibling that is not the dragged node itself
                List<RoleTreeManager.TreeNode> siblings = target.parent.children;
                // Inserting after means inserting before the next sibling. The dragged node is
                // skipped so it is not used as its own anchor; with no next sibling the id stays
                // empty.
                for (int index = siblings.indexOf(target) + 1; index < siblings.size(); index++) {
                    String id = siblings.get(index).getUuid();
                    if (!id.equals(dragNode.node.getUuid())) {
                        siblingId = id;
                        break;
                    }
                }
            }
        }
        if (dropSide == 0) {
            // Dropping onto the root in a side layout picks the side from where the finger is
            // relative to the root's center. Other child drops send side 0; sibling inserts keep
            // the side found in updateDropTarget.
            if (target == tree.rootNode && layoutMode != 0) {
                dropBranchSide = toContent(dragX, dragY).x < nodeMap.get("").bounds.centerX() ? -1 : 1;
            } else {
                dropBranchSide = 0;
            }
        }
        listener.onMoveNode(dragNode.node.getUuid(), parentId, siblingId, dropBranchSide);
    }

    /**
     * layoutNode must run before buildSubtree, which reads nodeMap, and placeNodes must follow
     * layoutTree. nodeMap and nodeList are cleared first, so nothing remains visible when the tree
     * is null.
     */
    private void rebuildLayout() {
        nodeMap.clear(); nodeList.clear(); if(tree==null)return; RoleTreeManager.TreeNode root=tree.rootNode;
        // In the two-sided mode a whole-root collapse stored under the empty id is turned into
        // both side keys, which are what this mode reads.
        if(layoutMode==1&&collapsedIds.remove("")){
            collapsedIds.add(ROOT_LEFT_KEY);collapsedIds.add(ROOT_RIGHT_KEY);
        }
        layoutNode(root); TreeLayoutCalculator.LayoutNode l=buildSubtree(root);
        TreeLayoutCalculator.layoutTree(l,layoutMode,dp(siblingGap),dp(78),dp(30));placeNodes(l);invalidate();
    }

    /** Measures a node's title and brief and returns the height of its visible subtree. */
    private float layoutNode(RoleTreeManager.TreeNode node) {
        OutlineNode outlineNode=new OutlineNode();outlineNode.node=node;
        // Role nodes take their top-level branch color and the root uses the text color; an extras
        // branch entry overrides either.
        outlineNode.branchColor=node.roles==null?getResources().getColor(R.color.TEXT):branchColorOf(node);
        outlineNode.branchColor=extraOf(node.getUuid()).optInt("branch",outlineNode.branchColor);
        outlineNode.fillColor=extraOf(node.getUuid()).optInt("fill",getResources().getColor(R.color.BG));
        // A fill entry in the extras counts as filled even though optInt already supplied the
        // value.
        outlineNode.isFilled=extraOf(node.getUuid()).has("fill");
        if(node.roles!=null){
            // A title color from the role's time model overrides the extras fill. A string
            // Color.parseColor rejects is ignored and leaves the earlier fill in place.
            String color=node.roles.loadTimeModel().getOutLine_titleColor();
            try{if(!TextUtils.isEmpty(color)){outlineNode.fillColor=Color.parseColor(color);outlineNode.isFilled=true;}}catch(IllegalArgumentException ignored){}
        }
        // Filled boxes use the contrasting text color resource so the title stays readable on the
        // fill.
        outlineNode.textColor=getResources().getColor(outlineNode.isFilled?R.color.WHITEORBLACK:R.color.TEXT);
        outlineNode.hasAvatar = node.roles!=null&&!TextUtils.isEmpty(node.roles.getHead_img());
        titlePaint.setTextSize(dp(fontSize));
        String title=node.roles==null?rootTitle:node.getTitle();
        if(TextUtils.isEmpty(title))title="无标题";
        // The title width is clamped to between 72dp and 210dp; at density 1, a title measuring
        // 300px wraps at 210.
        int textW=(int)Math.max(dp(72),Math.min(dp(210),titlePaint.measureText(title)));
        // The left padding reserves 32dp for an avatar. The right padding keeps 30dp for the menu
        // glyph, plus 22dp when the staged mark is drawn.
        float avatar=outlineNode.hasAvatar?dp(32):0,leftPad=dp(8)+avatar,
                menuMark=node.roles!=null&&node.roles.getIs_staged()==1?dp(22):0,
                rightPad=dp(30)+menuMark;
        float width=leftPad+textW+rightPad;
        boolean showBrief=node.roles!=null&&node.roles.getIs_brief_show()==1;
        // A box that shows a brief is at least 260dp wide, giving the brief text room.
        if(showBrief) width=Math.max(width,dp(260));
        int textWidth=Math.max(1,(int)(width-leftPad-rightPad));
        // Titles wrap to at most four lines and end in an ellipsis after that. The root title is
        // centered and role titles are left aligned.
        outlineNode.titleLayout=StaticLayout.Builder.obtain(title,0,title.length(),titlePaint,textWidth)
                .setAlignment(node.roles==null?Layout.Alignment.ALIGN_CENTER:Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false).setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).build();
        measureTextBounds(outlineNode);
        float contentHeight=Math.max(outlineNode.titleBottom-outlineNode.titleTop,outlineNode.hasAvatar?dp(24):0);
        // The title row is at least 40dp tall, or the title ink plus 8dp above and below.
        outlineNode.nodeHeight=Math.max(dp(40),contentHeight+dp(16));
        float height=outlineNode.nodeHeight;
        if(showBrief){
            String brief=briefText(node.roles.getBrief());
            if(!TextUtils.isEmpty(brief)){
                briefPaint.setTextSize(briefFontSize());
                outlineNode.briefLayout=StaticLayout.Builder.obtain(brief,0,brief.length(),briefPaint,
                        Math.max(1,(int)(width-dp(16)))).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false).setMaxLines(5).setEllipsize(TextUtils.TruncateAt.END).build();
            }
            // With a brief shown, the box is at least three title rows tall, or the title row plus
            // the brief with 4dp and 8dp of padding.
            height=Math.max(outlineNode.nodeHeight*3,outlineNode.nodeHeight+dp(4)
                    +(outlineNode.briefLayout==null?0:outlineNode.briefLayout.getHeight())+dp(8));
        }
        outlineNode.bounds.set(0,0,width,height);
        float childrenHeight=0f;
        int count=0;
        // Only expanded nodes recurse into their visible children. Children of 40 and 60 with a
        // gap of 24 give 40+24+60+24-24=124.
        if(!collapsedIds.contains(node.getUuid())){
            for(RoleTreeManager.TreeNode child:node.children){
                if(!isVisibleChild(node,child))continue;
                childrenHeight+=layoutNode(child)+dp(siblingGap);count++;
            }
            if(count>0)childrenHeight-=dp(siblingGap);
        }
        // Only the root counts its children per side, and the count includes hidden sides so their
        // badges can show a number.
        if(node.roles==null)countChildren(outlineNode);
        outlineNode.subtreeHeight=Math.max(outlineNode.bounds.height(),childrenHeight);
        // Entries go into nodeMap after their children, so buildSubtree must wait until the whole
        // recursion has finished.
        nodeMap.put(node.getUuid(),outlineNode);return outlineNode.subtreeHeight;
    }

    /**
     * Finds the ink top and bottom over all visible title lines. When every line is empty it falls
     * back to the full layout height.
     */
    private void measureTextBounds(OutlineNode node) {
        String text=node.titleLayout.getText().toString();float top=Float.MAX_VALUE,bottom=-Float.MAX_VALUE;
        for(int line=0;line<node.titleLayout.getLineCount();line++){
            int start=node.titleLayout.getLineStart(line),end=node.titleLayout.getLineVisibleEnd(line);
            if(end<=start)continue;titlePaint.getTextBounds(text,start,end,tempRect);if(tempRect.isEmpty())continue;
            float baseline=node.titleLayout.getLineBaseline(line);
            top=Math.min(top,baseline+tempRect.top);bottom=Math.max(bottom,baseline+tempRect.bottom);
        }
        node.titleTop=top==Float.MAX_VALUE?0:top;node.titleBottom=top==Float.MAX_VALUE?node.titleLayout.getHeight():bottom;
    }

    /**
     * Brief text is the title size minus 3, clamped to 10 to 12 before density; a title size of 15
     * gives 12 and 12 gives 10.
     */
    private float briefFontSize(){return dp(Math.max(10f,Math.min(12f,fontSize-3f)));}

    /**
     * Trimmed empty briefs get a fixed placeholder. More than 100 code points are cut to 99 plus
     * an ellipsis, counted in code points so surrogate pairs are never split.
     */
    private String briefText(String brief){
        String value=RoleTreeManager.nullToEmpty(brief).trim();
        if(TextUtils.isEmpty(value))return "暂无简介…";
        int cp=value.codePointCount(0,value.length());
        if(cp<=100)return value;
        return value.substring(0,value.offsetByCodePoints(0,99))+"…";
    }

    /**
     * Uses the same collapse and side-visibility checks as layoutNode, so the two trees match node
     * for node. The root gets side 0, its children get sideOf, and deeper nodes get their stored
     * side.
     */
    private TreeLayoutCalculator.LayoutNode buildSubtree(RoleTreeManager.TreeNode node) {
        OutlineNode outlineNode=nodeMap.get(node.getUuid());
        TreeLayoutCalculator.LayoutNode result=new TreeLayoutCalculator.LayoutNode(node.getUuid(),
                outlineNode.bounds.width(),outlineNode.bounds.height(),
                node.roles==null?0:(node.parent==tree.rootNode?sideOf(node):RoleTreeManager.getOutlineGraphicsSide(node.roles)));
        if (!collapsedIds.contains(node.getUuid())) {
            for (RoleTreeManager.TreeNode child : node.children)
                if(isVisibleChild(node,child))result.children.add(buildSubtree(child));
        }
        return result;
    }

    /**
     * Copies the calculator's position and side back in pre-order, which sets the order of
     * nodeList.
     */
    private void placeNodes(TreeLayoutCalculator.LayoutNode layoutNode) {
        OutlineNode node=nodeMap.get(layoutNode.label);node.bounds.offsetTo(layoutNode.x,layoutNode.y);
        node.branchSide=layoutNode.side;
        boolean horizontal=node.node.roles==null&&layoutMode!=0;
        // The root in a side or vertical layout has its anchor centered 14dp below it; all other
        // nodes have it 14dp outside the edge on their branch side.
        node.anchorX=horizontal?node.bounds.centerX():
                (layoutNode.side<0?node.bounds.left-dp(14):node.bounds.right+dp(14));
        node.anchorY=horizontal?node.bounds.bottom+dp(14):node.bounds.centerY();
        nodeList.add(node);
        for(TreeLayoutCalculator.LayoutNode child:layoutNode.children)placeNodes(child);
    }

    private void drawNode(Canvas canvas,OutlineNode node){
        float r=dp(12);JSONObject extra=extraOf(node.node.getUuid());
        boolean selected=selectedId.equals(node.node.getUuid());
        int bg=getResources().getColor(R.color.BG),selectedColor=getResources().getColor(R.color.CELLSELECTED),textColor=node.textColor;
        // Underline style needs an unfilled role node and replaces the filled box with a single
        // bottom line.
        boolean underline=extra.optBoolean("underline")&&!node.isFilled&&node.node.roles!=null;
        paint.setStyle(Paint.Style.FILL);paint.setColor(node.fillColor);
        if(!underline)canvas.drawRoundRect(node.bounds,r,r,paint);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(selected?2.5f:1));
        // Stroke color in priority order: selection, then the node's own fill, then an extras
        // border, then the branch color.
        paint.setColor(selected?selectedColor:(node.isFilled?node.fillColor:extra.optInt("border",node.branchColor)));
        if(underline)canvas.drawLine(node.bounds.left,node.bounds.bottom,node.bounds.right,node.bounds.bottom,paint);
        else canvas.drawRoundRect(node.bounds,r,r,paint);
        // Centers the title row, not the whole box, so a brief below it does not move the title.
        float contentCenterY=node.bounds.top+node.nodeHeight/2f,x=node.bounds.left+dp(8);
        if(node.hasAvatar){
            // The avatar is drawn only after it has loaded, but the 32dp slot is kept either way
            // so the title does not jump.
            AvatarTarget target=avatarMap.get(node.node.roles.getHead_img());
            if(target!=null&&target.bitmap!=null&&!target.bitmap.isRecycled()){
                paint.setStyle(Paint.Style.FILL);avatarRect.set(x,contentCenterY-dp(12),x+dp(24),contentCenterY+dp(12));
                clipPath.reset();clipPath.addRoundRect(avatarRect,dp(6),dp(6),Path.Direction.CW);
                canvas.save();canvas.clipPath(clipPath);canvas.drawBitmap(target.bitmap,null,avatarRect,paint);canvas.restore();
            }
            x+=dp(32);
        }
        // Root title: text center
        float textX=node.node.roles==null?node.bounds.centerX()-node.titleLayout.getWidth()/2f:x;
        titlePaint.setTextSize(dp(fontSize));titlePaint.setColor(textColor);titlePaint.setAlpha(255);
        // Shifts the layout so the midpoint of the title ink sits on the title row's center line.
        canvas.save();canvas.translate(textX,contentCenterY-(node.titleTop+node.titleBottom)/2f);node.titleLayout.draw(canvas);canvas.restore();
        if(node.briefLayout!=null){
            // The brief is drawn under the title row at 54 percent opacity, in the node's text
            // color.
            briefPaint.setTextSize(briefFontSize());briefPaint.setColor(textColor);briefPaint.setAlpha(Math.round(255*.54f));
            canvas.save();canvas.translate(node.bounds.left+dp(8),node.bounds.top+node.nodeHeight+dp(4));
            node.briefLayout.draw(canvas);canvas.restore();
        }
        paint.setStyle(Paint.Style.FILL);paint.setColor(textColor);paint.setAlpha(255);paint.setTextSize(dp(13));
        if(node.node.roles!=null) {
            // Menu glyph drawn 18dp left of the right edge, inside the 30dp area isMenuArea treats
            // as the menu.
            drawCenteredText(canvas,"\u2261",node.bounds.right-dp(18),contentCenterY);
            // Staged nodes get a small extra mark that is dimmer on unfilled boxes, and the alpha
            // is restored afterwards.
            if(node.node.roles.getIs_staged()==1) {
                paint.setTextSize(dp(9));paint.setColor(textColor);
                paint.setAlpha(node.isFilled?255:Math.round(255*.38f));
                drawCenteredText(canvas,"\u62a5",node.bounds.right-dp(39),contentCenterY);
                paint.setAlpha(255);
            }
        }
        drawSyncMark(canvas, node);
        if (!node.node.children.isEmpty()) {
            // The two-sided root shows one badge per side, each with its own count and collapse
            // state.
            if(isRootWithSides(node)){
                drawBadge(canvas,node,childAnchorX(node,-1),node.bounds.centerY(),node.leftChildCount,
                        collapsedIds.contains(ROOT_LEFT_KEY),bg);
                drawBadge(canvas,node,childAnchorX(node,1),node.bounds.centerY(),node.rightChildCount,
                        collapsedIds.contains(ROOT_RIGHT_KEY),bg);
            } else drawBadge(canvas,node,node.anchorX,node.anchorY,node.node.children.size(),
                    collapsedIds.contains(node.node.getUuid()),bg);
        }
    }

    /**
     * A connector ends at the child's edge that faces its parent.
     */
    private float nodeEdgeX(OutlineNode node){return node.branchSide<0?node.bounds.right:node.bounds.left;}
    private float connectorStartX(OutlineNode parent,OutlineNode child){
        // In the vertical mode the root's connectors start at its lower anchor; in the two-sided
        // mode they start 14dp outside the side of the child. All others start at the parent's
        // anchor.
        boolean horizontal=parent.node.roles==null&&layoutMode!=0;
        return horizontal?(layoutMode==2?parent.anchorX:
                (child.branchSide<0?parent.bounds.left-dp(14):parent.bounds.right+dp(14))):parent.anchorX;
    }
    private float connectorStartY(OutlineNode parent){
        // The vertical-mode root starts lines at its bottom edge, the two-sided root at its
        // middle, and other nodes at their anchor.
        return parent.node.roles==null&&layoutMode==2?parent.bounds.bottom:
                (parent.node.roles==null&&layoutMode==1?parent.bounds.centerY():parent.anchorY);
    }

    /**
     * Uses a straight line when the child's extras ask for one. Vertical-mode root links drop down
     * first and then turn, and all other links are S-curves with both control points at the
     * horizontal midpoint.
     */
    private void drawConnector(Canvas canvas,OutlineNode parent,OutlineNode child){
        float x1=connectorStartX(parent,child),y1=connectorStartY(parent);
        float x2=nodeEdgeX(child),y2=child.bounds.centerY();
        connectorPath.reset();connectorPath.moveTo(x1,y1);
        if(extraOf(child.node.getUuid()).optBoolean("straight"))connectorPath.lineTo(x2,y2);
        else if(parent.node.roles==null&&layoutMode==2)
            connectorPath.cubicTo(x1,y1+(y2-y1)*.7f,x1,y2,x2,y2);
        else{
            float mid=(x1+x2)/2f; connectorPath.cubicTo(mid,y1,mid,y2,x2,y2);
        }
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));
        paint.setColor(extraOf(child.node.getUuid()).optInt("branch",child.branchColor));canvas.drawPath(connectorPath,paint);
    }

    private float childAnchorX(OutlineNode node,int side){
        // Same 14dp offset that placeNodes uses for anchors, here for either side of the root.
        return side<0?node.bounds.left-dp(14):node.bounds.right+dp(14);
    }

    /**
     * Draws the child-count badge; a collapsed badge is filled with the branch color.
     */
    private void drawBadge(Canvas canvas,OutlineNode node,float centerX,float centerY,int childCount,boolean collapsed,int bg){
        // Sides with no children get no badge.
        if(childCount==0)return;float radius=badgeRadius(childCount);
        paint.setAlpha(255);paint.setStyle(Paint.Style.FILL);paint.setColor(collapsed?node.branchColor:bg);
        canvas.drawCircle(centerX,centerY,radius,paint);paint.setStyle(Paint.Style.STROKE);
        // Dividing by scale clamped to 0.6..1 keeps badges readable when zoomed out. At a scale of
        // 0.5 strokes and text grow by 1/0.6; above 1 nothing changes.
        float inverse=1f/Math.min(1f,Math.max(.6f,scale));paint.setStrokeWidth(dp(1.3f)*inverse);paint.setColor(node.branchColor);
        canvas.drawCircle(centerX,centerY,radius,paint);paint.setStyle(Paint.Style.FILL);paint.setTextSize(dp(8)*inverse);
        paint.setColor(collapsed?Color.WHITE:getResources().getColor(R.color.TEXT));
        String count=String.valueOf(childCount);Paint.FontMetrics metrics=paint.getFontMetrics();
        canvas.drawText(count,centerX-paint.measureText(count)/2f,centerY-(metrics.ascent+metrics.descent)/2f,paint);
    }

    private void drawDropIndicator(Canvas canvas){
        // Stroke width is divided by scale so the indicator stays about 3dp on screen.
        if(dropTarget==null)return;paint.setColor(0xff3989dc);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(3)/scale);
        if(dropSide==2){
            if(dropTarget.node==tree.rootNode){
                float x=dropBranchSide<0?dropTarget.bounds.left-dp(78):dropTarget.bounds.right+dp(78);
                canvas.drawLine(x-dp(30),dropTarget.bounds.centerY(),x+dp(30),dropTarget.bounds.centerY(),paint);
            }else{
                // In a side drop the line goes above the target when it is the insert-before
                // sibling, otherwise below the last node on that side.
                float y=dropSiblingId.equals(dropTarget.node.getUuid())?dropTarget.bounds.top-dp(7):dropTarget.bounds.bottom+dp(7);
                canvas.drawLine(dropTarget.bounds.left,y,dropTarget.bounds.right,y,paint);
            }
        }else if(dropSide==0)canvas.drawRoundRect(dropTarget.bounds,dp(12),dp(12),paint);
        else{
            float y=dropSide<0?dropTarget.bounds.top-dp(7):dropTarget.bounds.bottom+dp(7);
            canvas.drawLine(Math.min(dropTarget.bounds.left,dropTarget.anchorX-dp(20)),y,
                    Math.max(dropTarget.bounds.right,dropTarget.anchorX+dp(20)),y,paint);
        }
    }

    /**
     * Uses three passes: the nearest badge whose circle contains the point, then the topmost box
     * containing it, then the nearest badge within the larger touch radius of isTouchNear.
     */
    private OutlineNode nodeAt(float screenX, float screenY) {
        PointF point = toContent(screenX, screenY);
        OutlineNode best=null;double bestDistance=Double.MAX_VALUE;
        for(OutlineNode node:nodeList){
            // Leaves have no badge, so the first pass skips them.
            if(node.node.children.isEmpty())continue;
            double distance=distanceToNode(node,point);
            if(distance<=hitRadius(node)&&distance<bestDistance){best=node;bestDistance=distance;}
        }
        if(best!=null)return best;
        for (int i = nodeList.size() - 1; i >= 0; i--)
            if (nodeList.get(i).bounds.contains(point.x, point.y)) return nodeList.get(i);
        for(OutlineNode node:nodeList){
            if(!isTouchNear(node,screenX,screenY))continue;double distance=distanceToNode(node,point);
            if(distance<bestDistance){best=node;bestDistance=distance;}
        } return best;
    }

    private boolean isTouchNear(OutlineNode node,float screenX,float screenY){
        // Only nodes with children have badges to hit.
        if(node.node.children.isEmpty())return false;
        if(isRootWithSides(node))return childSideAt(node,screenX,screenY)!=0;
        PointF p=toContent(screenX,screenY);double d=distanceToNode(node,p);
        // A touch inside the box but outside the badge circle belongs to the body, even when it is
        // close to the badge.
        if(node.bounds.contains(p.x,p.y)&&d>hitRadius(node))return false;
        // Outside the box the reach is at least 22 screen dp, converted to content units by
        // dividing by scale.
        return d<=Math.max(hitRadius(node),dp(22)/scale);
    }

    private boolean isBriefArea(OutlineNode node,float screenX,float screenY){
        if(node.node.roles==null||node.node.roles.getIs_brief_show()!=1)return false;
        PointF p=toContent(screenX,screenY);
        // Only the part of the box below the title row counts as the brief area.
        return node.bounds.contains(p.x,p.y)&&p.y>node.bounds.top+node.nodeHeight;
    }

    private boolean isMenuArea(OutlineNode node,float screenX,float screenY){
        if(node.node.roles==null)return false;PointF p=toContent(screenX,screenY);
        // The menu area is the right 30dp of the title row.
        return node.bounds.contains(p.x,p.y)&&p.x>=node.bounds.right-dp(30)&&p.y<=node.bounds.top+node.nodeHeight;
    }

    /**
     * Chooses the side from the point's position relative to the root's center, then applies the
     * same badge reach rules as isTouchNear; 0 means no badge was hit.
     */
    private int childSideAt(OutlineNode node,float screenX,float screenY){
        PointF p=toContent(screenX,screenY);
        int side=p.x<node.bounds.centerX()?-1:1,count=side<0?node.leftChildCount:node.rightChildCount;
        if(count==0)return 0;double distance=Math.hypot(p.x-childAnchorX(node,side),p.y-node.bounds.centerY());
        if(node.bounds.contains(p.x,p.y)&&distance>badgeRadius(count))return 0;
        return distance<=Math.max(badgeRadius(count),dp(22)/scale)?side:0;
    }

    private double distanceToNode(OutlineNode node,PointF point){
        // For the two-sided root this is the distance to the nearest existing side badge, or
        // Double.MAX_VALUE when neither side has children.
        if(!isRootWithSides(node))return Math.hypot(point.x-node.anchorX,point.y-node.anchorY);
        double left=node.leftChildCount>0?Math.hypot(point.x-childAnchorX(node,-1),point.y-node.bounds.centerY()):Double.MAX_VALUE;
        return node.rightChildCount>0?Math.min(left,Math.hypot(point.x-childAnchorX(node,1),point.y-node.bounds.centerY())):left;
    }

    private float hitRadius(OutlineNode node){
        // The two-sided root uses the larger of its two side counts, so both of its badges get the
        // same hit radius.
        int count=isRootWithSides(node)?Math.max(node.leftChildCount,node.rightChildCount):node.node.children.size();
        return badgeRadius(count);
    }

    /** Collapses or expands one side of the root in the two-sided layout. */
    private void toggleRootSide(OutlineNode root,int side){
        // Collapsing a side moves the selection to the root when the selected node lies under that
        // side.
        if(side==0)return;String key=rootKeyForSide(side);boolean collapse=!collapsedIds.contains(key);
        // The root's screen position is saved before relayout and restored afterwards, so the root
        // stays under the finger while the layout changes.
        PointF anchor=toCanvas(root.bounds.centerX(),root.bounds.centerY());
        if(collapse){
            collapsedIds.add(key);RoleTreeManager.TreeNode selected=tree.nodesByUuid.get(selectedId);
            if(selected!=null){
                RoleTreeManager.TreeNode child=selected;
                while(child.parent!=tree.rootNode)child=child.parent;
                if(sideOf(child)==side)select("",true);
            }
        }else collapsedIds.remove(key);
        if(listener!=null)listener.onCollapseChanged(key,collapse);
        rebuildLayout();OutlineNode current=nodeMap.get("");
        offsetX=anchor.x-current.bounds.centerX()*scale;offsetY=anchor.y-current.bounds.centerY()*scale;
        scheduleRefresh();
    }

    /**
     * Any side that is not negative, zero included, maps to the right key.
     */
    public static String rootKeyForSide(int side){return side<0?ROOT_LEFT_KEY:ROOT_RIGHT_KEY;}

    private void toggleCollapse(OutlineNode node) {
        // Leaves cannot collapse.
        if (node.node.children.isEmpty()) return;
        boolean collapse = !collapsedIds.contains(node.node.getUuid());
        PointF anchor=toCanvas(node.bounds.centerX(),node.bounds.centerY());
        // Collapsing a node that contains the selection moves the selection to that node, since
        // the selected node is about to be hidden.
        if (collapse){collapsedIds.add(node.node.getUuid());RoleTreeManager.TreeNode selected=tree.nodesByUuid.get(selectedId);if(selected!=null&&tree.isAncestor(selected,node.node))select(node.node.getUuid(),true);}
            else collapsedIds.remove(node.node.getUuid()); if(listener!=null)listener.onCollapseChanged(node.node.getUuid(),collapse);
            // The offsets are reset so the toggled node's center stays at the same screen point.
            rebuildLayout();OutlineNode current=nodeMap.get(node.node.getUuid());offsetX=anchor.x-current.bounds.centerX()*scale;
            offsetY=anchor.y-current.bounds.centerY()*scale; scheduleRefresh();
    }

    private void toggleBrief(OutlineNode node){
        // The left end of the title row is saved as the anchor, so the title stays put when the
        // box grows or shrinks.
        String id=node.node.getUuid();RectF bounds=node.bounds;PointF anchor=toCanvas(bounds.left,bounds.top+node.nodeHeight/2f);
        boolean show=node.node.roles.getIs_brief_show()!=1;
        // The listener owns the brief flag; without a listener, or when it returns false, nothing
        // is rebuilt.
        if(listener==null||!listener.onBriefRequested(id,show))return;
        rebuildLayout();OutlineNode current=nodeMap.get(id);offsetX=anchor.x-current.bounds.left*scale;
        offsetY=anchor.y-(current.bounds.top+current.nodeHeight/2f)*scale;scheduleRefresh();
    }

    /**
     * Works on the fields directly, while toContent refreshes the matrix first and inverts it.
     */
    private PointF toCanvas(float x,float y){return new PointF(x*scale+offsetX,y*scale+offsetY);}
    private PointF toContent(float x,float y){
        updateMatrix();float[] point={x,y};inverseMatrix.mapPoints(point);return new PointF(point[0],point[1]);
    }
    private boolean isVisibleChild(RoleTreeManager.TreeNode parent,RoleTreeManager.TreeNode child){
        // Only the root's children in the two-sided mode are filtered, by their side's collapse
        // key.
        return parent!=tree.rootNode||layoutMode!=1||
                !collapsedIds.contains(rootKeyForSide(sideOf(child)));
    }
    private boolean isRootWithSides(OutlineNode node){return node.node.roles==null&&layoutMode==1;}
    private int sideOf(RoleTreeManager.TreeNode node){
        int side=RoleTreeManager.getOutlineGraphicsSide(node.roles);
        // Without a stored side, top-level nodes alternate by index: index 0 goes left, 1 right, 2
        // left.
        return side==0?(tree.rootNode.children.indexOf(node)%2==0?-1:1):side;
    }
    /**
     * Counts every child of the root, including those on hidden sides.
     */
    private void countChildren(OutlineNode node){
        node.rightChildCount=node.leftChildCount=0;
        for(RoleTreeManager.TreeNode child:node.node.children){
            if(sideOf(child)<0)node.leftChildCount++;else node.rightChildCount++;
        }
    }

    /**
     * The radius is at least 8dp and grows 2.5dp per digit, so 999 gives 10.5dp; it is then
     * enlarged when zoomed out, like the badge text.
     */
    private float badgeRadius(int childCount){return dp(Math.max(8f,String.valueOf(childCount).length()*2.5f+3f))/Math.min(1f,Math.max(.6f,scale));}

    private void drawCenteredText(Canvas canvas,String text,float x,float y){
        // Centers the glyph ink vertically on y. The horizontal position follows the paint's
        // alignment.
        paint.getTextBounds(text,0,text.length(),tempRect);canvas.drawText(text,x,y-(tempRect.top+tempRect.bottom)/2f,paint);
    }

    private void drawSyncMark(Canvas canvas, OutlineNode node) {
        // Only roles marked dirty get the unsynced badge.
        roles r = node.node.roles; if (r == null || r.getIs_dirty() != 1) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(8f*getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics metrics=paint.getFontMetrics();
        int width=(int)Math.ceil(paint.measureText("未同步")+dp(4)), height=(int)Math.ceil(metrics.bottom-metrics.top+dp(2));
        // The badge straddles the box's top edge, 3dp in from the right. Its text size uses
        // scaledDensity, so it follows the system font scale.
        canvas.save(); canvas.translate(node.bounds.right-width-dp(3), node.bounds.top-height/2f);
        syncFlagDrawable.setBounds(0,0,width,height); syncFlagDrawable.draw(canvas);
        paint.setColor(getResources().getColor(android.R.color.background_light));
        paint.setAlpha(Math.round(255*.87f));
        canvas.drawText("未同步",dp(2),height/2f-(metrics.top + metrics.bottom)/2f,paint);canvas.restore();paint.setAlpha(255);
    }

    private int branchColorOf(RoleTreeManager.TreeNode node) {
        // Walks up to the ancestor whose parent is the root. The sign bit is masked so the modulo
        // index is never negative.
        RoleTreeManager.TreeNode cursor = node; while (cursor.parent != null && cursor.parent.roles != null) cursor = cursor.parent;
        return BRANCH_COLORS[(cursor.getUuid().hashCode() & Integer.MAX_VALUE) % BRANCH_COLORS.length];
    }

    /**
     * Width and height are kept at least 1dp, even when the insets cover the whole view.
     */
    private RectF contentRect(){return new RectF(insetLeft,insetTop,Math.max(insetLeft+dp(1),getWidth()-insetRight),Math.max(insetTop+dp(1),getHeight()-insetBottom));}
    private void updateMatrix(){matrix.setScale(scale,scale);matrix.postTranslate(offsetX,offsetY);matrix.invert(inverseMatrix);}
    private float dp(float value){return value*density;}
    /**
     * Missing entries give a fresh empty object, so writes to it are not stored in nodeExtras.
     */
    private JSONObject extraOf(String id){JSONObject item=nodeExtras.optJSONObject(id);return item==null?new JSONObject():item;}

    /**
     * Keeps the content point under (x, y) fixed. At scale 1 and offset 0, zooming by 2 at x=100
     * gives offsetX = 100 - 100*2 = -100, and 100*2 - 100 is 100 again.
     */
    private void zoomAt(float factor, float x, float y) {
        if (!Float.isFinite(factor) || factor <= 0) return;
        float nextScale = Math.max(MIN_SCALE, Math.min(3.5f, scale * factor));
        // The ratio uses the clamped nextScale, so at the zoom limits the offsets do not drift.
        offsetX = x - (x - offsetX) * nextScale / scale;
        offsetY = y - (y - offsetY) * nextScale / scale;
        scale = nextScale; scheduleRefresh();
    }

    private void invalidateNode(String id) {
        // Redraws only the node's screen rectangle plus 8dp, which leaves room for the thicker
        // selected stroke.
        OutlineNode node=nodeMap.get(id); if (node == null || released) return;
        updateMatrix();RectF screen=new RectF(node.bounds);matrix.mapRect(screen);
        screen.inset(-dp(8),-dp(8));invalidate((int)Math.floor(screen.left),(int)Math.floor(screen.top),
                (int)Math.ceil(screen.right),(int)Math.ceil(screen.bottom));
    }

    private void scheduleRefresh() {
        // Avatar loading is debounced: each call pushes the pending load 120 ms later, so
        // continuous panning loads once it settles.
        if (released) return; invalidate(); removeCallbacks(refreshRunnable);
        postDelayed(refreshRunnable, 120); if (listener != null) listener.onChanged();
    }

    private void loadAvatars() {
        // Needs a measured view and a tree. The Glide manager is created on first use.
        if (released||tree == null || getWidth() == 0 || getHeight() == 0) return;
        if (glideManager == null) glideManager = Glide.with(getContext());updateMatrix();
        RectF visibleContent=new RectF(0,0,getWidth(),getHeight());inverseMatrix.mapRect(visibleContent);
        visibleContent.inset(-dp(100)/scale,-dp(100)/scale);
        Set<String> keys = new HashSet<>();
        for (OutlineNode node : nodeList) {
            // Skipped when a 24dp avatar would be under 8dp on screen (scale below one third), or
            // when the node is more than 100 screen dp outside the viewport.
            if (node.node.roles == null || dp(24)*scale<dp(8)||!RectF.intersects(visibleContent,node.bounds)) continue;
            String key = RoleTreeManager.nullToEmpty(node.node.roles.getHead_img());
            if (!TextUtils.isEmpty(key)) keys.add(key);
        }
        for (String key : new HashSet<>(avatarMap.keySet()))
            if (!keys.contains(key)) glideManager.clear(avatarMap.remove(key));
        for (String key : keys) {
            if (avatarMap.containsKey(key)) continue;
            AvatarTarget target = new AvatarTarget(key);avatarMap.put(key,target);
            // Keys starting with http load from the network; other keys are file names in the
            // app's node_icon asset folder.
            glideManager.asBitmap().load(key.startsWith("http") ? key :
                            "file:///android_asset/node_icon/" + key).override(96,96)
                    .into(target);
        }
    }

}
