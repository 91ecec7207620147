package com.cyvivan.apk.activity.write.time_line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLNodeInterface;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.TOOLS;
import com.kw.rxbus.RxBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import event.MessageEvent;

/**
 * The time line of one book. Time runs left to right along a horizontal axis in the middle of the
 * view; nodes of area 1 stand above it and nodes of area -1 below it, stacked in rows so that they
 * do not overlap. Drawing happens only in drawFrame, which the activity calls in a loop on its own
 * thread; everything else runs on the UI thread.
 * <p>
 * Touch: drag pans, pinch zooms, a tap on a node selects it and shows the node tool bar, a long
 * press on a node opens its menu, a tap on empty space marks that time and side for a new node and
 * shows the create tool bar. The tool bar holds five buttons of toolButtonSize at the bottom
 * centre; its first slot is where the activity anchors the node edit menu (command 7).
 */
public class SLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Commands sent to the activity: 7 opens the node menu, 11 the node's relations, 12 the list
     * of all nodes. position carries the selected node's UUID, or "" when there is none.
     */
    public interface CommandListener {
        void onCommand(int type, String position);
    }

    /**
     * A new node was asked for: modelType 3 setting, 4 article, 5 volume, 6 inspiration, placed
     * with the time and area of slTimeModel.
     */
    public interface TimeModelListener {
        void onTimeModel(int modelType, SLTimeModel slTimeModel);
    }

    private static final int CMD_NODE_MENU = 7;
    private static final int CMD_RELATION = 11;
    private static final int CMD_NODE_LIST = 12;

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long YEAR = 365 * DAY;
    // Tick spacings, smallest first; the first that leaves room for a label is used.
    private static final long[] TICK_STEPS = {
            MINUTE, 5 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR,
            DAY, 2 * DAY, 7 * DAY, 15 * DAY, 30 * DAY, 91 * DAY, 182 * DAY, YEAR, 2 * YEAR, 5 * YEAR,
            10 * YEAR, 20 * YEAR, 50 * YEAR, 100 * YEAR, 200 * YEAR, 500 * YEAR, 1000 * YEAR,
            2000 * YEAR, 5000 * YEAR, 10000 * YEAR};
    // At zoom 1 a day takes 60dp. One screen then holds about a week.
    private static final float DP_PER_DAY = 60f;
    private static final float MIN_ZOOM = 0.000001f;
    private static final float MAX_ZOOM = 1000f;

    private static final String[] NODE_TOOLS = {"菜单", "关系", "列表", "定位", "取消"};
    private static final String[] CREATE_TOOLS = {"设定", "文章", "分卷", "灵感", "取消"};

    /**
     * The nodes on the line, in the order they were added. Written on the UI thread and read by
     * the drawing thread, hence the copy-on-write list.
     */
    public final List<TimeLineNode> nodes = new CopyOnWriteArrayList<>();
    /**
     * The zoom the view eases toward; 1 means DP_PER_DAY dp per day.
     */
    public volatile float targetZoom = 1f;
    /**
     * Side of one tool bar button in px.
     */
    public float toolButtonSize;

    private volatile float zoom = 1f;
    private volatile double centerTime;         // 屏幕中央对应的时间(ms)
    private volatile double targetCenterTime;
    private volatile float offsetY = 0;         // 时间轴相对屏幕中线的偏移
    private volatile float targetOffsetY = 0;

    private String bookUuid = "";
    private int nodeSize;                       // 节点直径(px)
    private boolean hideRealTime = false;
    private boolean hasSavedView = false;
    private boolean mouseNoticed = false;

    private volatile String selectedUuid;
    private volatile SLTimeModel pendingTimeModel;  // 新建节点的位置标记
    private volatile int linkMode = 0;              // -1 选前置事件, 1 选后续事件

    private CommandListener commandListener;
    private TimeModelListener timeModelListener;

    private final Object surfaceLock = new Object();
    private boolean surfaceReady = false;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private Paint axisPaint;
    private Paint nodePaint;
    private Paint strokePaint;
    private Paint textPaint;
    private Paint smallTextPaint;
    private Paint linkPaint;
    private Paint markPaint;
    private int colorText;
    private int colorBg;
    private int colorTag;
    private int colorSelected;

    public SLSurfaceView(Context context) {
        super(context);
        initialize();
    }

    public SLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        toolButtonSize = TOOLS.dip2px(getContext(), 48);
        nodeSize = TOOLS.dip2px(getContext(), 15);
        centerTime = System.currentTimeMillis();
        targetCenterTime = centerTime;

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStrokeWidth(TOOLS.dip2px(getContext(), 1.5f));
        nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nodePaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TOOLS.sp2px(getContext(), 13));
        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(TOOLS.sp2px(getContext(), 10));
        linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linkPaint.setStyle(Paint.Style.STROKE);
        linkPaint.setStrokeWidth(TOOLS.dip2px(getContext(), 1.2f));
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(TOOLS.dip2px(getContext(), 1.5f));
        markPaint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        loadColors();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panBy(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                TimeLineNode node = hitTest(e.getX(), e.getY());
                if (node != null && linkMode == 0) {
                    selectNodeByUuid(node.getModel().getUuid());
                    sendCommand(CMD_NODE_MENU, node.getModel().getUuid());
                }
            }
        });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(detector.getFocusX(), zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    private void loadColors() {
        colorText = getResources().getColor(R.color.TEXT);
        colorBg = getResources().getColor(R.color.BG);
        colorTag = getResources().getColor(R.color.TAGBG);
        colorSelected = getResources().getColor(R.color.CELLSELECTED);
    }

    //region 对外接口

    /**
     * Binds the view to a book and restores the time and zoom it was left at.
     */
    public void init(String bookUuid) {
        this.bookUuid = bookUuid == null ? "" : bookUuid;
        DataSyncManager dsm = DataSyncManager.getInstance();
        String timeKey = lastTimeKey();
        String zoomKey = lastZoomKey();
        long savedTime = (Long) dsm.getSpValue(timeKey, Long.MIN_VALUE);
        float savedZoom = (Float) dsm.getSpValue(zoomKey, 0f);
        if (savedTime != Long.MIN_VALUE) {
            centerTime = savedTime;
            targetCenterTime = savedTime;
            hasSavedView = true;
        }
        if (savedZoom > 0) {
            zoom = clampZoom(savedZoom);
            targetZoom = zoom;
        }
        loadSettings();
    }

    /**
     * Reads the node size and the book's hide-real-time flag again, and empties the line so the
     * caller can add the nodes anew.
     */
    public void reloadSettings() {
        loadSettings();
        nodes.clear();
    }

    public void onLoadComplete() {
        // The first opening of a book shows all of its nodes.
        if (!hasSavedView && !nodes.isEmpty()) {
            fitAllNodes();
        }
    }

    public void addNodes(List<basicModel> models) {
        for (basicModel model : models) {
            if (!(model instanceof SLNodeInterface)) continue;
            TimeLineNode exist = findNode(model.getUuid());
            if (exist != null) {
                updateNode(model);
            } else {
                nodes.add(new TimeLineNode(model, ((SLNodeInterface) model).loadTimeModel(), 0));
            }
        }
    }

    /**
     * Takes the model's current time model, title and colours. A model not on the line is
     * ignored.
     */
    public void updateNode(basicModel model) {
        TimeLineNode node = findNode(model.getUuid());
        if (node == null || !(model instanceof SLNodeInterface)) return;
        node.setModel(model);
        node.timeModel = ((SLNodeInterface) model).loadTimeModel();
        node.updateNodeType();
    }

    public void removeNode(String uuid) {
        TimeLineNode node = findNode(uuid);
        if (node != null) nodes.remove(node);
        if (uuid != null && uuid.equals(selectedUuid)) selectedUuid = null;
    }

    public void selectNodeByUuid(String uuid) {
        selectedUuid = uuid;
        pendingTimeModel = null;
        linkMode = 0;
    }

    /**
     * Moves the node to the middle of the screen and selects it.
     */
    public void locateNode(String uuid) {
        TimeLineNode node = findNode(uuid);
        if (node == null) return;
        selectNodeByUuid(uuid);
        targetCenterTime = node.timeModel.getTimeStart();
        synchronized (this) {
            layoutNodes(false);
        }
        targetOffsetY = sideOf(node) * node.currentPos;
    }

    /**
     * Marks the time in the middle of the screen, above the axis, for a new node and shows the
     * create tool bar.
     */
    public void focusCenter() {
        SLTimeModel timeModel = new SLTimeModel();
        long time = Math.round(centerTime);
        timeModel.setTimeStart(time);
        timeModel.setTimeEnd(time);
        timeModel.setArea(1);
        selectedUuid = null;
        linkMode = 0;
        pendingTimeModel = timeModel;
    }

    /**
     * -1: the next tapped node becomes a preceding event of the selected node; 1: a following
     * event. Needs a selected node.
     */
    public void setLinkMode(int step) {
        if (TextUtils.isEmpty(selectedUuid) || findNode(selectedUuid) == null) return;
        pendingTimeModel = null;
        linkMode = step;
    }

    public void setZoom(float newZoom) {
        targetZoom = clampZoom(newZoom);
        saveViewState();
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public void setTimeModelListener(TimeModelListener listener) {
        this.timeModelListener = listener;
    }

    /**
     * Draws one frame. Called in a loop from the activity's drawing thread; without a surface it
     * waits a frame's time instead of spinning.
     */
    public void drawFrame() {
        boolean drawn = false;
        synchronized (surfaceLock) {
            Canvas canvas = null;
            if (surfaceReady) {
                try {
                    canvas = getHolder().lockCanvas();
                } catch (Exception e) {
                    canvas = null;
                }
            }
            if (canvas != null) {
                drawn = true;
                drawCanvas(canvas);
            }
        }
        if (!drawn) {
            animateStep();
            sleepFrame();
        }
    }

    private void drawCanvas(Canvas canvas) {
        try {
            animateStep();
            synchronized (this) {
                layoutNodes(true);
            }
            render(canvas);
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
    //endregion

    //region 布局与动画
    private void loadSettings() {
        Object size = DataSyncManager.getInstance().getSpValue(
                getContext().getString(R.string.HT_APPSetting_time_line_node_size), TOOLS.dip2px(getContext(), 15));
        nodeSize = size instanceof Integer ? Math.max(1, (Integer) size) : TOOLS.dip2px(getContext(), 15);
        hideRealTime = false;
        if (!TextUtils.isEmpty(bookUuid)) {
            book_details book = DataSyncManager.getInstance().getBookDetails(bookUuid);
            hideRealTime = book != null && book.loadBookSetting().getHideRealTime() == 1;
        }
        loadColors();
    }

    private String lastTimeKey() {
        return bookUuid + "_" + getContext().getString(R.string.HT_APPSetting_time_line_last_time);
    }

    private String lastZoomKey() {
        return bookUuid + "_" + getContext().getString(R.string.HT_APPSetting_time_line_last_zoom);
    }

    private void saveViewState() {
        DataSyncManager.getInstance().setSpValue(lastTimeKey(), Math.round(targetCenterTime));
        DataSyncManager.getInstance().setSpValue(lastZoomKey(), targetZoom);
        hasSavedView = true;
    }

    private float clampZoom(float value) {
        if (Float.isNaN(value) || value <= 0) return 1f;
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private double pxPerMs(float atZoom) {
        return TOOLS.dip2px(getContext(), DP_PER_DAY) * (double) atZoom / DAY;
    }

    private float timeToX(long time) {
        return (float) (viewWidth() / 2f + (time - centerTime) * pxPerMs(zoom));
    }

    private double xToTime(float x) {
        return centerTime + (x - viewWidth() / 2f) / pxPerMs(zoom);
    }

    private float axisY() {
        return viewHeight() / 2f + offsetY;
    }

    private int sideOf(TimeLineNode node) {
        return node.timeModel.getArea() < 0 ? -1 : 1;
    }

    private float nodeY(TimeLineNode node) {
        return axisY() - sideOf(node) * node.currentPos;
    }

    private void panBy(float dx, float dy) {
        double time = centerTime + dx / pxPerMs(zoom);
        centerTime = time;
        targetCenterTime = time;
        offsetY -= dy;
        targetOffsetY = offsetY;
    }

    // Zooms keeping the time under focusX in place.
    private void zoomAround(float focusX, float newZoom) {
        double focusTime = xToTime(focusX);
        float z = clampZoom(newZoom);
        zoom = z;
        targetZoom = z;
        double time = focusTime - (focusX - viewWidth() / 2f) / pxPerMs(z);
        centerTime = time;
        targetCenterTime = time;
    }

    private void fitAllNodes() {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (TimeLineNode node : nodes) {
            min = Math.min(min, node.timeModel.getTimeStart());
            max = Math.max(max, Math.max(node.timeModel.getTimeStart(), node.timeModel.getTimeEnd()));
        }
        targetCenterTime = min / 2.0 + max / 2.0;
        centerTime = targetCenterTime;
        if (max > min) {
            // The whole span takes 70% of the width.
            double span = (double) max - (double) min;
            float z = (float) (viewWidth() * 0.7 / (span * pxPerMs(1f)));
            zoom = clampZoom(z);
            targetZoom = zoom;
        }
    }

    // One easing step of zoom, centre and vertical offset toward their targets (20% per frame).
    private void animateStep() {
        float z = zoom;
        float tz = targetZoom;
        if (z != tz) {
            z = z + (tz - z) * 0.2f;
            if (Math.abs(z - tz) < tz * 0.001f) z = tz;
            zoom = z;
        }
        double c = centerTime;
        double tc = targetCenterTime;
        if (c != tc) {
            c = c + (tc - c) * 0.2;
            if (Math.abs((c - tc) * pxPerMs(zoom)) < 0.5) c = tc;
            centerTime = c;
        }
        float o = offsetY;
        float to = targetOffsetY;
        if (o != to) {
            o = o + (to - o) * 0.2f;
            if (Math.abs(o - to) < 0.5f) o = to;
            offsetY = o;
        }
    }

    private String nodeTitle(TimeLineNode node) {
        String title = node.getModel().getTitle();
        if (TextUtils.isEmpty(title)) title = node.getModel().getBrief();
        return TOOLS.strShowLimit(title == null ? "" : title, 12, "...");
    }

    /**
     * Places every node: its anchor at its start time, its row on its side of the axis. Rows are
     * given greedily in start order, a node taking the first row that is free at its left edge.
     * With animate the nodes ease toward their rows, otherwise they jump there.
     */
    private void layoutNodes(boolean animate) {
        List<TimeLineNode> sorted = new ArrayList<>(nodes);
        Collections.sort(sorted, (a, b) -> Long.compare(a.timeModel.getTimeStart(), b.timeModel.getTimeStart()));
        List<Float> rowsAbove = new ArrayList<>();
        List<Float> rowsBelow = new ArrayList<>();
        float gap = TOOLS.dip2px(getContext(), 6);
        float rowHeight = Math.max(nodeSize * 2.2f, textPaint.getTextSize() * 2.2f);
        float half = nodeSize / 2f;
        for (TimeLineNode node : sorted) {
            long start = node.timeModel.getTimeStart();
            long end = Math.max(start, node.timeModel.getTimeEnd());
            float x1 = timeToX(start);
            float x2 = timeToX(end);
            node.anchorX = x1;
            float left = x1 - half;
            float labelX = Math.max(x2, x1 + half) + gap;
            float right = labelX + textPaint.measureText(nodeTitle(node)) + gap;
            List<Float> rows = sideOf(node) > 0 ? rowsAbove : rowsBelow;
            int row = 0;
            while (row < rows.size() && rows.get(row) > left) row++;
            if (row == rows.size()) rows.add(right);
            else rows.set(row, right);
            float target = (row + 1) * rowHeight;
            if (animate) {
                node.animateTo(target);
            } else {
                node.currentPos = target;
                node.animateTo(target);
            }
            float y = nodeY(node);
            node.setBounds(new Rect((int) left, (int) (y - half), (int) right, (int) (y + half)));
            int pad = TOOLS.dip2px(getContext(), 6);
            node.touchRect = new Rect((int) left - pad, (int) (y - half) - pad, (int) right, (int) (y + half) + pad);
        }
    }
    //endregion

    //region 绘制
    private void render(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawColor(colorBg);
        int width = canvas.getWidth();
        float axisY = axisY();

        drawAxis(canvas, width, axisY);
        drawLinks(canvas);

        String selected = selectedUuid;
        for (TimeLineNode node : nodes) {
            Rect b = node.getBounds();
            if (b.right < 0 || b.left > width || b.bottom < 0 || b.top > canvas.getHeight()) {
                // Off screen: only its stem may cross the view.
                continue;
            }
            drawNode(canvas, node, axisY, node.getModel().getUuid().equals(selected));
        }

        SLTimeModel pending = pendingTimeModel;
        if (pending != null) {
            float x = timeToX(pending.getTimeStart());
            float y = axisY - (pending.getArea() < 0 ? -1 : 1) * nodeSize * 2.2f;
            markPaint.setColor(colorSelected);
            canvas.drawLine(x, axisY, x, y, markPaint);
            canvas.drawCircle(x, y, nodeSize / 2f, markPaint);
        }

        drawInfo(canvas, width);
        drawToolBar(canvas, width, canvas.getHeight());
    }

    private void drawAxis(Canvas canvas, int width, float axisY) {
        axisPaint.setColor(colorText);
        axisPaint.setAlpha(140);
        canvas.drawLine(0, axisY, width, axisY, axisPaint);

        double perMs = pxPerMs(zoom);
        float minSpacing = TOOLS.dip2px(getContext(), 90);
        long step = TICK_STEPS[TICK_STEPS.length - 1];
        for (long s : TICK_STEPS) {
            if (s * perMs >= minSpacing) {
                step = s;
                break;
            }
        }
        double leftTime = xToTime(0);
        double rightTime = xToTime(width);
        long first = (long) Math.floor(leftTime / step) * step;
        float tick = TOOLS.dip2px(getContext(), 4);
        smallTextPaint.setColor(colorText);
        smallTextPaint.setAlpha(140);
        for (long t = first; t <= rightTime; t += step) {
            float x = timeToX(t);
            canvas.drawLine(x, axisY - tick, x, axisY + tick, axisPaint);
            // A book that hides real time shows the scale without dates.
            if (!hideRealTime) {
                String label = formatTick(t, step);
                canvas.drawText(label, x + tick, axisY + tick + smallTextPaint.getTextSize(), smallTextPaint);
            }
        }
    }

    private String formatTick(long time, long step) {
        String pattern;
        if (step < DAY) pattern = "HH:mm";
        else if (step < 30 * DAY) pattern = "MM-dd";
        else if (step < YEAR) pattern = "yyyy-MM";
        else pattern = "yyyy";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Years before the common era carry the era name, as in the node editor.
        if (calendar.get(Calendar.ERA) == java.util.GregorianCalendar.BC) pattern = "G " + pattern;
        return TOOLS.timeStampToDate(time, pattern);
    }

    // Each following event is joined to its node by a curve ending in an arrow head.
    private void drawLinks(Canvas canvas) {
        linkPaint.setColor(colorText);
        linkPaint.setAlpha(110);
        for (TimeLineNode node : nodes) {
            String next = node.timeModel.getNextEventStr();
            if (TextUtils.isEmpty(next)) continue;
            for (String uuid : next.split(",")) {
                TimeLineNode target = findNode(uuid);
                if (target == null || target == node) continue;
                float sx = node.anchorX;
                float sy = nodeY(node);
                float ex = target.anchorX;
                float ey = nodeY(target);
                Path path = new Path();
                path.moveTo(sx, sy);
                float cx = (sx + ex) / 2f;
                float cy = Math.min(sy, ey) - Math.abs(ex - sx) * 0.15f;
                path.quadTo(cx, cy, ex, ey);
                canvas.drawPath(path, linkPaint);
                double angle = Math.atan2(ey - cy, ex - cx);
                float len = nodeSize * 0.6f;
                float ax = ex - (float) Math.cos(angle) * nodeSize / 2f;
                float ay = ey - (float) Math.sin(angle) * nodeSize / 2f;
                canvas.drawLine(ax, ay, ax - (float) Math.cos(angle - 0.5) * len, ay - (float) Math.sin(angle - 0.5) * len, linkPaint);
                canvas.drawLine(ax, ay, ax - (float) Math.cos(angle + 0.5) * len, ay - (float) Math.sin(angle + 0.5) * len, linkPaint);
            }
        }
    }

    private int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) return fallback;
        try {
            return android.graphics.Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private void drawNode(Canvas canvas, TimeLineNode node, float axisY, boolean selected) {
        SLTimeModel tm = node.timeModel;
        float y = nodeY(node);
        float half = nodeSize / 2f;
        int fill = tm.hasCustomBGColor() ? parseColor(tm.getBackgroundColor(), colorTag) : colorTag;
        int text = parseColor(tm.getTextColor(), colorText);

        // 节点到时间轴的竖线
        strokePaint.setColor(colorText);
        strokePaint.setAlpha(70);
        strokePaint.setStrokeWidth(TOOLS.dip2px(getContext(), 1));
        canvas.drawLine(node.anchorX, axisY, node.anchorX, y, strokePaint);

        nodePaint.setColor(fill);
        strokePaint.setColor(selected ? colorSelected : colorText);
        strokePaint.setAlpha(selected ? 255 : 120);
        strokePaint.setStrokeWidth(TOOLS.dip2px(getContext(), selected ? 3 : 1));
        float labelX;
        if (node.nodeType == 3) {
            canvas.drawCircle(node.anchorX, y, half, nodePaint);
            canvas.drawCircle(node.anchorX, y, half, strokePaint);
            labelX = node.anchorX + half;
        } else {
            // 有时长的节点画成条; 卷(类型1)淡一些
            float x2 = Math.max(timeToX(Math.max(tm.getTimeStart(), tm.getTimeEnd())), node.anchorX + nodeSize);
            if (node.nodeType == 1) nodePaint.setAlpha(150);
            RectF bar = new RectF(node.anchorX - half, y - half, x2, y + half);
            canvas.drawRoundRect(bar, half, half, nodePaint);
            canvas.drawRoundRect(bar, half, half, strokePaint);
            labelX = x2;
        }
        if (node.hasAvatar && node.nodeType == 3) {
            // A role with a picture shows its first character in the dot.
            String first = node.getModel().getTitle();
            if (!TextUtils.isEmpty(first)) {
                smallTextPaint.setColor(text);
                smallTextPaint.setAlpha(255);
                String c = first.substring(0, first.offsetByCodePoints(0, 1));
                canvas.drawText(c, node.anchorX - smallTextPaint.measureText(c) / 2f, y + smallTextPaint.getTextSize() / 3f, smallTextPaint);
            }
        }
        textPaint.setColor(tm.hasCustomBGColor() ? fill : text);
        textPaint.setAlpha(selected ? 255 : 222);
        canvas.drawText(nodeTitle(node), labelX + TOOLS.dip2px(getContext(), 6), y + textPaint.getTextSize() / 3f, textPaint);
    }

    // The line above the axis that tells what a tap will do, or what is selected.
    private void drawInfo(Canvas canvas, int width) {
        String info = null;
        if (linkMode != 0) {
            info = linkMode < 0 ? "点选一个节点作为『前置事件』" : "点选一个节点作为『后续事件』";
        } else if (!TextUtils.isEmpty(selectedUuid)) {
            TimeLineNode node = findNode(selectedUuid);
            if (node != null) {
                info = TOOLS.getModelCNName(node.getModel(), 1) + "┊" + nodeTitle(node) + "┊" + nodeTimeText(node.timeModel);
            }
        } else if (pendingTimeModel != null) {
            info = "新建于: " + nodeTimeText(pendingTimeModel);
        }
        if (info == null) return;
        textPaint.setColor(colorText);
        textPaint.setAlpha(222);
        float x = (width - textPaint.measureText(info)) / 2f;
        canvas.drawText(info, Math.max(TOOLS.dip2px(getContext(), 10), x), TOOLS.dip2px(getContext(), 72), textPaint);
    }

    private String nodeTimeText(SLTimeModel tm) {
        if (hideRealTime) {
            String text = tm.getTimeStartStr() == null ? "" : tm.getTimeStartStr();
            if (!TextUtils.isEmpty(tm.getTimeEndStr())) text = text + " ~ " + tm.getTimeEndStr();
            return text;
        }
        String text = TOOLS.timeStampToDate(tm.getTimeStart());
        if (tm.getTimeEnd() != tm.getTimeStart()) text = text + " ~ " + TOOLS.timeStampToDate(tm.getTimeEnd());
        return text;
    }

    private String[] currentTools() {
        if (linkMode != 0) return new String[]{"", "", "取消", "", ""};
        if (!TextUtils.isEmpty(selectedUuid)) return NODE_TOOLS;
        if (pendingTimeModel != null) return CREATE_TOOLS;
        return null;
    }

    private float toolBarLeft(int width) {
        return width / 2f - toolButtonSize * 2.5f;
    }

    private void drawToolBar(Canvas canvas, int width, int height) {
        String[] tools = currentTools();
        if (tools == null) return;
        float left = toolBarLeft(width);
        float top = height - toolButtonSize;
        nodePaint.setColor(colorText);
        nodePaint.setAlpha(235);
        canvas.drawRoundRect(new RectF(left, top, left + toolButtonSize * 5, height), toolButtonSize / 4f, toolButtonSize / 4f, nodePaint);
        textPaint.setColor(colorBg);
        textPaint.setAlpha(255);
        for (int i = 0; i < tools.length; i++) {
            String label = tools[i];
            if (label.isEmpty()) continue;
            float cx = left + toolButtonSize * (i + 0.5f);
            canvas.drawText(label, cx - textPaint.measureText(label) / 2f, top + toolButtonSize / 2f + textPaint.getTextSize() / 3f, textPaint);
        }
    }
    //endregion

    //region 触控
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a mouse there is no pinch, so the activity is asked to show its zoom buttons.
        if (!mouseNoticed && event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_MOUSE) {
            mouseNoticed = true;
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_show_zoom_btn_done, null));
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            saveViewState();
        }
        return true;
    }

    private TimeLineNode hitTest(float x, float y) {
        synchronized (this) {
            layoutNodes(false);
        }
        // The node drawn last lies on top, so the search runs backwards.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            TimeLineNode node = nodes.get(i);
            if (node.touchRect != null && node.touchRect.contains((int) x, (int) y)) return node;
        }
        return null;
    }

    private void handleTap(float x, float y) {
        String[] tools = currentTools();
        int width = viewWidth();
        int height = viewHeight();
        float left = toolBarLeft(width);
        if (tools != null && y >= height - toolButtonSize && x >= left && x < left + toolButtonSize * 5) {
            onToolClicked((int) ((x - left) / toolButtonSize));
            return;
        }

        TimeLineNode node = hitTest(x, y);
        if (linkMode != 0) {
            if (node == null) {
                linkMode = 0;
            } else {
                linkTo(node);
            }
            return;
        }
        if (node != null) {
            selectNodeByUuid(node.getModel().getUuid());
            return;
        }
        if (!TextUtils.isEmpty(selectedUuid) || pendingTimeModel != null) {
            // A tap beside the nodes first clears what is selected.
            selectedUuid = null;
            pendingTimeModel = null;
            return;
        }
        SLTimeModel timeModel = new SLTimeModel();
        long time = Math.round(xToTime(x));
        timeModel.setTimeStart(time);
        timeModel.setTimeEnd(time);
        timeModel.setArea(y <= axisY() ? 1 : -1);
        pendingTimeModel = timeModel;
    }

    private void onToolClicked(int index) {
        if (linkMode != 0) {
            if (index == 2) linkMode = 0;
            return;
        }
        String uuid = selectedUuid;
        if (!TextUtils.isEmpty(uuid)) {
            switch (index) {
                case 0:
                    sendCommand(CMD_NODE_MENU, uuid);
                    break;
                case 1:
                    sendCommand(CMD_RELATION, uuid);
                    break;
                case 2:
                    sendCommand(CMD_NODE_LIST, uuid);
                    break;
                case 3:
                    locateNode(uuid);
                    break;
                default:
                    selectedUuid = null;
                    break;
            }
            return;
        }
        SLTimeModel pending = pendingTimeModel;
        if (pending != null) {
            if (index < 4) {
                // 3 设定, 4 文章, 5 分卷, 6 灵感
                if (timeModelListener != null) timeModelListener.onTimeModel(index + 3, pending);
            }
            pendingTimeModel = null;
        }
    }

    private void sendCommand(int type, String position) {
        if (commandListener != null) commandListener.onCommand(type, position == null ? "" : position);
    }

    /**
     * Joins the selected node and the tapped one as the link mode asks, saves both, and tells the
     * activity, which reloads both models.
     */
    private void linkTo(TimeLineNode target) {
        TimeLineNode source = findNode(selectedUuid);
        if (source == null) {
            linkMode = 0;
            return;
        }
        // 禁止链接自己
        if (source == target) return;
        basicModel sourceModel = source.getModel();
        basicModel targetModel = target.getModel();
        SLTimeModel sourceTime = ((SLNodeInterface) sourceModel).loadTimeModel();
        SLTimeModel targetTime = ((SLNodeInterface) targetModel).loadTimeModel();
        if (linkMode > 0) {
            sourceTime.addNextEventUUID(targetModel.getUuid());
            targetTime.addPrevEventUUID(sourceModel.getUuid());
        } else {
            sourceTime.addPrevEventUUID(targetModel.getUuid());
            targetTime.addNextEventUUID(sourceModel.getUuid());
        }
        ((SLNodeInterface) sourceModel).saveTimeModelToModel(sourceTime);
        ((SLNodeInterface) targetModel).saveTimeModelToModel(targetTime);
        DataSyncManager.getInstance().updateDirtyModel(sourceModel, false);
        DataSyncManager.getInstance().updateDirtyModel(targetModel, false);
        source.timeModel = sourceTime;
        target.timeModel = targetTime;
        linkMode = 0;

        Map<String, String> data = new HashMap<>();
        data.put("modifyModelUUID", sourceModel.getUuid());
        data.put("relationModelUUID", targetModel.getUuid());
        RxBus.getInstance().post(new MessageEvent(R.string.notify_modify_node_relation, data));
    }

    private TimeLineNode findNode(String uuid) {
        if (uuid == null) return null;
        for (TimeLineNode node : nodes) {
            if (uuid.equals(node.getModel().getUuid())) return node;
        }
        return null;
    }

    private void sleepFrame() {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    //endregion

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (surfaceLock) {
            surfaceReady = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Waits for a frame in progress, so the canvas is never used after the surface is gone.
        synchronized (surfaceLock) {
            surfaceReady = false;
        }
    }
}
