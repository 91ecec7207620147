package com.cyvivan.apk.activity.write.draft.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.write.draft.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftAnchor;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftGeneratedElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftModelElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftShell;
import com.cyvivan.apk.activity.write.draft.draft_model.EraserCircle;
import com.cyvivan.apk.activity.write.draft.helper.DraftConfig;
import com.cyvivan.apk.activity.write.draft.helper.DraftGeometry;
import com.cyvivan.apk.activity.write.draft.helper.ZoomHandle;
import com.cyvivan.apk.activity.write.draft.helper.undo.UndoRecord;
import com.cyvivan.apk.activity.write.draft.helper.undo.UndoStack;
import com.cyvivan.apk.activity.write.draft.view.gl_cache_image_view.GLCacheImageSurfaceView;
import com.cyvivan.apk.db.BookDatabase;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import bus.NotificationBus;
import es.dmoral.toasty.Toasty;
import event.BusEvent;
import hull.ConvexHull;
import hull.SegmentOutline;
import quadtree.QuadTree;
import quadtree.QueryRect;
import res.DrawableLoader;

/**
 * 稿本画布：负责稿本的绘制、平移缩放以及选区操作
 */
public class DraftSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Side length of the square canvas in canvas units: setupSurface builds canvasBounds as 50000
     * units either side of the view centre, and minScale is the shorter surface side divided by
     * this value, so at minScale the whole canvas just fits that side. Example: a 540-unit short
     * side gives minScale 0.0054.
     */
    public static final float CANVAS_UNIT = 100000.0F;//画布单位
    public static final float MAX_ZOOM = 100.0F;
    public static final float PARENT_ZOOM_DIVISOR = 5.0F;
    private static final Log LOG = LogFactory.getLog(DraftSurfaceView.class);
    static Boolean showDebug = Boolean.TRUE;
    /**
     * Static, so one value is shared by every instance; it stays 0.001 until setupSurface replaces
     * it. fixOverZoom, focusElement, animateToCanvasCenter, animateToZoomMin, zoomOutToParent and
     * the zoom percentage all read it.
     */
    public static float minScale = 0.001F;

    /**
     * Axis-aligned bounds of selectionOutline in canvas units, or null when nothing is selected.
     * Its centre is the pivot for handle scaling, handle rotation and commitTransform.
     */
    public RectF selectionBounds;
    /**
     * Created on first use by scheduleGlobalPreview; surfaceDestroyed cancels it and sets it to
     * null, so a bake that is still pending when the surface goes away does not run.
     */
    private CountDownTimer previewTimer;
    /**
     * Closed outline path in canvas units. Drag and handle gestures transform it in place for
     * immediate feedback, and updateSelectionBounds rebuilds it from selectionOutline after a
     * commit.
     */
    private Path selectionPath;
    /**
     * Rendered image of the selected elements. getViewPortElements removes selected elements from
     * visibleElements, so this bitmap, placed by selectionMatrix, is what shows them while they
     * stay selected.
     */
    private Bitmap selectionBitmap;
    /**
     * Surface rectangle of the previous partial redraw. getDirtyRect and eraseAt join it into the
     * next clip so the area the selection or eraser has just left is repainted too; it is reset to
     * null when the selection is cleared or an erase ends.
     */
    private Rect lastDirtyRect;
    /**
     * Maps selectionBitmap pixels into canvas units. updateSelectionBitmap builds it, then
     * dragSelection and pinchTransform translate, scale and rotate it in place until the next
     * rebuild.
     */
    private Matrix selectionMatrix;
    /**
     * Created only when null in updateSelectionBounds and dropped by clearSelection, so during one
     * selection it keeps the position that drag and handle gestures give it.
     */
    private ZoomHandle zoomHandle;
    private Paint selectionPaint;
    /**
     * Canvas-unit offset accumulated over one drag of the selection; hitTest zeroes it at the
     * press and commitMove applies it to the elements.
     */
    private CGPoint dragOffset;
    /**
     * Four slots for a handle gesture: [0] last distance from pivot to handle, [1] last handle
     * angle, [2] total scale since the press, [3] total angle change since the press. hitTest
     * fills all four with unsetValue, and commitTransform reads [2] and [3].
     */
    float[] transformParams;
    /**
     * [INDEX_FIRST] is the handle centre at the press and is not moved during the gesture;
     * [INDEX_SECOND] follows the finger. Both are in canvas units.
     */
    private CGPoint[] pinchPoints;  //双指交互中用的点
    private EraserCircle eraserCircle;
    /**
     * Elements removed during the current eraser gesture; finishErase pushes them as one DEL
     * record, so a single undo restores the whole gesture.
     */
    private List<DraftElement> erasedElements;
    /**
     * Last pivot passed to zoomCanvas, in screen pixels; fixOverZoom uses it as both start and end
     * point when it snaps an over-zoomed canvas back.
     */
    float lastZoomPivotX;
    float lastZoomPivotY;
    /**
     * Quadtree over canvasBounds, created once in setupSurface and refilled by indexShell when the
     * shell changes or a commit or erase moves elements. getViewPortElements and
     * setNowShell_And_UpdatePanZoom do nothing while it is null.
     */
    private QuadTree spatialIndex;
    /**
     * Canvas scale halfway, in zoom steps, between minScale and 20; see setupSurface.
     */
    private float middleScale;
    /**
     * Growth per zoom step minus one, chosen in setupSurface so that 100 steps lead from minScale
     * to a scale of 20.
     */
    private float zoomStep;                    //缩放档位
    /**
     * Optional GL view drawn above this surface. When set, preview and tile bitmaps are uploaded
     * to its renderer, each pan, zoom and animation frame moves its transform in screen pixels,
     * and drawScreen asks it to render instead of drawing the preview bitmap itself.
     */
    private GLCacheImageSurfaceView cacheView;
    /**
     * 当前操作模式
     */
    public OperationMode operationMode;
    /**
     * Canvas scale when the current animation started; animHandler derives each frame's zoom
     * factor from it.
     */
    private float startScale;
    /**
     * Screen point the animation scales and rotates about; animHandler shifts it by each frame's
     * translation so scaling and rotation stay centred on the moving content.
     */
    private CGPoint startPivot;
    /**
     * UUIDs of shells changed since their last save; saveAll and saveDirtyShells save each listed
     * shell and remove its UUID.
     */
    public Set<String> dirtyShellIds;
    DraftElement focusedElement;
    private SurfaceHolder surfaceHolder;
    /**
     * 手势操作影响画布量
     */
    public Matrix canvasMatrix;
    /**
     * Remaining amount of each animated delta after the previous frame; subtracting this frame's
     * remaining amount gives the step sent to animHandler. startAnimation seeds them with the full
     * deltas.
     */
    float animStartX;
    float animStartY;
    float animStartScale;
    float animStartRotation;
    public ConfirmPopup commitPopup;
    public DraftShell currentShell;
    /**
     * Single-thread executor created lazily by startPreviewTask and shut down with interruption in
     * onDetachedFromWindow, after which the next startPreviewTask creates a new one.
     */
    private ExecutorService executor;
    /**
     * Bitmap of visibleElements rendered for lastViewport. While it is null, the next drawScreen
     * re-records and rasterizes the viewport synchronously unless skipPreviewRender is set.
     */
    public Bitmap previewBitmap;
    /**
     * Recorded drawing of the visible elements in canvas units; it is the source for the neighbour
     * tiles, the shell thumbnail and addStroke's incremental append.
     */
    public Picture previewPicture;
    /**
     * Anchor icon, decoded once by getIcon_mark.
     */
    private Bitmap iconMarkBitmap;
    /*** 上一次画面的显示边界*/
    private RectF lastViewport;
    /**
     * Rectangles of the eight tiles around lastViewport. rebuildTiles replaces the list object,
     * and generateTiles compares identity with it to discard tiles from an older rebuild.
     */
    private List<RectF> tileRects;
    /**
     * Tile images, filled asynchronously in the same order as tileRects, so drawTiles pairs the
     * two lists by index.
     */
    private List<Bitmap> tileBitmaps;
    /**
     * View state saved by zoomIntoShell: key uuid+"_parent" holds the parent's canvasMatrix,
     * uuid+"_p" the child's screen centre before entering, and uuid+"_oldLength" its unrotated
     * on-screen side. zoomOutToParent and finishParentTransition read these back.
     */
    private Map<String, Object> shellStateMap;
    /**
     * Shared paint for strokes, bitmaps and overlays. drawElements, the eraser ring and the debug
     * helpers change its style, width, colour and alpha, so code drawing with it sets what it
     * needs first.
     */
    private Paint drawPaint;
    /**
     * Built on first use by getPaintForShadow.
     */
    private Paint shadowPaint;
    /**
     * Low-alpha stroke paint for the dashed canvas border and the focus ring.
     */
    private Paint guidePaint;
    /**
     * 画布上的可视边界
     */
    public Rect viewRect;
    /**
     * 画布边界
     */
    public RectF canvasBounds;
    /**
     * Elements intersecting the viewport, without the selected ones, ordered by sortStrokesFirst.
     * getViewPortElements rebuilds it, and addElements and removeElements patch it between
     * rebuilds.
     */
    private List<DraftElement> visibleElements;
    /**
     * Selection outline in canvas units; commitMove and commitTransform move its points in place.
     */
    private List<CGPoint> selectionOutline;
    /**
     * Preview render tasks by id. startPreviewTask cancels all of them and clears the map before
     * adding the new task, so afterwards it holds one entry.
     */
    private Map<String, FutureTask<Object>> pendingTasks = new HashMap<>();
    /**
     * 画布展示比例
     */
    public float pixelRatio = 1.0F;
    /**
     * -1 until setupSurface fixes the surface size; surfaceChanged uses -1 to run setup only the
     * first time. pixelRatio, declared just above, is screen pixels per surface unit and is set in
     * the same call.
     */
    public int surfaceWidth = -1;
    public int surfaceHeight = -1;
    /**
     * When true, drawScreen leaves a missing preview unrendered; stopAnimationTicker sets it back
     * to false.
     */
    public boolean skipPreviewRender = false;
    /**
     * Final and never reassigned; clearSelection empties it.
     */
    private final List<DraftElement> selectedElements = new ArrayList<>();
    //复制粘贴变量区域
    Activity_draft.PasteMode pasteMode = Activity_draft.PasteMode.PASTE_NONE;   //选区落笔模式
    /**
     * Holds references to the copied or cut elements; pasteClipboard makes the copies with copyTo.
     * pasteMode, declared just above, is set by copySelection and decides whether pasting also
     * removes the originals.
     */
    public final List<DraftElement> clipboard = new ArrayList<>();//选区剪贴板
    //撤销栈
    public final UndoStack undoStack = new UndoStack();
    /**
     * True between starting and finishing previewTimer, so scheduleGlobalPreview restarts a
     * running countdown instead of starting a second one.
     */
    boolean previewTimerRunning = false;
    /**
     * Dash offset for the marching selection border; each tick adds 0.3 and stopFrameTicker resets
     * it to 0.
     */
    private float dashPhase = 0.0F;
    /**
     * Main-looper handler for the marching border. Message 999 stops the ticker once nothing is
     * selected and redraws only in IDLE, so during drags and canvas animations the selection is
     * painted by those code paths instead.
     */
    Handler drawHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 999://画面循环，用于绘制选区流动框
                    if (selectedElements.isEmpty()) {
                        stopFrameTicker();
                    } else if (operationMode == OperationMode.IDLE) {
                        dashPhase += 0.3F;
                        // The clip is the padded selection path joined with the previous one, so
                        // the dashes are repainted without redrawing the whole surface.
                        Rect bounds = getDirtyRect(selectionPath, canvasMatrix);
                        drawScreen(bounds);
                    }
                    break;
            }
        }
    };
    /**
     * Reposts itself on drawHandler after each run, so it runs once per pass of the message loop
     * and sends one 999 message each time, until stopped is set.
     */
    RepeatTask frameTicker = new RepeatTask() {
        @Override
        public void run() {
            if (stopped) {
                frameTicker.stop();
                return;
            }
            Message message = new Message();
            message.what = 999;
            drawHandler.sendMessage(message);//触发一次Handler
            drawHandler.post(this); //重复当前任务
        }
    };
    /**
     * Sentinel stored in transformParams by hitTest to mark slots the current handle gesture has
     * not filled yet.
     */
    float unsetValue = -9999.0F; //未设定的值
    /**
     * Hands results from the preview executor, the tile worker and the shell loading threads back
     * to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id of the newest asynchronous preview, or empty when none is pending. onPreviewReady keeps
     * only a result with a matching id, and while the id is non-empty refreshView keeps the old
     * preview on screen instead of rendering synchronously.
     */
    private String previewTaskId = "";
    /**
     * Fraction of the remaining animation consumed per frame; stepAnimation sets it to 0.14, or
     * 0.07 when entering a child shell.
     */
    private float animEase = 0.5F;
    /**
     * Set by startAnimation and cleared by finishAnimation and stopAnimationTicker;
     * animateCanvasTo ignores new requests while it is true.
     */
    public Boolean animating = Boolean.FALSE;
    private float animDeltaY = 0.0F;
    private float animDeltaX = 0.0F;
    private float animDeltaScale = 0.0F;
    private float animDeltaRotation = 0.0F;
    /**
     * INDEX_FIRST and INDEX_SECOND serve both as animHandler message codes (frame and finish) and
     * as indexes into pinchPoints and transformParams.
     */
    private final int INDEX_FIRST = 0;
    private final int INDEX_SECOND = 1;
    /**
     * Remaining share of the animation, from 1 down to 0; stepAnimation shrinks it each frame.
     */
    private float animAmount = 0.0F;
    /**
     * Shell that becomes current when a child or parent transition animation ends.
     */
    private DraftShell pendingShell = null;
    /**
     * Applies animation frames on the main thread. Message 0 carries {dx, dy, accumulated scale
     * delta, rotation step} in screen pixels; message 1 finishes the animation according to
     * operationMode.
     */
    Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == INDEX_FIRST) {//动画的一帧
                float[] moves = (float[]) msg.obj;
                // canvasMatrix works in surface units, so the screen-pixel step is divided by
                // pixelRatio, while the pivot itself is kept in screen pixels.
                canvasMatrix.postTranslate(moves[0] / pixelRatio, moves[1] / pixelRatio);
                startPivot = new CGPoint(startPivot.x + moves[0], startPivot.y + moves[1]);
                // Factor that takes the current scale to startScale minus the accumulated delta.
                // Example: startScale 1.0, accumulated 0.2 and current 0.9 give 0.8 / 0.9 ≈ 0.889,
                // landing on 0.8. Working from the live scale keeps rounding from building up over
                // the frames.
                float zoomAmount = (startScale - moves[2]) / getCanvasScale();
                canvasMatrix.postScale(zoomAmount, zoomAmount, startPivot.x / pixelRatio, startPivot.y / pixelRatio);
                canvasMatrix.postRotate(moves[3], startPivot.x / pixelRatio, startPivot.y / pixelRatio);
                // The GL renderer gets the same translation, rotation and scale in screen pixels,
                // so its cached image moves with the canvas until a fresh preview arrives.
                if (cacheView != null) {
                    cacheView.getRender().translate(moves[0], moves[1]);
                    cacheView.getRender().rotate(moves[3], startPivot.x, startPivot.y);
                    cacheView.getRender().scale(zoomAmount, startPivot.x, startPivot.y);
                }
                drawScreen(viewRect);
            } else if (what == INDEX_SECOND) {//动画结束收尾
                // Clearing the id drops any asynchronous preview that was started before or during
                // the animation, and lets the refreshView calls below render the final view.
                previewTaskId = "";
                switch (operationMode) {
                    case MOVE_TO_CHILD:
                        // finishChildTransition runs while the mode is still MOVE_TO_CHILD, which
                        // drawScreen handles like a normal mode.
                        finishChildTransition();
                        operationMode = OperationMode.IDLE;
                        break;
                    case MOVE_TO_PARENT:
                        // The mode becomes IDLE before the shell switch because drawScreen in
                        // MOVE_TO_PARENT paints only the shell thumbnail.
                        operationMode = OperationMode.IDLE;
                        finishParentTransition();
                        break;
                    case MOVE_TO_ASK_CREATE_NEW_PARENT://询问是否拓展画布
                        refreshView();
                        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_ask_create_new_parent, ""));
                        operationMode = OperationMode.IDLE;
                        break;
                    case MOVE_TO_CREATE_NEW_PARENT:
                        // createParentShell sets its own canvasMatrix and switches to the new
                        // parent shell.
                        createParentShell(currentShell);
                        operationMode = OperationMode.IDLE;
                        break;
                    case MOVE_NORMAL:
                        operationMode = OperationMode.IDLE;
                        refreshView();
                        break;
                    case MOVE_FOCUS_ELE:
                        operationMode = OperationMode.IDLE;
                        refreshView();
                        // Clearing focusRect stops drawScreen from drawing the focus ring on later
                        // redraws.
                        focusRect = null;
                        focusedElement = null;
                        break;
                    case MOVE_TO_ZOOM_MIN:
                        operationMode = OperationMode.IDLE;
                        refreshView();
                        break;
                    default:
                        refreshView();
                        break;
                }
                // The zoom percentage and shell title are posted after every finished animation.
                showInfoNotice(InfoType.ZOOM_AND_NAME);
            }
        }
    };
    /**
     * Canvas-unit bounds of the element being focused; drawScreen draws a ring around it while it
     * is set.
     */
    RectF focusRect = null;
    /**
     * Reposts itself on animHandler while not stopped, advancing the animation one step per
     * message-loop pass; stepAnimation ends it through finishAnimation.
     */
    RepeatTask animTicker = new RepeatTask() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            stepAnimation();
            if (!stopped) {
                animHandler.post(this);
            }
        }
    };
    /**
     * Running sum of the per-frame scale steps; animHandler gets the sum because it rebuilds the
     * target scale from startScale, while rotation is sent as the per-frame step.
     */
    float accumulatedScale = 0.0F;
    float accumulatedRotation = 0.0F;
    /**
     * Timestamps for computeFps, seeded with one entry so the first call has a start time.
     */
    LinkedList<Long> frameTimes = new LinkedList<Long>() {{
        add(System.nanoTime());
    }};
    private final int MAX_FRAME_SAMPLES = 100;
    private final double NANOS_PER_SECOND = 1E09;

    public DraftSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DraftSurfaceView(Context context) {
        super(context);
        initView();
    }

    /**
     * Reverse of addElements. Marks the current shell dirty first, removes each element from
     * visibleElements and the quadtree, then from its parent shell by type; model elements also
     * release their database reference, and shells are marked dirty, dropped from the parent's
     * child map and deleted. Model elements and shells without a parent shell are skipped at that
     * last stage.
     */
    private void removeElements(List<DraftElement> elements) {
        markShellDirty();
        for (DraftElement el : elements) {
            visibleElements.remove(el);
        }
        for (DraftElement el : elements) {
            spatialIndex.remove(el, true);
        }
        for (DraftElement el : elements) {
            if (el instanceof DraftGeneratedElement) {
                el.getParentShell().strokes.remove(el);
            } else if (el instanceof DraftAnchor) {
                el.getParentShell().elements.remove(el);
            } else if (el instanceof DraftModelElement) {
                DraftModelElement model = (DraftModelElement) el;
                if (model.getParentShell() == null) continue;
                model.getParentShell().elements.remove(el);
                BookDatabase.getInstance().removeModelReference(model.getModelType(), model.getModelUuid(), false);
            } else if (el instanceof DraftShell) {
                DraftShell shell = (DraftShell) el;
                if (shell.getParentShell() == null) continue;
                dirtyShellIds.add(shell.getUuid());
                el.getParentShell().childShells.remove(shell.getUuid());
                shell.delete();
            }
        }
    }

    /**
     * 以视域为中心，计算周围一圈同尺寸的分块区域（不含中心块）
     */
    private List<RectF> computeTileRects(RectF rect, int rings) {
        // Builds a side×side grid of rectangles the size of rect, side = 2·rings+1, with the first
        // cell centred on origin (placed by DraftGeometry from the centre and a corner) and the
        // rest offset row by row, then drops index count/2, the middle cell. Example: rings 1
        // gives a 3×3 grid of 9 cells, of which 8 are returned; generateTiles maps list indexes
        // 4..7 to GL slots 5..8, leaving slot 4 for the centre preview.
        RectF base = new RectF(rect);
        List<CGPoint> corners = DraftGeometry.getCorners(base);
        CGPoint center = new CGPoint(base.centerX(), base.centerY());
        int side = rings * 2 + 1;
        float angle = DraftGeometry.getAngle(corners.get(1), center) - 90.0F;
        CGPoint origin = DraftGeometry.pointAt(center,
                rings * TOOLS.getDisFrom2Point(center, corners.get(0)) * 2.0F, angle);
        List<RectF> tiles = new ArrayList<>();
        RectF first = new RectF(origin.x - base.width() / 2.0F, origin.y - base.height() / 2.0F,
                origin.x + base.width() / 2.0F, origin.y + base.height() / 2.0F);
        int count = side * side;
        for (int i = 0; i < count; i++) {
            RectF tile = new RectF(first);
            int row = i / side;
            tile.offset(i % side * tile.width(), row * tile.height());
            if (i != count / 2) {
                tiles.add(tile);
            }
        }
        return tiles;
    }

    /**
     * Recolours each element and refreshes its quadtree entry; the shell is marked dirty first so
     * the thumbnail timer restarts.
     */
    private void applyColor(List<DraftElement> elements, String newColor) {
        markShellDirty();
        for (DraftElement el : elements) {
            el.setColor(newColor);
            spatialIndex.update(el, true);
        }
    }

    /**
     * Same bookkeeping as markShellDirty, then applies matrix to each element with pixelRatio,
     * refreshes its quadtree entry and marks each transformed child shell dirty as well.
     */
    private void transformElements(List<DraftElement> elements, Matrix matrix) {
        dirtyShellIds.add(currentShell.getUuid());
        currentShell.getBookDraft().setIs_dirty(1L);
        scheduleGlobalPreview();
        for (DraftElement el : elements) {
            el.transform(matrix, pixelRatio);
            spatialIndex.update(el, true);
            if (el instanceof DraftShell) {
                dirtyShellIds.add(((DraftShell) el).getUuid());
            }
        }
    }

    private void updateSelectionBounds(List<CGPoint> outline) {
        // Bounds and path are rebuilt from outline; the handle is created only if none exists, so
        // after a drag or pinch it keeps the position those gestures set.
        selectionBounds = DraftGeometry.getBounds(outline);
        selectionPath = DraftGeometry.toPath(outline);
        selectionPath.close();
        RectF testAxis = selectionBounds;
        CGPoint tal = new CGPoint(testAxis.right, testAxis.top);
        int minIndex = 0;
        float minDistance = -1;
        // Picks the outline point nearest the bounds' top-right corner for the handle. The first
        // point seeds the minimum, and the strict comparison keeps the earlier index on ties.
        for (int i = 0; i < outline.size(); i++) {
            float td = TOOLS.getDisFrom2Point(tal, outline.get(i));
            if (minDistance == -1) {
                minIndex = i;
                minDistance = td;
            }
            if (td < minDistance) {
                minIndex = i;
                minDistance = td;
            }
        }
        CGPoint zoomHandlePoint = outline.get(minIndex);
        if (zoomHandle == null) {
            // The icon size is the configured dp size divided by pixelRatio, then converted to
            // pixels.
            zoomHandle = new ZoomHandle(TOOLS.dip2px(getContext(), DraftConfig.zoomIconSize / this.pixelRatio), TOOLS.dip2px(getContext(), DraftConfig.zoomIconSize / this.pixelRatio), zoomHandlePoint, R.drawable.draft_icon_zoom, getContext());//右上角
        }
    }

    /**
     * 计算需要重绘的区域（与上一次的区域合并）
     */
    private Rect getDirtyRect(Path path, Matrix matrix) {
        // Pads the path bounds by the handle size in canvas units so the handle drawn at the
        // corner lies inside the clip, maps the result to surface units and joins it with the
        // previous rect. Only the current padded rect is stored, so each union covers just the
        // previous and current positions. Example: at scale 0.5 a handle size of 20 pads by 40
        // canvas units.
        float padding = toCanvasUnits(DraftConfig.zoomIconSize);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        RectF padded = new RectF(bounds.left - padding, bounds.top - padding, bounds.right + padding, bounds.bottom + padding);
        matrix.mapRect(padded);
        Rect rect = DraftGeometry.toRect(padded);
        Rect last = lastDirtyRect;
        if (last != null) {
            rect.union(last);
        }
        lastDirtyRect = DraftGeometry.toRect(padded);
        return rect;
    }

    private void moveElements(List<DraftElement> elements, CGPoint offset) {
        // Shifts each element by offset in canvas units and refreshes its quadtree entry; moved
        // child shells are marked dirty too.
        markShellDirty();
        for (DraftElement el : elements) {
            el.offset(offset.x, offset.y);
            spatialIndex.update(el, true);
            if (el instanceof DraftShell) {
                dirtyShellIds.add(((DraftShell) el).getUuid());
            }
        }
    }

    private void showInfoNotice(InfoType type) {
        if (type == InfoType.ZOOM_AND_NAME) {
            // Counts zoom steps from 100 at minScale down to 0 at scale 20, using (1+zoomStep)^100
            // = 20/minScale. Example: at middleScale, 50 steps above minScale, it shows 50%.
            // Scales just above 20 give tiny negatives, and the formatted "-0%" is shown as "0%".
            float percent = 100.0F - (float) (Math.log(getCanvasScale() / minScale) / Math.log(zoomStep + 1.0F));
            String zoomText = new DecimalFormat("#,##0.#").format(percent) + "%";
            String info = (zoomText.equals("-0%") ? "0%" : zoomText) + " " + currentShell.getTitle();
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_canvas_info, info));
        } else if (type == InfoType.STROKE_COUNT && currentShell.isLoaded() && currentShell.strokes != null) {
            String info = currentShell.strokes.size() + " 笔划";
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_canvas_info, info));
        }
    }

    private void finishChildTransition() {
        // Runs when the zoom into a child ends: the new matrix makes CANVAS_UNIT span the longer
        // screen side. Example: a 2000-pixel side with pixelRatio 2 gives scale 0.01, so 100000
        // canvas units become 1000 surface units, that is 2000 pixels. The load-done event is
        // posted even without a pending shell.
        DraftShell shell = pendingShell;
        if (shell != null) {
            float scale = Math.max(getWidth(), getHeight()) / CANVAS_UNIT / this.pixelRatio;
            canvasMatrix = new Matrix();
            CGPoint center = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
            canvasMatrix.postScale(scale, scale, center.x / pixelRatio, center.y / pixelRatio);
            setNowShell_And_UpdatePanZoom(shell);
        }
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
    }

    private float toCanvasUnits(float value) {
        // Converts a length in surface units into canvas units at the current zoom, so things
        // drawn in canvas space keep a fixed size on screen. Example: at scale 0.5, 10 becomes 20.
        return value / getCanvasScale();
    }

    private float screenStrokeWidth(DraftGeneratedElement stroke) {
        // Width for drawing into previewBitmap, whose canvas uses only the pixelRatio matrix: the
        // canvas-unit width from strokeWidth times the current scale.
        return stroke.width * getCanvasScale() / stroke.scale;
    }

    private void finishParentTransition() {
        // Restores the parent view saved when the child was entered. Otherwise it builds one where
        // the child's bounds width becomes (sin θ + cos θ) × size, θ being its rotation mod 90 and
        // size a fifth of the shorter surface side (minScale·CANVAS_UNIT), then translates so the
        // child's centre lands where the canvas centre is on screen now. Example: a 540-unit side
        // gives width 108 at θ 0 and about 153 at 45°.
        DraftShell shell = pendingShell;
        if (shell != null) {
            if (shellStateMap.get(shell.getUuid() + "_parent") != null) {
                canvasMatrix = (Matrix) shellStateMap.get(shell.getUuid() + "_parent");
            } else {
                Matrix matrix = new Matrix();
                float size = minScale * CANVAS_UNIT / 5.0F;
                double radians = Math.toRadians(Math.abs(currentShell.getRotation()) % 90.0F);
                float scale = (float) ((Math.sin(radians) + Math.cos(radians)) * size) / currentShell.getBounds().width();
                matrix.postScale(scale, scale);
                CGPoint target = canvasToScreen(new CGPoint(canvasBounds.centerX(), canvasBounds.centerY()));
                float[] center = {currentShell.getCenter().x, currentShell.getCenter().y};
                matrix.mapPoints(center);
                CGPoint mapped = new CGPoint(center[0] * pixelRatio, center[1] * pixelRatio);
                float dx = target.x - mapped.x;
                float dy = target.y - mapped.y;
                matrix.postTranslate(dx / pixelRatio, dy / pixelRatio);
                canvasMatrix = matrix;
            }
            setNowShell_And_UpdatePanZoom(shell);
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
        }
    }

    private float getMatrixScale(Matrix matrix) {
        // Scale of a matrix without skew, computed as in getCanvasScale.
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[0];
        float skewY = values[3];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    private void fitSelectionIfLarge() {
        // Drops the selection when its smaller on-screen side exceeds the screen's larger side, a
        // size renderShellBitmap does not rasterize.
        if (!hasSelection()) return;
        RectF sb = mapRectToScreen(selectionBounds);
        if (Math.min(sb.width(), sb.height()) > Math.max(getWidth(), getHeight())) {
            clearSelection();
        }
    }

    /**
     * 动画放大进入子稿
     */
    private void zoomIntoShell(DraftShell shell) {
        // Moves the child's centre to the screen centre, rotates by minus its rotation, and picks
        // a scale where its unrotated side fills the longer screen side: maxSide/shellWidth ×
        // scale fits the rotated bounds, and width/oldLength = sin θ + cos θ enlarges that to the
        // unrotated side. Example: at 45° the extra factor is about 1.414. The parent matrix,
        // start point and old length are saved for the way back.
        pendingShell = shell;
        RectF screenRect = mapRectToScreen(shell.getBounds());
        CGPoint from = new CGPoint(screenRect.centerX(), screenRect.centerY());
        CGPoint to = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
        float angle = -shell.getRotation();
        float maxSide = Math.max(getWidth(), getHeight());
        float shellWidth = mapRectToScreen(shell.getBounds()).width();
        float shellZoom = maxSide / shellWidth * getCanvasScale();
        double radians = Math.toRadians(Math.abs(shell.getRotation()) % 90.0F);
        double width = shellWidth;
        //按旋转角度换算出未旋转时的边长
        double oldLength = width / (Math.sin(radians) + Math.cos(radians));
        shellStateMap.put(currentShell.getUuid() + "_parent", new Matrix(canvasMatrix));       //记录本层视图状态
        shellStateMap.put(shell.getUuid() + "_p", from);
        shellStateMap.put(shell.getUuid() + "_oldLength", oldLength);
        animateCanvasTo(from, to, shellZoom * (float) (width / oldLength), angle, OperationMode.MOVE_TO_CHILD);
    }

    private void queueBitmapToRender(Bitmap bitmap, int index, boolean resetTransform) {
        // Runs uploadBitmap on the GL thread through queueEvent and does nothing without a cache
        // view. Slot 4 holds the centre preview and the other slots hold tiles.
        GLSurfaceView view = cacheView;
        if (view == null) {
            return;
        }
        view.queueEvent(() -> uploadBitmap(bitmap, index, resetTransform));
    }

    private void markShellDirty() {
        // Marks the current shell dirty both in dirtyShellIds and in its book_drafts record, and
        // restarts the one-second thumbnail timer.
        dirtyShellIds.add(currentShell.getUuid());
        currentShell.getBookDraft().setIs_dirty(1L);
        scheduleGlobalPreview();
    }

    /**
     * 绘制SurfaceView
     *
     * @param requestedClipBounds 绘制区域
     */
    private void drawScreen(@NonNull Rect requestedClipBounds) {
        // Nothing is drawn while no shell is current.
        if (currentShell == null) return;
        Canvas mCanvas = null;
        try {
            Date start = new Date(System.currentTimeMillis());
            // Only the requested region is locked and repainted; CLEAR mode then wipes it to
            // transparent whatever colour is passed.
            mCanvas = surfaceHolder.lockCanvas(requestedClipBounds);
            mCanvas.save();
            mCanvas.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
            // From here on everything is drawn in canvas units.
            mCanvas.setMatrix(canvasMatrix);
            OperationMode mode = operationMode;
            // Parent transitions and the zoom-to-minimum animation draw only the shell thumbnail;
            // every other mode draws the viewport.
            if (mode != OperationMode.MOVE_TO_PARENT && mode != OperationMode.MOVE_TO_ZOOM_MIN) {
                Bitmap gpuCache = previewBitmap;
                // Without a cached preview the viewport is rendered now: record the visible
                // elements, bake the thumbnail if the view moved, add guide lines if enabled,
                // rasterize, and hand the bitmap to the GL view or draw it here.
                if (gpuCache == null && !skipPreviewRender) {
                    RectF viewPortRectFReal = new RectF(getViewportRectF());
                    previewPicture = new Picture();
                    drawElements(previewPicture.beginRecording(getWidth(), getHeight()), visibleElements, drawPaint);
                    previewPicture.endRecording();
                    // lastViewport is updated only at the end of this branch, so this compares
                    // against the view of the previous render.
                    if (!lastViewport.equals(viewPortRectFReal)) {
                        generateGlobalPreview();
                    }
                    if (DraftConfig.showGuideLines) {
                        previewPicture = drawWithGuides(previewPicture, viewPortRectFReal);
                    }
                    previewBitmap = renderPictureBitmap(previewPicture, viewPortRectFReal, canvasMatrix, 1.0F);
                    queueBitmapToRender(previewBitmap, 4, true);
                    GLSurfaceView view = cacheView;
                    if (view != null) {
                        view.requestRender();
                    } else {
                        // The bitmap is drawn back over its own viewport rectangle, and the canvas
                        // matrix maps that to the screen.
                        mCanvas.drawBitmap(previewBitmap, new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight()), viewPortRectFReal, drawPaint);
                    }
                    if (!lastViewport.equals(viewPortRectFReal)) {
                        // Tiles are rebuilt, at 15% resolution, only when the view moved.
                        rebuildTiles(previewPicture, viewPortRectFReal, 0.15F);
                    }
                    drawDashedBounds(mCanvas);
                    drawTiles(mCanvas, lastViewport);
                    showDebug.booleanValue();
                    RectF focus = focusRect;
                    if (focus != null) {
                        // Ring radius: half the diagonal of focusRect plus 10 surface units
                        // converted to canvas units.
                        float radius = TOOLS.getDisFrom2Point(new CGPoint(focus.centerX(), focusRect.centerY()),
                                new CGPoint(focusRect.left, focusRect.top)) + toCanvasUnits(10.0F);
                        mCanvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius, guidePaint);
                    }
                    lastViewport = viewPortRectFReal;
                    mCanvas.restore();
                    android.util.Log.d("hantu", "drawDraftAll 个数" + visibleElements.size() + ",用时: " + (new Date(System.currentTimeMillis()).getTime() - start.getTime()) + "ms");
                    // This branch returns here, so the selection and the eraser ring are drawn
                    // only by the cached-preview path below.
                    return;
                }
                if (gpuCache != null) {
                    GLSurfaceView view = cacheView;
                    if (view != null) {
                        view.requestRender();
                    } else {
                        // Without GL the cached bitmap is drawn into lastViewport, the area it was
                        // rendered for, so after a pan it stays fixed to its canvas content.
                        mCanvas.drawBitmap(gpuCache, new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight()), lastViewport, drawPaint);
                        drawTiles(mCanvas, lastViewport);
                    }
                }
                //绘制选区
                if (!selectedElements.isEmpty()) {
                    drawSelection(mCanvas);
                }
                if (eraserCircle != null) {
                    drawPaint.setColor(Color.LTGRAY);
                    drawPaint.setStrokeWidth(toCanvasUnits(10.0F));
                    // Eraser ring in light grey, 10 surface units wide.
                    mCanvas.drawCircle(eraserCircle.getRect().centerX(), eraserCircle.getRect().centerY(), eraserCircle.getRect().width() / 2.0F, drawPaint);
                }
                drawDashedBounds(mCanvas);
                showDebug.booleanValue();
            } else {
                //切换父视图或缩到最小时只画稿本全局预览
                Bitmap thumb = currentShell.globalPreview;
                if (thumb != null) {
                    // The thumbnail is stretched over the whole canvasBounds square.
                    mCanvas.drawBitmap(thumb, new Rect(0, 0, currentShell.globalPreview.getWidth(), currentShell.globalPreview.getHeight()), canvasBounds, drawPaint);
                    if (cacheView != null) {
                        cacheView.requestRender();
                    }
                }
                drawDashedBounds(mCanvas);
            }
        } catch (Exception ee) {
            // Drawing errors are logged when they carry a message and otherwise ignored; the
            // finally block still posts the canvas.
            if (ee.getMessage() != null) {
                android.util.Log.e("hantu", "drawMapAll(Pic) 绘图错误" + ee.getMessage());
            }
        } finally {
            // The canvas is posted only if it was locked and the surface is still valid.
            if (getHolder().getSurface().isValid() && mCanvas != null) {
                surfaceHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    private void drawTiles(Canvas canvas, RectF viewport) {
        // Draws each tile that has a bitmap and intersects the current viewport; bitmaps and
        // rectangles are paired by index.
        if (tileRects.size() != 0 && tileBitmaps.size() != 0) {
            for (int i = 0; i < tileBitmaps.size(); i++) {
                Bitmap bitmap = tileBitmaps.get(i);
                if (bitmap != null && RectF.intersects(getViewportRectF(), tileRects.get(i))) {
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), tileRects.get(i), drawPaint);
                }
            }
        }
    }

    private void initView() {
        // Runs from both constructors; the other methods rely on the collections and paints
        // created here. canvasMatrix starts as a pixelRatio scale, which is 1 at this point.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        selectionOutline = new ArrayList<>();
        canvasMatrix = getMatrixWithRatio();
        operationMode = OperationMode.IDLE;
        dirtyShellIds = new HashSet<>();
        tileRects = new ArrayList<>();
        visibleElements = new ArrayList<>();
        shellStateMap = new HashMap<>();
        // A 1×1 placeholder until the first render stores a real viewport.
        lastViewport = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
        dragOffset = new CGPoint(0.0F, 0.0F);
        erasedElements = new ArrayList<>();
        tileBitmaps = new ArrayList<>();
        drawPaint = new Paint();
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(DraftConfig.penWidth);
        drawPaint.setColor(Color.parseColor(DraftConfig.penColor));
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setAntiAlias(true);
        drawPaint.setFilterBitmap(true);
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setFilterBitmap(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(Color.parseColor(DraftConfig.selectionColor));
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);
        selectionPaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setAlpha(240);
        guidePaint = new Paint();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(getContext().getColor(R.color.TEXT));
        guidePaint.setAlpha(45);
    }

    private void drawDashedBounds(Canvas canvas) {
        // Width of 5 dp converted to canvas units, so the dashed border keeps the same width on
        // screen at any zoom; dash and gap equal the width. Example: 15 pixels, pixelRatio 2 and
        // scale 0.01 give 750 canvas units.
        float strokeWidth = TOOLS.dip2px(getContext(), 5.0F) / pixelRatio / getCanvasScale();
        guidePaint.setStrokeWidth(strokeWidth);
        TOOLS.dip2px(getContext(), 20.0F);
        DashPathEffect effect = new DashPathEffect(new float[]{strokeWidth, strokeWidth}, 0.0F);
        guidePaint.setPathEffect(effect);
        canvas.drawRect(canvasBounds, guidePaint);
    }

    private Boolean isCanvasOffScreen() {
        // True when the canvas rectangle on screen does not touch the screen enlarged by a 2-pixel
        // margin; fixOverZoom then recentres it.
        RectF screenBounds = mapRectToScreen(canvasBounds);
        return !RectF.intersects(new RectF(-2.0F, -2.0F, getWidth() + 2.0F, getHeight() + 2.0F), screenBounds);
    }

    private void drawElements(Canvas mCanvas, List<DraftElement> factory, Paint mPaint) {
        // Draws in list order: strokes as paths in their colour and canvas-unit width; model
        // elements and shells refresh their cached image when dirty, then draw a shadow path and
        // their bitmap. Anchors are collected and drawn last so their icons sit on top. The passed
        // paint is left changed in style, width and colour.
        List<DraftAnchor> anchorBuff = new ArrayList<>();
        for (DraftElement element : factory) {
            if (element instanceof DraftGeneratedElement) {
                DraftGeneratedElement stroke = (DraftGeneratedElement) element;
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(strokeWidth(stroke));
                mPaint.setColor(Color.parseColor(stroke.color));
                mCanvas.drawPath(stroke.getPath(), mPaint);
            } else if (element instanceof DraftAnchor) {
                anchorBuff.add((DraftAnchor) element);
            } else if (element instanceof DraftModelElement) {
                DraftModelElement modifyModel = (DraftModelElement) element;
                mPaint.setAlpha(255);
                if (modifyModel.dirty) modifyModel.refreshCache();
                mCanvas.drawPath(modifyModel.shadowPath, getPaintForShadow());
                mCanvas.drawBitmap(modifyModel.bitmap, modifyModel.bitmapMatrix, mPaint);
            } else if (element instanceof DraftShell) {
                DraftShell modifyShell = (DraftShell) element;
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setAlpha(255);
                if (modifyShell.dirty) modifyShell.refreshCache();
                mCanvas.drawPath(modifyShell.shadowPath, getPaintForShadow());
                if (modifyShell.thumbBitmap != null) mCanvas.drawBitmap(modifyShell.thumbBitmap, modifyShell.bitmapMatrix, mPaint);
                mPaint.setAlpha(255);
            }
        }
        //锚点图标画在最上层
        mPaint.setAlpha(221);
        for (DraftAnchor anchor : anchorBuff) {
            Rect s = new Rect(0, 0, getIcon_mark().getWidth(), getIcon_mark().getHeight());
            RectF t = anchor.getBounds();
            // SRC_ATOP paints the anchor colour only over the icon's opaque pixels, keeping its
            // shape.
            mPaint.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(anchor.getColor()), BlendModeCompat.SRC_ATOP));
            mCanvas.drawBitmap(getIcon_mark(), s, t, mPaint);
            mPaint.setColorFilter(null);
        }
        mPaint.setAlpha(255);
    }

    private void logFps(Canvas canvas) {
        android.util.Log.d("hantu", "帧率:" + computeFps());
    }

    private void drawGuideLines(Canvas mCanvas, RectF viewPortRectFReal) {
        // The configured spacing passes through toCanvasUnits, dip2px and a division by
        // pixelRatio; the dashes are 3 surface units long. Lines are generated over 0..CANVAS_UNIT
        // with the canvas centre as origin.
        float constantRule = TOOLS.dip2px(getContext(), toCanvasUnits(DraftConfig.guideLineSpacing)) / pixelRatio;
        CGPoint origin = new CGPoint(CANVAS_UNIT / 2, CANVAS_UNIT / 2);
        Paint mPaint = new Paint();
        float dash1 = 3.0F / pixelRatio / getCanvasScale();
        mPaint.setStrokeWidth(dash1);
        mPaint.setColor(getContext().getColor(R.color.TAGBG));
        // Math.round(221.85) gives alpha 222.
        mPaint.setAlpha(Math.round(221.85F));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[]{dash1, dash1, dash1, dash1}, 0));
        drawGridLines(mCanvas, viewPortRectFReal, constantRule, 0F, CANVAS_UNIT, origin, mPaint);
    }

    /**
     * 先画其他元素，再按顺序画笔迹
     */
    private void sortStrokesFirst(List<DraftElement> cacheFactory) {
        // Moves every stroke to the end of the list in ascending order, leaving other elements in
        // front in their original relative order, so strokes are painted over them. The list is
        // changed in place; List.sort is stable, so equal orders keep their positions.
        List<DraftGeneratedElement> strokeMirr = new ArrayList<>();
        for (DraftElement element : cacheFactory) {
            if (element instanceof DraftGeneratedElement) {
                strokeMirr.add((DraftGeneratedElement) element);
            }
        }
        cacheFactory.removeAll(strokeMirr);
        strokeMirr.sort(Comparator.comparingInt(DraftSurfaceView::strokeOrder));
        cacheFactory.addAll(strokeMirr);
    }

    private Picture drawWithGuides(Picture droppedPic, RectF viewPortRectFReal) {
        // The guide picture is played first so the grid lies under the elements.
        Picture guidePic = new Picture();
        drawGuideLines(guidePic.beginRecording(getWidth(), getHeight()), viewPortRectFReal);
        guidePic.endRecording();
        Picture newRecord = new Picture();
        Canvas newRecorder = newRecord.beginRecording(getWidth(), getHeight());
        newRecorder.drawPicture(guidePic);
        newRecorder.drawPicture(droppedPic);
        newRecord.endRecording();
        return newRecord;
    }

    private void onPreviewReady(String taskId, Bitmap bmp, Picture picture) {
        // 过期或操作中丢弃
        if (taskId.equals(previewTaskId) && operationMode == OperationMode.IDLE) {
            android.util.Log.d("hantu", "===== 异步图片 图片置入 ✅");
            previewBitmap = bmp;
            lastViewport = getViewportRectF();
            previewTaskId = "";
            queueBitmapToRender(previewBitmap, 4, true);
            rebuildTiles(picture, lastViewport, 0.15F);
            generateGlobalPreview();
            drawScreen(viewRect);
        } else {
            android.util.Log.d("hantu", "===== 异步图片 图片丢弃 ❌");
        }
    }

    private void drawGridLines(Canvas canvas, RectF viewport, float spacing, float start, float end, CGPoint origin, Paint paint) {
        // Recursive bisection of [start, end]: while the span exceeds twice the spacing, it draws
        // a horizontal line at the midpoint when that midpoint, offset by origin, falls in the
        // viewport's vertical range, then recurses into both halves. Example: spacing 20000 over
        // 0..100000 gives lines at 50000, 25000 and 75000, then stops because spans of 25000 are
        // under 40000.
        float span = end - start;
        if (span > spacing * 2.0F) {
            float middle = start + span / 2.0F;
            if (middle > viewport.top + origin.x && middle < viewport.bottom + origin.y) {
                Path path = new Path();
                path.moveTo(0.0F - origin.x, middle - origin.x);
                path.lineTo(origin.x, middle - origin.x);
                canvas.drawPath(path, paint);
            }
            drawGridLines(canvas, viewport, spacing, start, middle, origin, paint);
            drawGridLines(canvas, viewport, spacing, middle, end, origin, paint);
        }
    }

    /**
     * 后台线程渲染预览图
     */
    private Object renderPreview(List<DraftElement> cacheFactory, Paint touchPapa, RectF viewPortRectFReal, Matrix canvasPros, String targetId) throws Exception {
        // Runs on the executor thread with copies of the element list, paint, viewport and matrix
        // taken on the UI thread, so later UI changes don't reach this render. The result is
        // posted to the main thread; the null return only satisfies Callable.
        Picture preview = new Picture();
        drawElements(preview.beginRecording(getWidth(), getHeight()), cacheFactory, touchPapa);
        preview.endRecording();
        if (DraftConfig.showGuideLines) preview = drawWithGuides(preview, viewPortRectFReal);
        Bitmap bmp = renderPictureBitmap(preview, viewPortRectFReal, canvasPros, 1.0F);
        Picture finalPreview = preview;
        mainHandler.post(() -> onPreviewReady(targetId, bmp, finalPreview));
        return null;
    }

    private void drawSelection(Canvas canvas) {
        // Order: selection bitmap, marching border, then the handle. Dash length and corner radius
        // are converted to canvas units, and dividing dashPhase by scale and pixelRatio keeps the
        // march speed constant on screen. ComposePathEffect rounds the corners before dashing.
        if (selectionBitmap != null) {
            canvas.drawBitmap(selectionBitmap, selectionMatrix, drawPaint);
        }
        float guideLineDashOffset = toCanvasUnits(15) / pixelRatio;
        DashPathEffect dashPath = new DashPathEffect(new float[]{guideLineDashOffset, guideLineDashOffset}, (dashPhase / getCanvasScale() / pixelRatio));
        CornerPathEffect angleEff = new CornerPathEffect(guideLineDashOffset * 2);
        ComposePathEffect composePathEffect = new ComposePathEffect(dashPath, angleEff);
        selectionPaint.setPathEffect(composePathEffect);
        selectionPaint.setStrokeWidth(toCanvasUnits(DraftConfig.selectionStrokeWidth * 2.5F) / pixelRatio);
        canvas.drawPath(selectionPath, selectionPaint);
        canvas.drawBitmap(zoomHandle.bitmap, new Rect(0, 0, zoomHandle.bitmap.getWidth(), zoomHandle.bitmap.getHeight()), zoomHandle.getRect(getCanvasScale()), selectionPaint);
    }

    /**
     * 把当前画面写入稿本的全局预览图，并存盘
     */
    private void bakeShellThumb(Picture[] cacheFactory) {
        // Rebakes only the viewport's part of the shell thumbnail: the stored thumbnail is loaded
        // or a blank previewSize square made, the viewport's area in it is cleared, and the
        // picture drawn in. The matrix is canvasMatrix moved so the canvasBounds corner sits at
        // 0,0, then scaled by previewSize/CANVAS_UNIT/scale, giving previewSize/CANVAS_UNIT
        // overall. Example: previewSize 1000 maps 100000 canvas units to 1000 pixels.
        int final_scale = DraftConfig.previewSize;
        if (currentShell.globalPreview == null) {
            currentShell.globalPreview = DraftGeometry.loadPreview(currentShell.getUuid(), PreviewScope.GLOBAL, getContext(), Bitmap.CompressFormat.PNG);
            if (currentShell.globalPreview == null) {
                currentShell.globalPreview = Bitmap.createBitmap(final_scale, final_scale, Bitmap.Config.ARGB_8888);
            }
        }
        RectF viewPortRectFReal = new RectF(canvasBounds);
        Matrix canvasPros = new Matrix(canvasMatrix);
        //位移
        float[] offset = new float[]{viewPortRectFReal.left, viewPortRectFReal.top};
        canvasPros.mapPoints(offset);
        canvasPros.postTranslate(-offset[0], -offset[1]);

        Canvas bitMapCanvas = new Canvas(currentShell.globalPreview);
        float scale = final_scale / CANVAS_UNIT / getCanvasScale();
        canvasPros.postScale(scale, scale);
        // Selected elements are excluded from visibleElements and so missing from the picture;
        // they are recorded on top of it here.
        if (hasSelection()) { //存在选区，就先画一遍选区
            Picture shot = new Picture();
            Canvas newRecorder = shot.beginRecording(getWidth(), getHeight());
            newRecorder.drawPicture(cacheFactory[0]);
            drawElements(newRecorder, selectedElements, drawPaint);
            shot.endRecording();
            cacheFactory[0] = shot;
        }
        RectF viewport = getViewportRectF();
        canvasPros.mapRect(viewport);
        DraftShell shell = currentShell;
        // The bake and the PNG save run on a new thread with the canvas, matrix and viewport
        // prepared above; when done, an event carries the bitmap and the shell.
        new Thread(() -> {
            // One bake at a time, so two threads never draw into or save the same thumbnail.
            synchronized (DraftSurfaceView.this) {
                Paint clearPaint = new Paint();
                clearPaint.setStyle(Paint.Style.FILL);
                clearPaint.setBlendMode(BlendMode.CLEAR);
                bitMapCanvas.drawRect(viewport, clearPaint);
                bitMapCanvas.setMatrix(canvasPros);
                bitMapCanvas.drawPicture(cacheFactory[0]);
                DraftGeometry.savePreview(shell.getUuid(), PreviewScope.GLOBAL, shell.globalPreview, getContext(), Bitmap.CompressFormat.PNG); //存盘
                Map<String, Object> infos = new HashMap<>();
                infos.put("bmp", shell.globalPreview);
                infos.put("shellInfo", shell);
                NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_gen_draft_preview_done, infos));
            }
        }).start();
    }

    /**
     * 启动帧刷新
     */
    private void startFrameTicker() {
        // The same runnable object is reused, so any queued post of it is removed before it is
        // posted again.
        frameTicker.stopped = true;
        // stopped is cleared only after the old post is removed; a still-queued copy with stopped
        // false would run beside the new one and double the 999 messages.
        frameTicker.stop();
        drawHandler.removeCallbacks(frameTicker);
        frameTicker.stopped = false;
        drawHandler.post(frameTicker);
    }

    private void generateTiles(Picture cacheFactory, Matrix finalCanvasMatrix, float zoomBits) {
        // Runs on a background thread from rebuildTiles. Each tile is rasterized from the picture
        // at the given resolution factor and posted to the main thread, where it is added and
        // uploaded only if tileRects is still the same list; otherwise a newer rebuild replaced it
        // and the bitmap is recycled.
        List<RectF> rects = tileRects;
        for (int i = 0; i < rects.size(); i++) {
            Bitmap bi = renderPictureBitmap(cacheFactory, rects.get(i), finalCanvasMatrix, zoomBits);
            // From list index 4 on, tiles move up one slot, leaving GL slot 4 for the centre
            // preview: indexes 0..3 go to slots 0..3 and 4..7 to slots 5..8.
            int slot = i > 3 ? i + 1 : i;
            mainHandler.post(() -> {
                if (tileRects != rects) {
                    bi.recycle();
                    return;
                }
                tileBitmaps.add(bi);
                queueBitmapToRender(bi, slot, false);
            });
        }
    }

    /**
     * 停止帧刷新
     */
    private void stopFrameTicker() {
        // The ticker's next run sees stopped and returns without reposting; the dash phase
        // restarts at 0 for the next selection.
        if (frameTicker != null) {
            frameTicker.stopped = true;
            frameTicker.stop();
            dashPhase = 0.0F;
        }
    }

    private void loadChildShell(DraftShell shell) {
        // Runs on a worker thread started by enterShell; the data is loaded there, and the zoom
        // animation is posted to the main looper, where the animation handlers run.
        shell.loadData();
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
        mainHandler.post(() -> zoomIntoShell(shell));
    }

    private void loadParentShell(DraftShell shell) {
        // Same as loadChildShell for the parent shell, started by exitToParent.
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_loading_bar_msg, "加载父视图中…"));
        shell.getParentShell().loadData();
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
        mainHandler.post(() -> zoomOutToParent(shell.getParentShell()));
    }

    private static int strokeOrder(DraftGeneratedElement stroke) {
        // addStroke gives each stroke the number of strokes before it, so sorting by this value
        // restores drawing order.
        return stroke.order;
    }

    private void uploadBitmap(Bitmap bitmap, int index, boolean resetTransform) {
        // Runs on the GL thread; rebuildTiles can recycle a tile between queueing and this call,
        // so recycled bitmaps are skipped. resetTransform clears the GL transform for an image
        // that matches the current view.
        if (bitmap.isRecycled()) {
            return;
        }
        cacheView.getRender().setBitmap(bitmap, index);
        if (resetTransform) {
            cacheView.getRender().resetTransform();
        }
    }

    /**
     * 取消未完成的预览任务，启动新的后台预览渲染
     */
    private void startPreviewTask(String taskId) {
        // Takes the snapshot on the UI thread, cancels each earlier task (a running one is
        // interrupted, a queued one never starts) and submits the new one to the single-thread
        // executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            pendingTasks = new HashMap<>();
        }
        Matrix matrix = new Matrix(canvasMatrix);
        RectF viewport = new RectF(getViewportRectF());
        List<DraftElement> elements = new ArrayList<>(visibleElements);
        Paint paint = new Paint(this.drawPaint);
        FutureTask<Object> task = new FutureTask<>(() -> renderPreview(elements, paint, viewport, matrix, taskId));
        for (String key : pendingTasks.keySet()) {
            FutureTask<Object> old = pendingTasks.get(key);
            if (old != null) {
                old.cancel(true);
            }
        }
        pendingTasks.clear();
        executor.execute(task);
        pendingTasks.put(taskId, task);
    }

    private Bitmap getIcon_mark() {
        Bitmap bitmap = iconMarkBitmap;
        if (bitmap != null) {
            return bitmap;
        }
        return iconMarkBitmap = TOOLS.drawableToBitmap(DrawableLoader.load(getContext(), R.drawable.draft_icon_mark));
    }

    private Paint getPaintForShadow() {
        // Fill paint in the background colour whose shadow is offset by the radius in both
        // directions; the shadow layer is set again on each call.
        float radius = TOOLS.sp2px(getContext(), 10.0F);
        Paint paint = this.shadowPaint;
        if (paint != null) {
            paint.setShadowLayer(radius, radius, radius, Color.parseColor("#25000000"));
            return this.shadowPaint;
        }
        this.shadowPaint = new Paint();
        this.shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shadowPaint.setColor(getContext().getColor(R.color.BG));
        this.shadowPaint.setShadowLayer(radius, radius, radius, Color.parseColor("#25000000"));
        return this.shadowPaint;
    }

    private void getViewPortElements() {
        new Date(System.currentTimeMillis());
        // Returns before setupSurface has built the quadtree. Otherwise queries it with the
        // viewport, removes selected elements, which are drawn from selectionBitmap, and puts
        // strokes last.
        if (spatialIndex == null) {
            return;
        }
        visibleElements.clear();
        RectF viewport = getViewportRectF();
        QueryRect query = new QueryRect(viewport.left, viewport.top, viewport.width(), viewport.height());
        visibleElements.addAll(spatialIndex.query(query));
        visibleElements.removeAll(selectedElements);
        sortStrokesFirst(visibleElements);
    }

    private void finishErase() {
        // One DEL record covers the whole gesture; a copy is pushed because the list is cleared
        // next. The quadtree is rebuilt from the shell before the full redraw.
        if (!erasedElements.isEmpty()) {
            undoStack.push(UndoRecord.UndoKind.DEL, new ArrayList<>(erasedElements));
        }
        erasedElements.clear();
        eraserCircle = null;
        lastDirtyRect = null;
        indexShell(spatialIndex, currentShell);
        refreshView();
    }

    private void startAnimation(float deltaX, float deltaY, float deltaScale, float deltaRotation) {
        // Ignored while an animation runs. animStart* begin at the full deltas, so the first step
        // is the full delta minus what remains after one ease.
        if (!animating) {
            RepeatTask ticker = this.animTicker;
            ticker.stopped = false;
            accumulatedScale = 0.0F;
            accumulatedRotation = 0.0F;
            animDeltaX = deltaX;
            animDeltaY = deltaY;
            animDeltaScale = deltaScale;
            animDeltaRotation = deltaRotation;
            animStartX = deltaX;
            animStartY = deltaY;
            animStartScale = deltaScale;
            animStartRotation = deltaRotation;
            animAmount = 1.0F;
            animHandler.postDelayed(ticker, 0L);
            animating = Boolean.TRUE;
        }
    }

    /**
     * 动画的一步：剩余量按缓动系数衰减，把本帧的变化量发给animHandler
     */
    private void stepAnimation() {
        // Exponential ease: the remaining share is multiplied by 1 − ease each frame until it
        // drops under 0.002. Example: at 0.14 that takes 42 frames, at 0.07 it takes 86. Each step
        // is the previous remaining amount minus the current one, so with dx 100 the first step is
        // 14, and the steps add up to the delta minus the final remainder.
        float amount = animAmount;
        if (amount == 0.0F) {
            finishAnimation();
            return;
        }
        animEase = 0.14F;
        if (operationMode == OperationMode.MOVE_TO_CHILD) {
            animEase = 0.07F;
        }
        // amount + (0 − amount)·ease equals amount·(1 − ease).
        animAmount = amount + (0.0F - amount) * animEase;
        if (Math.abs(animAmount - 0.0F) < 0.002F) {
            animAmount = 0.0F;
            finishAnimation();
            return;
        }
        float percent = animAmount * 100.0F;
        float ratio = percent / 100.0F;
        float moveX = animDeltaX * Math.abs(ratio);
        float moveY = animDeltaY * Math.abs(ratio);
        float zoomAmount = animDeltaScale * Math.abs(ratio);
        float rotateAmount = animDeltaRotation * Math.abs(ratio);
        if (animStartX == -1.0F && animStartY == -1.0F) {
            animStartX = -animDeltaX;
            animStartY = -animDeltaY;
            animStartScale = -animDeltaScale;
            animStartRotation = -animDeltaRotation;
        }
        float stepX = animStartX - moveX;
        float stepY = animStartY - moveY;
        float stepScale = animStartScale - zoomAmount;
        float stepRotation = animStartRotation - rotateAmount;
        // Scale steps are summed because animHandler computes the target from startScale;
        // translation and rotation go out as single steps.
        accumulatedScale += stepScale;
        accumulatedRotation += stepRotation;
        Message message = new Message();
        message.what = 0;
        message.obj = new float[]{stepX, stepY, accumulatedScale, stepRotation};
        animHandler.sendMessage(message);
        animStartX = moveX;
        animStartY = moveY;
        animStartScale = zoomAmount;
        animStartRotation = rotateAmount;
    }

    private DraftShell findShell(String uuid, DraftShell shell) {
        // Depth-first search through nested child shells; shell itself is not matched, and null
        // means no descendant has that UUID.
        if (shell.childShells.containsKey(uuid)) {
            return shell.childShells.get(uuid);
        }
        for (String key : shell.childShells.keySet()) {
            DraftShell child = shell.childShells.get(key);
            if (child != null) {
                DraftShell found = findShell(uuid, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void stopAnimationTicker() {
        // Stops the ticker without sending the finish message and re-enables preview rendering.
        animTicker.stop();
        animating = Boolean.FALSE;
        skipPreviewRender = false;
    }

    /**
     * 画布超出屏幕或缩放过度时回弹
     */
    private Boolean fixOverZoom() {
        // Checked in order: canvas off screen → recentre; scale below minScale → recentre, then
        // ask about a parent; scale above 20 → animate back to 19 about the last pinch point.
        // Returns true when one applies, so refreshView skips its redraw and leaves it to the end
        // of the animation.
        if (isCanvasOffScreen()) {
            animateToCanvasCenter(OperationMode.MOVE_NORMAL);
            android.util.Log.w("hantu", "fix_OverZoom:画布超出屏幕");
            return Boolean.TRUE;
        }
        if (getCanvasScale() < minScale) {
            animateToCanvasCenter(OperationMode.MOVE_TO_ASK_CREATE_NEW_PARENT);
            android.util.Log.w("hantu", "fix_OverZoom:过小回弹");
            return Boolean.TRUE;
        }
        if (getCanvasScale() > 20.0F) {
            android.util.Log.w("hantu", "fix_OverZoom:过大回弹");
            CGPoint pivot = new CGPoint(lastZoomPivotX, lastZoomPivotY);
            animateCanvasTo(pivot, pivot, 19.0F, 0.0F, OperationMode.MOVE_NORMAL);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private double computeFps() {
        // Frames per second over up to 100 samples: sample count divided by the time since the
        // oldest sample, measured before the new one is added.
        long now = System.nanoTime();
        double elapsedSec = (now - frameTimes.getFirst().longValue()) / NANOS_PER_SECOND;
        frameTimes.addLast(now);
        if (frameTimes.size() > MAX_FRAME_SAMPLES) {
            frameTimes.removeFirst();
        }
        return elapsedSec > 0.0 ? frameTimes.size() / elapsedSec : 0.0;
    }

    private void indexShell(QuadTree tree, DraftShell shell) {
        // Refills the tree from scratch: strokes (only for a loaded shell with a list), then every
        // child shell, then anchors and model elements. A null child makes requireNonNull throw.
        tree.clear();
        if (shell.isLoaded()) {
            List<DraftGeneratedElement> strokes = shell.strokes;
            if (strokes != null) {
                for (DraftGeneratedElement stroke : strokes) {
                    tree.insert(stroke);
                }
            }
        }
        for (String key : shell.childShells.keySet()) {
            DraftShell child = shell.childShells.get(key);
            Objects.requireNonNull(child);
            tree.insert((DraftElement) child);
        }
        for (DraftElement el : shell.elements) {
            tree.insert(el);
        }
    }

    private Bitmap renderShellBitmap(RectF rect, List<DraftElement> elements) {
        // Rasterizes elements over rect at screen resolution: canvasMatrix scaled by pixelRatio
        // and translated so the rect's top-left lands at 0,0. Example: 200×100 canvas units at
        // scale 0.5 and pixelRatio 2 give 200×100 pixels. A width beyond the longer screen side
        // returns a blank screen-sized bitmap; zero or negative size returns 1×1.
        RectF target = new RectF(rect);
        Matrix matrix = new Matrix(canvasMatrix);
        matrix.postScale(pixelRatio, pixelRatio);
        float[] origin = {target.left, target.top};
        matrix.mapPoints(origin);
        matrix.postTranslate(-origin[0], -origin[1]);
        matrix.mapRect(target);
        int max = Math.max(getWidth(), getHeight());
        int width = Math.round(target.width());
        int height = Math.round(target.height());
        if (width > max) {
            android.util.Log.e("hantu", "图片超出屏幕限制!! " + width);
            return Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.setMatrix(matrix);
            drawElements(canvas, elements, drawPaint);
            return bitmap;
        }
        android.util.Log.e("hantu", "图片<=0 " + width + "/" + height);
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private Bitmap renderPictureBitmap(Picture picture, RectF rect, Matrix matrix, float zoom) {
        // Same mapping as renderShellBitmap with an extra resolution factor applied before the
        // size checks; tiles use 0.15, so a screen-sized tile is 15% as many pixels wide.
        RectF target = new RectF(rect);
        Matrix bitmapMatrix = new Matrix(matrix);
        bitmapMatrix.postScale(pixelRatio, pixelRatio);
        bitmapMatrix.postScale(zoom, zoom);
        float[] origin = {target.left, target.top};
        bitmapMatrix.mapPoints(origin);
        bitmapMatrix.postTranslate(-origin[0], -origin[1]);
        bitmapMatrix.mapRect(target);
        int max = Math.max(getWidth(), getHeight());
        int width = Math.round(target.width());
        int height = Math.round(target.height());
        if (width > max) {
            android.util.Log.e("hantu", "图片超出系统限制!! " + width);
            return Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (width <= 0 || height <= 0) {
            android.util.Log.e("hantu", "图片<=0 " + width + "/" + height);
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(bitmapMatrix);
        canvas.drawPicture(picture);
        return bitmap;
    }

    private void saveDirtyShells(Map<String, DraftShell> shells) {
        // Recurses over copies of each child map; a dirty shell is saved and its UUID removed, and
        // clean shells are still descended into.
        for (String key : shells.keySet()) {
            DraftShell shell = shells.get(key);
            if (shell == null) {
                continue;
            }
            if (dirtyShellIds.contains(shell.getUuid())) {
                shell.save();
                dirtyShellIds.remove(shell.getUuid());
            }
            saveDirtyShells(new HashMap<>(shell.childShells));
        }
    }

    private void generateGlobalPreview() {
        // Bakes only when a recorded preview and a current shell exist.
        if (previewPicture != null && currentShell != null) {
            // The picture is copied before baking, so the worker thread has its own copy.
            Picture[] pictures = {new Picture(previewPicture)};
            bakeShellThumb(pictures);
            return;
        }
        android.util.Log.w("hantu", "genCacheBitmap_GlobalPreview pic 为空");
    }

    private void rebuildTiles(Picture picture, RectF viewport, float zoom) {
        // Old tile bitmaps are recycled and the rect list replaced before the worker starts; the
        // new list object makes posts from an older worker discard their tiles. rings 1 gives
        // eight tiles.
        Picture copy = new Picture(picture);
        Matrix matrix = new Matrix(canvasMatrix);
        for (Bitmap bitmap : tileBitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        tileBitmaps.clear();
        tileRects = computeTileRects(new RectF(viewport), 1);
        new Thread(() -> generateTiles(copy, matrix, zoom)).start();
    }

    /**
     * 延时生成全局预览，连续修改时只在停止后生成一次
     */
    private void scheduleGlobalPreview() {
        // Debounce: the first call starts a one-second countdown and each later call while it runs
        // restarts it, so the bake and the stroke-count notice come one second after the last
        // change. Example: edits at 0 s, 0.4 s and 0.9 s bake at 1.9 s.
        if (previewTimer == null) {
            previewTimer = new CountDownTimer(1000L, 500L) {
                @Override
                public void onFinish() {
                    generateGlobalPreview();
                    previewTimerRunning = false;
                    showInfoNotice(InfoType.STROKE_COUNT);
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            };
        }
        CountDownTimer timer = previewTimer;
        if (timer == null) {
            android.util.Log.e("hantu", "genGlobalPreviewTimer null");
            return;
        }
        if (!previewTimerRunning) {
            previewTimerRunning = true;
            timer.start();
        } else {
            timer.cancel();
            previewTimer.start();
        }
    }

    public CGPoint screenToCanvas(CGPoint point) {
        // Screen pixels are divided by pixelRatio into surface units, then mapped through the
        // inverse of canvasMatrix.
        Matrix inverse = new Matrix();
        canvasMatrix.invert(inverse);
        float[] pts = new float[2];
        pts[0] = point.x / pixelRatio;
        pts[1] = point.y / pixelRatio;
        inverse.mapPoints(pts);
        return new CGPoint(pts[0], pts[1]);
    }

    /**
     * 生成选区静态bitmap，供选区动画循环使用
     */
    public void updateSelectionBitmap() {
        // Re-renders only when no bitmap exists or the selection fits on screen along both axes; a
        // larger one keeps its old bitmap. The matrix turns bitmap pixels into surface units
        // (1/pixelRatio), moves them to the bounds' corner and shrinks by 1/scale about that
        // corner into canvas units. Example: at scale 0.5 and pixelRatio 2, 200 pixels become 100
        // surface units, then 200 canvas units.
        if (!hasSelection()) {
            return;
        }
        RectF screenBounds = mapRectToScreen(selectionBounds);
        if (selectionBitmap == null || screenBounds.width() < getWidth() && screenBounds.height() < getHeight()) {
            selectionBitmap = renderShellBitmap(selectionBounds, selectedElements);
            selectionMatrix = new Matrix();
            selectionMatrix.postScale(1.0F / pixelRatio, 1.0F / pixelRatio);
            selectionMatrix.postTranslate(selectionBounds.left, selectionBounds.top);
            float scaleX = 1.0F / getCanvasScale();
            float scaleY = 1.0F / getCanvasScale();
            selectionMatrix.postScale(scaleX, scaleY, selectionBounds.left, selectionBounds.top);
        }
    }

    /**
     * 设置选区
     */
    public void selectElements(List<DraftElement> elements) {
        // Adds elements not already selected, orders strokes last, then rebuilds outline, bounds
        // and bitmap and starts the marching border; an empty result stops the ticker.
        for (DraftElement el : elements) {
            if (!selectedElements.contains(el)) {
                selectedElements.add(el);
            }
        }
        sortStrokesFirst(selectedElements);
        if (!selectedElements.isEmpty()) {
            selectionOutline = computeSelectionOutline(selectedElements);
            updateSelectionBounds(selectionOutline);
            updateSelectionBitmap();
            startFrameTicker();
        } else {
            stopFrameTicker();
        }
    }

    /**
     * 计算选区外框点
     */
    public List<CGPoint> computeSelectionOutline(List<DraftElement> elements) {
        // A single shell or anchor gets its outline scaled by 1.2 about its centre, and a single
        // model element its convex hull. Otherwise the hull of all points is padded by 12 surface
        // units in canvas units, plus the widest stroke's width, plus shellPadding if a shell is
        // included; each hull edge is widened by that and the hull retaken. One point becomes a
        // square of side 2×padding. Example: scale 0.5 and a widest stroke of 6 canvas units give
        // padding 30.
        if (elements.size() == 1 && elements.get(0) instanceof DraftShell) {
            DraftShell shell = (DraftShell) elements.get(0);
            List<CGPoint> points = shell.getOutlinePoints();
            List<CGPoint> outline = new ArrayList<>();
            Matrix matrix = new Matrix();
            matrix.postScale(1.2F, 1.2F, shell.getBounds().centerX(), shell.getBounds().centerY());
            for (CGPoint point : points) {
                float[] pts = {point.x, point.y};
                matrix.mapPoints(pts);
                outline.add(new CGPoint(pts[0], pts[1]));
            }
            return outline;
        }
        if (elements.size() == 1 && elements.get(0) instanceof DraftAnchor) {
            DraftAnchor anchor = (DraftAnchor) elements.get(0);
            List<CGPoint> points = anchor.getOutlinePoints();
            List<CGPoint> outline = new ArrayList<>();
            Matrix matrix = new Matrix();
            matrix.postScale(1.2F, 1.2F, anchor.getBounds().centerX(), anchor.getBounds().centerY());
            for (CGPoint point : points) {
                float[] pts = {point.x, point.y};
                matrix.mapPoints(pts);
                outline.add(new CGPoint(pts[0], pts[1]));
            }
            return outline;
        }
        if (elements.size() == 1 && elements.get(0) instanceof DraftModelElement) {
            List<CGPoint> points = ((DraftModelElement) elements.get(0)).getPoints();
            return new ConvexHull(points).compute();
        }
        List<CGPoint> points = new ArrayList<>();
        DraftGeneratedElement widest = null;
        float maxWidth = -1.0F;
        boolean hasShell = false;
        for (DraftElement el : elements) {
            points.addAll(el.getPoints());
            if (el instanceof DraftGeneratedElement) {
                DraftGeneratedElement stroke = (DraftGeneratedElement) el;
                float width = stroke.width;
                if (width > maxWidth) {
                    widest = stroke;
                    maxWidth = width;
                }
                continue;
            }
            if (el instanceof DraftShell) {
                hasShell = true;
            }
        }
        List<CGPoint> hull = new ConvexHull(points).compute();
        float padding = 12.0F / getCanvasScale();
        if (widest != null) {
            padding += strokeWidth(widest);
        }
        if (hasShell) {
            padding += DraftConfig.shellPadding;
        }
        if (hull.size() > 1) {
            List<CGPoint> expanded = new ArrayList<>();
            for (int i = 1; i < hull.size(); i++) {
                expanded.addAll(SegmentOutline.outline(hull.get(i - 1), hull.get(i), padding));
            }
            hull = new ConvexHull(expanded).compute();
        } else if (hull.size() == 1) {
            hull.clear();
            CGPoint point = points.get(0);
            hull.add(new CGPoint(point.x - padding, point.y - padding));
            hull.add(new CGPoint(point.x + padding, point.y - padding));
            hull.add(new CGPoint(point.x + padding, point.y + padding));
            hull.add(new CGPoint(point.x - padding, point.y + padding));
        }
        return hull;
    }

    public void addStroke(DraftGeneratedElement stroke) {
        // Nothing is added when the shell has no strokes list.
        List<DraftGeneratedElement> strokes = currentShell.strokes;
        if (strokes == null) {
            return;
        }
        // order is the number of existing strokes, so sortStrokesFirst draws newer strokes later.
        stroke.order = strokes.size();
        addElements(new ArrayList<>(Collections.singletonList(stroke)));
        // Instead of re-rendering the viewport, the stroke is appended to previewPicture in canvas
        // units and painted into previewBitmap in screen pixels (path mapped by canvasMatrix,
        // bitmap canvas scaled by pixelRatio); both caches must already exist from an earlier
        // drawScreen.
        Path path = new Path();
        stroke.getPath().transform(canvasMatrix, path);
        drawPaint.setColor(Color.parseColor(stroke.color));
        drawPaint.setStyle(Paint.Style.STROKE);
        //把新笔迹追加到缓存的画面上
        Picture picture = new Picture();
        picture.requiresHardwareAcceleration();
        Canvas canvas = picture.beginRecording(getWidth(), getHeight());
        drawPaint.setStrokeWidth(strokeWidth(stroke));
        canvas.drawPicture(previewPicture);
        canvas.drawPath(stroke.getPath(), drawPaint);
        picture.endRecording();
        previewPicture = picture;
        Canvas bitmapCanvas = new Canvas(previewBitmap);
        bitmapCanvas.setMatrix(getMatrixWithRatio());
        drawPaint.setStrokeWidth(screenStrokeWidth(stroke));
        bitmapCanvas.drawPath(path, drawPaint);
        // The GL transform is not reset, since the image still matches the same view.
        queueBitmapToRender(previewBitmap, 4, false);
        RectF dirty = DraftGeometry.getStrokeBounds(stroke.getPath(), strokeWidth(stroke));
        canvasMatrix.mapRect(dirty);
        // Only the stroke's bounds, padded by its width and mapped to the surface, are repainted.
        drawScreen(DraftGeometry.toRect(dirty));
        undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(Arrays.asList(new DraftGeneratedElement[]{stroke})));
        // A pending async render was started without this stroke, so a new one replaces it.
        if (!TextUtils.isEmpty(previewTaskId)) {
            previewTaskId = TOOLS.createNewUUID();
            startPreviewTask(previewTaskId);
        }
    }

    /**
     * 判断按下的位置落在缩放手柄、选区内还是空白处
     */
    public Activity_draft.TouchAction hitTest(CGPoint point, boolean isPen, boolean forceFinger) {
        // Pen input yields pen actions only when forceFinger is false; without a selection the
        // press draws or clicks.
        if (!hasSelection()) {
            return isPen && !forceFinger ? Activity_draft.TouchAction.PEN_DRAW : Activity_draft.TouchAction.FINGER_CLICK;
        }
        CGPoint canvasPoint = screenToCanvas(point);
        // The handle is tested before the outline, so a press on it scales and rotates rather than
        // drags; the gesture state is reset to the handle centre.
        RectF handleRect = zoomHandle.getRect(getCanvasScale());
        if (handleRect.contains(canvasPoint.x, canvasPoint.y)) {
            float[] params = new float[4];
            float unset = unsetValue;
            params[0] = unset;
            params[1] = unset;
            params[2] = unset;
            params[3] = unset;
            transformParams = params;
            pinchPoints = new CGPoint[]{new CGPoint(handleRect.centerX(), handleRect.centerY()), new CGPoint(handleRect.centerX(), handleRect.centerY())};
            dragOffset.setXY(0.0F, 0.0F);
            return isPen && !forceFinger ? Activity_draft.TouchAction.PEN_ZOOM_ELE : Activity_draft.TouchAction.FINGER_CLICK_ZOOM_ELE;
        }
        if (DraftGeometry.containsPoint(this.selectionOutline, canvasPoint)) {
            dragOffset.setXY(0.0F, 0.0F);
            return isPen && !forceFinger ? Activity_draft.TouchAction.PEN_DRAG_ELE : Activity_draft.TouchAction.FINGER_CLICK_DRAG_ELE;
        }
        return isPen && !forceFinger ? Activity_draft.TouchAction.PEN_DRAW : Activity_draft.TouchAction.FINGER_CLICK;
    }

    public void addModelElement(CGPoint point, basicModel model, String text) {
        // Creates the element at the touched canvas point, records it for undo and makes it the
        // only selection.
        CGPoint canvasPoint = screenToCanvas(point);
        DraftModelElement element = new DraftModelElement(getContext(), currentShell, model, text, canvasPoint, canvasMatrix, pixelRatio);
        List<DraftElement> list = new ArrayList<>(Collections.singletonList(element));
        addElements(list);
        undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(list));
        clearSelection();
        selectElements(list);
    }

    /**
     * 手指移动(拖动)画布
     *
     * @param dx 手指移动 X 距离
     * @param dy 手指移动 Y 距离
     */
    public void panCanvas(float dx, float dy) {
        // Screen-pixel deltas become surface units for canvasMatrix; the GL renderer moves by the
        // same amount in pixels.
        canvasMatrix.postTranslate(dx / pixelRatio, dy / pixelRatio);
        GLCacheImageSurfaceView view = cacheView;
        if (view != null) {
            view.getRender().translate(dx, dy);
        }
    }

    public CGPoint canvasToScreen(CGPoint point) {
        // Inverse of screenToCanvas: map through canvasMatrix, then multiply by pixelRatio.
        float[] pts = {point.x, point.y};
        canvasMatrix.mapPoints(pts);
        return new CGPoint(pts[0] * pixelRatio, pts[1] * pixelRatio);
    }

    public RectF mapRectToScreen(RectF rect) {
        // Maps only two corners, so under canvas rotation the result is the rectangle they span
        // rather than a bounding box.
        CGPoint topLeft = canvasToScreen(new CGPoint(rect.left, rect.top));
        CGPoint bottomRight = canvasToScreen(new CGPoint(rect.right, rect.bottom));
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    public float strokeWidth(DraftGeneratedElement stroke) {
        // Width in canvas units: the recorded width divided by the canvas scale when the stroke
        // was made, which finishTouch passes in. Example: width 4 drawn at scale 0.5 is 8 canvas
        // units and looked 4 wide at that zoom.
        return stroke.width / stroke.scale;
    }

    /**
     * 双指画布缩放
     *
     * @param factor 缩放系数， factor>1 放大, factor<1 缩小
     * @param x      缩放中心点屏幕坐标 x
     * @param y      缩放中心点屏幕坐标 y
     */
    public void zoomCanvas(float factor, float x, float y) {
        // The pivot is stored for fixOverZoom's snap-back; a factor above 1 zooms in.
        lastZoomPivotX = x;
        lastZoomPivotY = y;
        canvasMatrix.postScale(factor, factor, x / pixelRatio, y / pixelRatio);
        GLCacheImageSurfaceView view = cacheView;
        if (view != null) {
            view.getRender().scale(factor, x, y);
        }
    }

    public Rect toSurfaceRect(RectF rect) {
        // Maps a canvas-unit rect to a surface rect through DraftGeometry.toRect.
        RectF mapped = new RectF(rect);
        canvasMatrix.mapRect(mapped);
        return DraftGeometry.toRect(mapped);
    }

    public void flingCanvas(CGPoint velocity, float x, float y) {
        // Flings under 10 on both axes are ignored; otherwise the canvas glides three times the
        // velocity, keeping its scale and turning rotation back to 0.
        if (Math.abs(velocity.x) < 10.0F && Math.abs(velocity.y) < 10.0F) {
            return;
        }
        animateCanvasTo(new CGPoint(x, y), new CGPoint(velocity.x * 3.0F + x, velocity.y * 3.0F + y), getCanvasScale(), 0.0F,
                OperationMode.MOVE_NORMAL);
    }

    public void enterShell(DraftShell shell) {
        // A loaded shell is zoomed into at once; otherwise loading runs on a new thread.
        if (shell.isLoaded()) {
            zoomIntoShell(shell);
        } else {
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
            new Thread(() -> loadChildShell(shell)).start();
        }
    }

    public void clearSelection() {
        // Resets the selection fields; the frame ticker stops itself on its next tick once the
        // list is empty.
        selectionBitmap = null;
        selectedElements.clear();
        selectionOutline.clear();
        selectionBounds = null;
        selectionPath = null;
        zoomHandle = null;
        lastDirtyRect = null;
    }

    public void addShell(CGPoint point, book_drafts draft) {
        // Places a new shell for draft at the touched point, records it for undo and selects it.
        CGPoint canvasPoint = screenToCanvas(point);
        DraftShell shell = new DraftShell(getContext(), draft, pixelRatio, false, new HashSet<>());
        shell.placeAt(canvasPoint, canvasMatrix, pixelRatio);
        List<DraftElement> list = new ArrayList<>(Collections.singletonList(shell));
        addElements(new ArrayList<>(list));
        undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(list));
        clearSelection();
        selectElements(list);
    }

    public void undo() {
        // Reverses the top record: ADD removes, DEL re-adds to the current shell, position moves
        // by the negated offset (a copy, so the record keeps its value for redo), matrix applies
        // the inverse, and colour restores each stroke's old colour by id.
        if (!undoStack.canUndo()) {
            return;
        }
        UndoRecord record = undoStack.popUndo();
        if (record.kind.equals(UndoRecord.UndoKind.ADD)) {
            removeElements((List) record.payload);
        } else if (record.kind.equals(UndoRecord.UndoKind.DEL)) {
            addElements((List) record.payload);
        } else if (record.kind.equals(UndoRecord.UndoKind.MODIFY_POSITION)) {
            Object[] payload = (Object[]) record.payload;
            List list = (List) payload[0];
            CGPoint offset = ((CGPoint) payload[1]).copy();
            offset.setX(-offset.x);
            offset.setY(-offset.y);
            moveElements(list, offset);
        } else if (record.kind.equals(UndoRecord.UndoKind.MODIFY_MATRIX)) {
            Object[] payload = (Object[]) record.payload;
            List list = (List) payload[0];
            Matrix matrix = new Matrix((Matrix) payload[1]);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            transformElements(list, inverse);
        } else if (record.kind.equals(UndoRecord.UndoKind.MODIFY_COLOR)) {
            List payload = (List) record.payload;
            List list = (List) payload.get(0);
            Map oldColors = (Map) payload.get(1);
            if (oldColors != null && oldColors.size() != 0) {
                for (DraftElement element : (List<DraftElement>) list) {
                    if (element instanceof DraftGeneratedElement) {
                        DraftGeneratedElement stroke = (DraftGeneratedElement) element;
                        if (oldColors.containsKey(stroke.getId())) {
                            applyColor(Arrays.asList(new DraftElement[]{stroke}), (String) oldColors.get(stroke.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 新建一个父稿本，把当前稿本放入其中
     */
    public void createParentShell(DraftShell shell) {
        // Wraps shell in a new shell: the draft record copies the book and index with an extended
        // title, the matrix is reset to scale 10 about the surface centre, shell is placed at that
        // centre and linked both ways, the draft is stored and the view switches to the parent.
        book_drafts draft = book_drafts.initWithBook_uuid(shell.getBookUuid());
        draft.setTitle(shell.getTitle() + "(拓展)");
        draft.setDraft_index(shell.getDraftIndex());
        DraftShell parent = new DraftShell(getContext(), draft, pixelRatio, true, new HashSet<>());
        canvasMatrix = new Matrix();
        CGPoint center = new CGPoint(getWidth() / 2.0F / pixelRatio, getHeight() / 2.0F / pixelRatio);
        canvasMatrix.postScale(10.0F, 10.0F, center.x, center.y);
        shell.placeAt(center, canvasMatrix, pixelRatio);
        parent.childShells.put(shell.getUuid(), shell);
        BookDatabase.getInstance().addBookDraft(draft, Boolean.FALSE);
        shell.setParentShell(parent);
        setNowShell_And_UpdatePanZoom(parent);
        Toasty.success(getContext(), "拓展了新空间", 0, true).show();
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_create_parent_done, draft.getUuid()));
    }

    public void exitToParent(DraftShell shell) {
        // A loaded parent is zoomed out to at once; otherwise loading runs on a new thread.
        if (shell.getParentShell().isLoaded()) {
            zoomOutToParent(currentShell.getParentShell());
        } else {
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
            new Thread(() -> loadParentShell(shell)).start();
        }
    }

    public void animateToCreateParent() {
        // Animates the canvas centre to the screen centre at a fifth of minScale times pixelRatio,
        // then creates the parent.
        animateCanvasTo(canvasToScreen(new CGPoint(canvasBounds.centerX(), canvasBounds.centerY())), new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F), minScale / 5.0F * pixelRatio,
                0.0F, OperationMode.MOVE_TO_CREATE_NEW_PARENT);
    }

    public void zoomOutToParent(DraftShell shell) {
        // Uses the state zoomIntoShell saved: without it the canvas shrinks to a fifth of minScale
        // at the screen centre. With it, the canvas returns to the point the child was entered
        // from, at a scale where CANVAS_UNIT spans the child's old on-screen side in surface
        // units. Example: oldLength 400 and pixelRatio 2 give 0.002. The angle re-applies the
        // shell's rotation.
        pendingShell = shell;
        CGPoint from = canvasToScreen(new CGPoint(canvasBounds.centerX(), canvasBounds.centerY()));
        CGPoint to = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
        float angle = currentShell.getRotation();
        float targetScale = minScale / 5.0F;
        if (shellStateMap.get(currentShell.getUuid() + "_p") != null) {
            to = (CGPoint) shellStateMap.get(currentShell.getUuid() + "_p");
            targetScale = (float) ((Double) shellStateMap.get(currentShell.getUuid() + "_oldLength") / 100000.0 / pixelRatio);
        }
        animateCanvasTo(from, to, targetScale, angle, OperationMode.MOVE_TO_PARENT);
    }

    public void refreshView() {
        // Does nothing when fixOverZoom starts a corrective animation. A pending async preview
        // keeps the old cached image on screen; otherwise the caches are dropped and drawScreen
        // renders synchronously.
        if (!fixOverZoom()) {
            if (TextUtils.isEmpty(previewTaskId)) {
                previewPicture = null;
                previewBitmap = null;
            }
            getViewPortElements();
            drawScreen(viewRect);
        }
    }

    public DraftAnchor addAnchor(CGPoint point, String name, String color) {
        CGPoint canvasPoint = screenToCanvas(point);
        DraftAnchor anchor = new DraftAnchor(currentShell, name, color, canvasPoint, canvasMatrix, pixelRatio);
        List<DraftElement> list = new ArrayList<>(Collections.singletonList(anchor));
        addElements(list);
        undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(list));
        clearSelection();
        selectElements(list);
        return anchor;
    }

    public void openShellById(String uuid) {
        // Searches descendants of the current shell, loads the data on the caller's thread and
        // fits CANVAS_UNIT to the longer screen side.
        DraftShell shell = findShell(uuid, currentShell);
        if (shell == null) {
            return;
        }
        shell.loadData();
        canvasMatrix = new Matrix();
        float scale = Math.max(getWidth(), getHeight()) / CANVAS_UNIT;
        canvasMatrix.postScale(scale / pixelRatio, scale / pixelRatio, getWidth() / 2.0F / this.pixelRatio, getHeight() / 2.0F / this.pixelRatio);
        setNowShell_And_UpdatePanZoom(shell);
    }

    public void clearScreen() {
        Canvas canvas = null;
        try {
            // Fills the whole surface with the background colour; errors are ignored.
            canvas = surfaceHolder.lockCanvas();
            canvas.drawColor(getContext().getColor(R.color.BG));
        } catch (Exception ignored) {
        } finally {
            if (getHolder().getSurface().isValid() && canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 按屏幕尺寸初始化画布
     */
    public void setupSurface(int width, int height) {
        // Surface size is the view width times the configured density factor, keeping the aspect
        // ratio, and pixelRatio is view width over surface width. canvasBounds and the quadtree
        // are made only on the first call. Example: 1080×2160 with factor 0.5 gives 540×1080,
        // pixelRatio 2 and minScale 0.0054.
        android.util.Log.d("hantu", "屏幕适配中 surfaceChanged  wh = " + width + "," + height + " canvas");
        Context context = getContext();
        float widthF = width;
        int scaledWidth = (int) scaleForDensity(context, widthF);
        surfaceWidth = scaledWidth;
        surfaceHeight = (int) (scaledWidth / (widthF / height));
        pixelRatio = widthF / scaledWidth;
        getHolder().setFixedSize(surfaceWidth, surfaceHeight);
        canvasMatrix = getMatrixWithRatio();
        viewRect = new Rect(0, 0, (int) (getWidth() / pixelRatio), (int) (getHeight() / pixelRatio));
        if (canvasBounds == null) {
            canvasBounds = new RectF(viewRect.centerX() - 50000.0F, viewRect.centerY() - 50000.0F, viewRect.centerX() + 50000.0F,
                    viewRect.centerY() + 50000.0F);
            spatialIndex = new QuadTree(new QueryRect(canvasBounds.left, canvasBounds.top, canvasBounds.width(), canvasBounds.height()), 0);
        }
        minScale = Math.min(surfaceWidth, surfaceHeight) / CANVAS_UNIT;
        // zoomStep solves (1+zoomStep)^100 = 20/minScale, so the 100 displayed steps run from
        // minScale to 20; middleScale is step 50, the geometric mean √(20·minScale). Example:
        // minScale 0.0054 gives about 0.329.
        zoomStep = (float) (Math.pow(20.0F / minScale, 0.01F) - 1.0);
        middleScale = (float) (minScale * Math.pow(zoomStep + 1.0F, 50.0));
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_surface_view_prepared_done, ""));
    }

    public boolean isInSelection(CGPoint point) {
        // False with no selection or outline; otherwise tests the touch point in canvas units
        // against the outline polygon.
        if (selectedElements.size() == 0) {
            return false;
        }
        if (selectionOutline == null) {
            return false;
        }
        CGPoint canvasPoint = screenToCanvas(point);
        return DraftGeometry.containsPoint(selectionOutline, canvasPoint);
    }

    public boolean hasSelection() {
        return selectedElements.size() > 0;
    }

    void drawQuadTree(QuadTree tree, Canvas canvas) {
        // Debug drawing: outlines each leaf of the quadtree in yellow, 3 surface units wide;
        // changes drawPaint.
        QueryRect bounds = tree.bounds;
        drawPaint.setColor(Color.YELLOW);
        drawPaint.setStrokeWidth(3.0F / pixelRatio / getCanvasScale());
        if (tree.children.size() == 0) {
            canvas.drawRect(new RectF(bounds.x, bounds.y, bounds.width + bounds.x, bounds.height + bounds.y), drawPaint);
        } else {
            for (int i = 0; i < tree.children.size(); i++) {
                drawQuadTree(tree.children.get(i), canvas);
            }
        }
    }

    public void drawViewportDebug(Canvas canvas, RectF rect) {
        // Debug drawing of the viewport and rect in light grey; changes drawPaint.
        drawPaint.setColor(Color.LTGRAY);
        drawPaint.setStrokeWidth(3.0F / pixelRatio / getCanvasScale());
        canvas.drawRect(getViewportRectF(), drawPaint);
        canvas.drawRect(rect, drawPaint);
    }

    public void newDraft() {
        // The new id is set before refreshView, so the existing preview stays on screen while the
        // async render runs.
        operationMode = OperationMode.IDLE;
        previewTaskId = TOOLS.createNewUUID();
        refreshView();
        startPreviewTask(previewTaskId);
    }

    public void panBy(CGPoint last, CGPoint current) {
        // Pans without re-rendering; drawScreen shows the cached preview moved by the matrix.
        operationMode = OperationMode.PAN;
        panCanvas(current.x - last.x, current.y - last.y);
        drawScreen(viewRect);
    }

    public void saveScreenshot() {
        // Renders the selected elements over the viewport, flattens them onto the background
        // colour and saves the result to the gallery.
        if (!hasSelection()) {
            return;
        }
        Bitmap thumb = renderShellBitmap(getViewportRectF(), selectedElements);
        Bitmap out = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(getContext().getColor(R.color.BG));
        c.drawBitmap(thumb, 0, 0, null);
        TOOLS.saveImageToGallery(getContext(), out, 95);
        out.recycle();
        Toasty.success(getContext(), "已保存到相册", 0).show();
    }

    public void resetView() {
        // Drops a selection too large to rasterize and re-renders the selection bitmap for the new
        // scale, then redraws from cache and starts an async render; the id is set first so the
        // old preview stays visible until the render arrives.
        fitSelectionIfLarge();
        updateSelectionBitmap();
        operationMode = OperationMode.IDLE;
        previewTaskId = TOOLS.createNewUUID();
        refreshView();
        startPreviewTask(previewTaskId);
        showInfoNotice(InfoType.ZOOM_AND_NAME);
    }

    public void changeSelectionColor(String color) {
        // Only strokes are recoloured; the undo payload is [strokes, old colours by id, new
        // colours by id]. Reselecting rebuilds the selection bitmap in the new colour.
        if (!hasSelection()) {
            return;
        }
        List list = new ArrayList<>();
        Map oldColors = new HashMap<>();
        Map newColors = new HashMap<>();
        for (int i = 0; i < selectedElements.size(); i++) {
            DraftElement element = selectedElements.get(i);
            if (element instanceof DraftGeneratedElement) {
                list.add(element);
                DraftGeneratedElement stroke = (DraftGeneratedElement) element;
                oldColors.put(stroke.getId(), stroke.getColor());
                newColors.put(stroke.getId(), color);
            }
        }
        if (list.size() == 0) {
            return;
        }
        applyColor(list, color);
        List payload = new ArrayList<>();
        payload.add(new ArrayList(list));
        payload.add(oldColors);
        payload.add(newColors);
        undoStack.push(UndoRecord.UndoKind.MODIFY_COLOR, payload);
        clearSelection();
        selectElements(list);
    }

    public void pinchCanvas(CGPoint[] lastPoints, CGPoint[] currentPoints) {
        // Pans by the movement of the midpoint, then zooms by the distance ratio about the new
        // midpoint; changes above 40% in one event are treated as stray touches and skipped.
        operationMode = OperationMode.PAN;
        try {
            float lastDist = TOOLS.getDisFrom2Point(lastPoints[0], lastPoints[1]);
            float currentDist = TOOLS.getDisFrom2Point(currentPoints[0], currentPoints[1]);
            CGPoint lastCenter = TOOLS.getCentPoint(lastPoints[0], lastPoints[1]);
            CGPoint currentCenter = TOOLS.getCentPoint(currentPoints[0], currentPoints[1]);
            // Scale change relative to the last distance, applied as factor change + 1.
            // Example: 200 px to 250 px gives 0.25 and a factor of 1.25.
            float change = (currentDist - lastDist) / lastDist;
            if (Math.abs(change) > 0.4) {
                android.util.Log.d("hantu", "误触:" + change);
                return;
            }
            CGPoint move = new CGPoint(currentCenter.x - lastCenter.x, currentCenter.y - lastCenter.y);
            panCanvas(move.x, move.y);
            zoomCanvas(change + 1.0F, currentCenter.x, currentCenter.y);
            drawScreen(viewRect);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制选中的子稿，放在其右侧
     */
    public void duplicateSelection() {
        // Duplicates a single selected shell only, loading it on this thread if needed. The copy
        // moves right by the bounds' width (top-right minus top-left), then is added, selected and
        // put in the clipboard.
        if (selectedElements.size() != 1 || !(selectedElements.get(0) instanceof DraftShell)) return;
        DraftShell savedShellInfo = (DraftShell) selectedElements.get(0);
        if (!savedShellInfo.isLoaded()) {
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
            savedShellInfo.loadData();
            NotificationBus.getInstance().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
        }
        DraftShell shellElement = new DraftShell(savedShellInfo, getContext());
        RectF b = savedShellInfo.getBounds();
        CGPoint start = new CGPoint(b.left, b.top);            //左上角一点
        CGPoint end = new CGPoint(b.right, b.top);      //右上角一点
        CGPoint ax = new CGPoint(end.x - start.x, end.y - start.y);
        shellElement.offset(ax.x, ax.y);
        List<DraftElement> finalClipboard = new ArrayList<>(Collections.singletonList(shellElement));
        addElements(finalClipboard);
        undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(finalClipboard));
        clearSelection();
        selectElements(finalClipboard);
        copySelection(pasteMode);
        refreshView();
    }

    public boolean copySelection(Activity_draft.PasteMode mode) {
        // A cut marks the shell dirty at once. Over 1000 elements the copy is refused and the
        // selection cleared; otherwise the references and the mode are stored.
        if (mode == Activity_draft.PasteMode.PASTE_CUT) {
            markShellDirty();
        }
        if (selectedElements != null) {
            clipboard.clear();
            if (selectedElements.size() > 1000) {
                Toasty.error(getContext(), "复制内容过多 复制失败").show();
                clearSelection();
                refreshView();
                return false;
            }
            pasteMode = mode;
            clipboard.addAll(selectedElements);
            return true;
        }
        return false;
    }

    public CGPoint getCanvasOffset() {
        // Translation entries of canvasMatrix, in surface units.
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        float transX = values[2];
        float transY = values[5];
        return new CGPoint(transX, transY);
    }

    public float getCanvasRotation() {
        // Angle from atan2 of the skew-x and scale-x entries, converted to degrees and rounded to
        // whole degrees. After postRotate by +θ, Android stores −sin θ in skew-x, so this reads
        // −θ.
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        return Math.round(Math.atan2(values[1], values[0]) * 57.29577951308232);
    }

    public float getCanvasScale() {
        // Length of the matrix's first column, which rotation does not change. Example: scale 2
        // rotated 90° gives entries 0 and 2, result 2.
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        float scaleX = values[0];
        float skewY = values[3];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    public Matrix getMatrixWithRatio() {
        // Pure pixelRatio scale, from surface units to screen pixels; used for the starting matrix
        // and when drawing into previewBitmap.
        Matrix matrix = new Matrix();
        matrix.postScale(pixelRatio, pixelRatio);
        return matrix;
    }

    public Matrix getMatrix_ZoomCentRatio() {
        // Scale matrix at middleScale.
        Matrix matrix = new Matrix();
        matrix.postScale(middleScale, middleScale);
        return matrix;
    }

    public DraftElement getNowSelect_OneEle() {
        // The single selected element, or null for none or several.
        List<DraftElement> selected = selectedElements;
        if (selected != null && selected.size() == 1) {
            return selectedElements.get(0);
        }
        return null;
    }

    public RectF getSelectedRectF() {
        // Screen rectangle of the selection, or an empty rect when there is none.
        RectF bounds = selectionBounds;
        if (bounds == null) {
            return new RectF();
        }
        return mapRectToScreen(bounds);
    }

    public Activity_draft.SelectMenuType getSingleClickEleMenuType() {
        // Menu chosen by the single selected type; several elements or a single stroke give
        // SEL_NORMAL.
        if (!hasSelection()) {
            return Activity_draft.SelectMenuType.SEL_NONE;
        }
        if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftShell) {
            return Activity_draft.SelectMenuType.SEL_ONLY_ONE_DRAFT_SHELL;
        }
        if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftAnchor) {
            return Activity_draft.SelectMenuType.SEL_ONE_MARK_OR_DRAFT_MODEL;
        }
        if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftModelElement) {
            return Activity_draft.SelectMenuType.SEL_ONLY_ONE_BASIC_MODEL;
        }
        return Activity_draft.SelectMenuType.SEL_NORMAL;
    }

    public Boolean[] getUndo_reDo_State() {
        // [canUndo, canRedo].
        return new Boolean[]{undoStack.canUndo(), undoStack.canRedo()};
    }

    RectF getViewportRectF() {
        // Maps the four screen corners to canvas units (paddings are 0) and takes left, top, right
        // and bottom from four different corners; without rotation this is exactly the visible
        // area.
        float verticalPadding = TOOLS.dip2px(getContext(), 0.0F);
        float horizontalPadding = TOOLS.dip2px(getContext(), 0.0F);
        CGPoint topLeft = new CGPoint(horizontalPadding + 0.0F, 0.0F + verticalPadding);
        CGPoint topRight = new CGPoint(getWidth() - horizontalPadding, verticalPadding);
        CGPoint bottomRight = new CGPoint(getWidth() - horizontalPadding, getHeight() - verticalPadding);
        CGPoint bottomLeft = new CGPoint(horizontalPadding, getHeight() - verticalPadding);
        CGPoint mappedTopLeft = screenToCanvas(topLeft);
        CGPoint mappedTopRight = screenToCanvas(topRight);
        CGPoint mappedBottomRight = screenToCanvas(bottomRight);
        CGPoint mappedBottomLeft = screenToCanvas(bottomLeft);
        return new RectF(mappedTopLeft.x, mappedTopRight.y, mappedBottomRight.x, mappedBottomLeft.y);
    }

    /**
     * 拖动之后的落笔
     */
    public void commitMove() {
        // Applies the drag to the elements, records copies for undo, shifts the outline in place
        // and rebuilds the quadtree; updateSelectionBounds keeps the handle, which dragSelection
        // already moved.
        moveElements(selectedElements, dragOffset);
        Object[] payload = new Object[]{new ArrayList<>(selectedElements), dragOffset.copy()};                   //记录payload
        undoStack.push(UndoRecord.UndoKind.MODIFY_POSITION, payload);
        for (CGPoint point : selectionOutline) {
            point.setXY(point.x + dragOffset.x, point.y + dragOffset.y);
        }
        updateSelectionBounds(selectionOutline);
        indexShell(spatialIndex, currentShell);
        operationMode = OperationMode.IDLE;
    }

    public void deleteSelection() {
        // The undo record copies the list because clearSelection empties it next.
        if (selectedElements != null) {
            removeElements(selectedElements);
            undoStack.push(UndoRecord.UndoKind.DEL, new ArrayList<>(selectedElements));
            clearSelection();
            refreshView();
        }
    }

    public float scaleForDensity(Context unusedContext, float siz) {
        // Multiplies by the configured density factor; see setupSurface.
        return siz * DraftConfig.densityScales[DraftConfig.densityLevel];
    }

    /**
     * 拖动选区
     */
    public void dragSelection(CGPoint last, CGPoint current) {
        // Visual only until commitMove: the offset accumulates in canvas units, while the
        // selection bitmap and path move by the screen delta converted through scale and
        // pixelRatio. The handle moves by the canvas delta, and the previous and current dirty
        // areas are repainted.
        operationMode = OperationMode.PAN;
        CGPoint from = screenToCanvas(last);
        CGPoint to = screenToCanvas(current);
        float x = to.x - from.x;
        float y = to.y - from.y;
        dragOffset.setXY(dragOffset.x + x, dragOffset.y + y);
        float screenDx = current.x - last.x;
        float screenDy = current.y - last.y;
        selectionMatrix.postTranslate(screenDx / getCanvasScale() / pixelRatio, screenDy / getCanvasScale() / pixelRatio);
        Matrix m = new Matrix();
        m.postTranslate(screenDx / getCanvasScale() / pixelRatio, screenDy / getCanvasScale() / pixelRatio);
        selectionPath.transform(m);
        ZoomHandle handle = zoomHandle;
        handle.setPosition(new CGPoint(handle.position.x + x, handle.position.y + y));
        drawScreen(getDirtyRect(selectionPath, canvasMatrix));
    }

    /**
     * 把剪贴板内容粘贴到点击位置
     */
    public void pasteClipboard(CGPoint point) {
        // Places clipboard contents so their bounding top-left lands on the tapped point, skipping
        // the current shell itself. Each item is copied into the current shell; cut items and any
        // shell are also removed from their origin, so shells move instead of duplicating. The DEL
        // record is pushed before the ADD, and the pasted copies become the selection and the new
        // clipboard.
        if (!clipboard.isEmpty()) {
            List<DraftElement> pasted = new ArrayList<>();
            List<DraftElement> moved = new ArrayList<>();
            List<CGPoint> points = new ArrayList<>();
            for (DraftElement el : clipboard) {
                points.addAll(el.getPoints());
            }
            RectF bounds = DraftGeometry.getBounds(points);
            CGPoint origin = new CGPoint(bounds.left, bounds.top);
            CGPoint target = screenToCanvas(point);
            CGPoint offset = new CGPoint(target.x - origin.x, target.y - origin.y);
            for (DraftElement el : clipboard) {
                if (el instanceof DraftShell && ((DraftShell) el).getUuid().equals(currentShell.getUuid())) {
                    continue;
                }
                pasted.add(el.copyTo(currentShell));
                //剪切的元素和子稿需要从原位置移除
                if (pasteMode != Activity_draft.PasteMode.PASTE_CUT && !(el instanceof DraftShell)) {
                    continue;
                }
                moved.add(el);
            }
            if (!moved.isEmpty()) {
                removeElements(moved);
                undoStack.push(UndoRecord.UndoKind.DEL, new ArrayList<>(moved));
            }
            if (!pasted.isEmpty()) {
                for (DraftElement el : pasted) {
                    el.offset(offset.x, offset.y);
                }
                addElements(pasted);
                undoStack.push(UndoRecord.UndoKind.ADD, new ArrayList<>(pasted));
            }
            if (!pasted.isEmpty() || !moved.isEmpty()) {
                clearSelection();
                selectElements(pasted);
                copySelection(pasteMode);
                if (!moved.isEmpty()) {
                    Toasty.normal(getContext(), moved.size() + " 个元素移动了位置", 0).show();
                }
                refreshView();
            }
        } else {
            BookDatabase.getInstance().showMessage("粘贴板没有东西", BookDatabase.MSG_NORMAL);
        }
    }

    public void finishTouch(List<CGPoint> points, Activity_draft.DraftTool tool) {
        // Pen points are converted and clipped to canvasBounds, and the stroke records the current
        // scale for its width; the selector runs a lasso selection; the eraser finishes its
        // gesture.
        if (tool == Activity_draft.DraftTool.PEN) {
            addStroke(new DraftGeneratedElement(currentShell, DraftConfig.penWidth, DraftConfig.penColor, getCanvasScale(), filterPointsInViewport(points)));
        } else if (tool == Activity_draft.DraftTool.SELECTOR) {
            selectInLasso(filterPointsInViewport(points));
            refreshView();
        } else if (tool == Activity_draft.DraftTool.ERASER) {
            finishErase();
        }
        operationMode = OperationMode.IDLE;
    }

    /**
     * 动画移动画布
     */
    public void animateCanvasTo(CGPoint selfStartPos, CGPoint endAnimatePos, float endScale, float endAngle, OperationMode targetMode) {
        // Ignored while animating, and then the mode is not changed either. Deltas are in screen
        // pixels; scale and rotation deltas are current minus target, which the frames consume to
        // land on the target.
        if (animating) return;
        operationMode = targetMode;
        float baseDeltaX = endAnimatePos.x - selfStartPos.x;
        float baseDeltaY = endAnimatePos.y - selfStartPos.y;
        startScale = getCanvasScale();
        startPivot = selfStartPos.copy();
        startAnimation(baseDeltaX, baseDeltaY, startScale - endScale, getCanvasRotation() - endAngle);
    }

    public void startTouch(CGPoint point, Activity_draft.DraftTool tool) {
        // Each touch enters DRAWING; the eraser also erases at the first point.
        operationMode = OperationMode.DRAWING;
        if (tool == Activity_draft.DraftTool.ERASER) {
            eraseAt(point);
        }
    }

    public void animateToCanvasCenter(OperationMode mode) {
        // Recentres the canvas and clamps the scale: below minScale → 1.1×minScale, above 100 →
        // 90, otherwise unchanged; rotation goes to 0.
        float centerX = canvasBounds.centerX();
        float centerY = canvasBounds.centerY();
        CGPoint from = canvasToScreen(new CGPoint(centerX, centerY));
        CGPoint to = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
        float canvasScale = getCanvasScale();
        float min = DraftSurfaceView.minScale;
        animateCanvasTo(from, to, canvasScale < min ? min * 1.1F : canvasScale > 100.0F ? 90.0F : canvasScale, 0.0F, mode);
    }

    public void animateToMiddleZoom() {
        // Recentres the canvas at middleScale.
        float centerX = canvasBounds.centerX();
        float centerY = canvasBounds.centerY();
        animateCanvasTo(canvasToScreen(new CGPoint(centerX, centerY)), new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F), middleScale, 0.0F,
                OperationMode.MOVE_NORMAL);
    }

    /**
     * 橡皮擦除触点附近的笔迹
     */
    public void eraseAt(CGPoint point) {
        // The eraser radius is 50 surface units in canvas units. Quadtree candidates are narrowed
        // to strokes crossing the eraser polygon, removed at once and kept for undo; the cached
        // preview is dropped so the next draw re-renders. The repaint covers the eraser circle
        // padded by half the eraser size and the erased strokes padded by the widest width, joined
        // with the previous rect.
        new Date(System.currentTimeMillis());
        CGPoint canvasPoint = screenToCanvas(point);
        float radius = 50.0F / getCanvasScale() / pixelRatio;
        eraserCircle = new EraserCircle(canvasPoint, radius);
        List<DraftElement> hits = new ArrayList<>();
        boolean found = false;
        for (DraftElement el : spatialIndex.query(eraserCircle.getBounds())) {
            if (el instanceof DraftGeneratedElement
                    && DraftGeometry.intersectsPolygon((DraftGeneratedElement) el, eraserCircle.getRect(), eraserCircle.getPoints())) {
                hits.add(el);
                found = true;
            }
        }
        if (found) {
            removeElements(hits);
            previewPicture = null;
            previewBitmap = null;
            erasedElements.addAll(hits);
        }
        RectF erasedBounds = new RectF();
        float maxWidth = 0.0F;
        for (DraftElement el : hits) {
            if (el instanceof DraftGeneratedElement) {
                erasedBounds.union(el.getBounds());
                maxWidth = Math.max(maxWidth, strokeWidth((DraftGeneratedElement) el));
            }
        }
        RectF paddedErased = new RectF(erasedBounds.left - maxWidth, erasedBounds.top - maxWidth, erasedBounds.right + maxWidth, erasedBounds.bottom + maxWidth);
        RectF circle = eraserCircle.getRect();
        float padding = TOOLS.dip2px(getContext(), DraftConfig.eraserSize) / 2.0F
                / getCanvasScale() / pixelRatio;
        RectF dirty = new RectF(circle.left - padding, circle.top - padding, circle.right + padding, circle.bottom + padding);
        dirty.union(paddedErased);
        canvasMatrix.mapRect(dirty);
        Rect rect = DraftGeometry.toRect(dirty);
        Rect last = lastDirtyRect;
        if (last != null) {
            rect.union(last);
        }
        lastDirtyRect = DraftGeometry.toRect(dirty);
        // With 1000 or more visible elements the per-move repaint is skipped.
        if (visibleElements.size() < 1000) {
            drawScreen(rect);
        }
    }

    /**
     * 变换之后落笔
     */
    public void commitTransform() {
        // Applies the totals from transformParams about the selection centre: [2] is the distance
        // now over the distance at the press and [3] the angle change since the press, since
        // pinchPoints[INDEX_FIRST] does not move. Records the matrix for undo, moves the outline
        // points, and rebuilds bounds, quadtree and bitmap.
        Matrix matrix = new Matrix();
        matrix.postScale(transformParams[2], transformParams[2], selectionBounds.centerX(), selectionBounds.centerY());
        matrix.postRotate(transformParams[3], selectionBounds.centerX(), selectionBounds.centerY());
        transformElements(selectedElements, matrix);    //真正落笔的地方
        Object[] payload = new Object[]{new ArrayList<>(selectedElements), new Matrix(matrix)};                   //记录payload
        undoStack.push(UndoRecord.UndoKind.MODIFY_MATRIX, payload);
        for (CGPoint point : selectionOutline) {
            float[] fa = {point.x, point.y};
            matrix.mapPoints(fa);
            point.setXY(fa[0], fa[1]);
        }
        updateSelectionBounds(selectionOutline);
        indexShell(spatialIndex, currentShell);
        updateSelectionBitmap();
        operationMode = OperationMode.IDLE;
    }

    public void finishAnimation() {
        // The finish message is handled on a later pass of the loop, after the current frame.
        Message messenner = new Message();
        messenner.what = INDEX_SECOND;
        animHandler.sendMessage(messenner);
        animTicker.stop();
        animating = Boolean.FALSE;
    }

    /**
     * 把单个子稿或模型的旋转归零
     */
    public void resetRotation() {
        // Handles only a single shell or model element with a non-zero rotation: it applies a
        // rotation by the recorded angle about the selection centre, then clears the selection and
        // refreshes.
        Matrix matrix = new Matrix();
        if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftShell) {
            float rotation = ((DraftShell) selectedElements.get(0)).getRotation();
            if (rotation != 0.0F) {
                matrix.setRotate(rotation, selectionBounds.centerX(), selectionBounds.centerY());
                transformElements(selectedElements, matrix);
                clearSelection();
                refreshView();
            }
        } else if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftModelElement) {
            float rotation = ((DraftModelElement) selectedElements.get(0)).getRotation();
            if (rotation != 0.0F) {
                matrix.setRotate(rotation, selectionBounds.centerX(), selectionBounds.centerY());
                transformElements(selectedElements, matrix);
                clearSelection();
                refreshView();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the marching border and interrupts any running preview render; startPreviewTask
        // creates a new executor when needed.
        super.onDetachedFromWindow();
        stopFrameTicker();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 拖动缩放手柄，缩放并旋转选区
     *
     * @param anchor  调整锚点
     * @param current 调整位置
     */
    public void pinchTransform(CGPoint anchor, CGPoint current) {
        // Per move, the scale step is the current distance over the last one, e.g. 110/100 = 1.1,
        // and the rotation step is the last handle angle minus the current one. Both are applied
        // to selectionMatrix and the path about the unchanged bounds centre; the handle follows
        // the finger and the totals for commitTransform are stored.
        operationMode = OperationMode.PAN;
        CGPoint currentPoint = screenToCanvas(current);
        pinchPoints[INDEX_SECOND].setXY(currentPoint.x, currentPoint.y);
        CGPoint pivot = new CGPoint(selectionBounds.centerX(), selectionBounds.centerY());
        float startDist = TOOLS.getDisFrom2Point(pivot, pinchPoints[INDEX_FIRST]);
        float currentDist = TOOLS.getDisFrom2Point(pivot, pinchPoints[INDEX_SECOND]);
        float currentPinchScale = currentDist / startDist;
        if (transformParams[INDEX_FIRST] == unsetValue) {
            transformParams[INDEX_FIRST] = startDist;
        }
        float baseScale = transformParams[INDEX_FIRST];
        Matrix matrix = new Matrix();
        Matrix matrixUI = selectionMatrix;
        float endScale = (currentDist - baseScale) / baseScale + 1.0F;
        matrixUI.postScale(endScale, endScale, selectionBounds.centerX(), selectionBounds.centerY());
        matrix.postScale(endScale, endScale, selectionBounds.centerX(), selectionBounds.centerY());
        float startRotateAngle = DraftGeometry.getAngle(pinchPoints[INDEX_FIRST], pivot);
        float currentRotateAngle = DraftGeometry.getAngle(pinchPoints[INDEX_SECOND], pivot);
        float currentPinchAngle = startRotateAngle - currentRotateAngle;
        if (transformParams[INDEX_SECOND] == unsetValue) {
            transformParams[INDEX_SECOND] = startRotateAngle;
        }
        float endRotate = transformParams[INDEX_SECOND] - currentRotateAngle;
        selectionMatrix.postRotate(endRotate, selectionBounds.centerX(), selectionBounds.centerY());
        matrix.postRotate(endRotate, selectionBounds.centerX(), selectionBounds.centerY());
        selectionPath.transform(matrix);
        zoomHandle.setPosition(new CGPoint(pinchPoints[INDEX_SECOND].x, pinchPoints[INDEX_SECOND].y));
        transformParams[INDEX_FIRST] = currentDist;
        transformParams[INDEX_SECOND] = currentRotateAngle;
        transformParams[2] = currentPinchScale;
        transformParams[3] = currentPinchAngle;
        drawScreen(getDirtyRect(selectionPath, canvasMatrix));
    }

    /**
     * 动画居中显示指定元素
     */
    public void focusElement(DraftElement element) {
        // The target scale makes the element a fifth of the screen width: over 100 → 90, under
        // minScale → 1.1×minScale. The ring around focusRect lasts until the animation ends.
        if (element == null) {
            return;
        }
        RectF screenRect = mapRectToScreen(element.getBounds());
        focusRect = element.getBounds();
        this.focusedElement = element;
        CGPoint from = new CGPoint(screenRect.centerX(), screenRect.centerY());
        CGPoint to = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
        float targetScale = getWidth() / 5.0F / screenRect.width() * getCanvasScale();
        if (targetScale > 100.0F) {
            targetScale = 90.0F;
        } else {
            float min = DraftSurfaceView.minScale;
            if (targetScale < min) {
                targetScale = min * 1.1F;
            }
        }
        animateCanvasTo(from, to, targetScale, 0.0F, OperationMode.MOVE_FOCUS_ELE);
    }

    public void animateToZoomMin() {
        float centerX = canvasBounds.centerX();
        float centerY = canvasBounds.centerY();
        // Slightly above minScale, so the result stays above the limit fixOverZoom checks.
        animateCanvasTo(canvasToScreen(new CGPoint(centerX, centerY)), new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F), minScale * 1.01F, 0.0F,
                OperationMode.MOVE_TO_ZOOM_MIN);
    }

    public DraftElement findElementAt(CGPoint point) {
        // Tests anchors and model elements first, in list order, then child shells; strokes are
        // not tested. The first element containing the point wins.
        if (currentShell == null) {
            return null;
        }
        CGPoint canvasPoint = screenToCanvas(point);
        for (DraftElement el : currentShell.elements) {
            if (DraftGeometry.containsPoint(el.getPoints(), canvasPoint)) {
                return el;
            }
        }
        for (String key : currentShell.childShells.keySet()) {
            DraftShell shell = currentShell.childShells.get(key);
            if (DraftGeometry.containsPoint(shell.getPoints(), canvasPoint)) {
                return shell;
            }
        }
        return null;
    }

    /**
     * 根据给定的区域选中图形
     *
     * @param pointCache 选择区域点集合
     */
    public List<DraftElement> selectInLasso(List<CGPoint> pointCache) {
        // Quadtree candidates in the lasso's bounds are kept when their bounds intersect it, their
        // larger side at the current scale is at most the larger surface side, and they intersect
        // the lasso polygon.
        clearSelection();
        RectF rect = DraftGeometry.getBounds(pointCache);
        QueryRect bounds = new QueryRect(rect.left, rect.top, rect.width(), rect.height());
        List<DraftElement> candidates = spatialIndex.query(bounds);
        List<DraftElement> confirmed = new ArrayList<>();
        for (DraftElement el : candidates) {
            RectF elRect = el.getBounds();
            //跳过显示尺寸大于屏幕的元素
            if (!RectF.intersects(rect, elRect) || Math.max(elRect.width(), elRect.height()) * getCanvasScale() > Math.max(surfaceWidth, surfaceHeight)
                    || !DraftGeometry.intersectsPolygon(el, rect, pointCache)) {
                continue;
            }
            confirmed.add(el);
        }
        selectElements(confirmed);
        return confirmed;
    }

    public void zoomBy(float factor) {
        // Zooms about the screen centre to factor × scale and turns rotation back to 0.
        CGPoint center = new CGPoint(getWidth() / 2.0F, getHeight() / 2.0F);
        animateCanvasTo(center, center, factor * getCanvasScale(), 0.0F, OperationMode.MOVE_NORMAL);
    }

    public void setCacheBitmapImageView(GLCacheImageSurfaceView view) {
        // Puts the GL view above this surface with a translucent format, so its transparent parts
        // show this surface.
        cacheView = view;
        if (view != null) {
            view.setZOrderOnTop(true);
            cacheView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            cacheView.setZOrderMediaOverlay(true);
        }
    }

    public void setNowShell_And_UpdatePanZoom(DraftShell shell) {
        // Does nothing before setupSurface or for a null shell. Otherwise clears the selection and
        // undo history, reindexes, redraws and bakes a thumbnail if a picture exists.
        if (shell != null && spatialIndex != null) {
            if (hasSelection()) {
                clearSelection();
            }
            undoStack.clear();
            currentShell = shell;
            indexShell(spatialIndex, shell);
            refreshView();
            if (previewPicture != null) {
                generateGlobalPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Setup runs only on the first change; later size changes keep the first surface size.
        if (surfaceWidth == -1) {
            setupSurface(width, height);
        }
        if (currentShell != null) {
            refreshView();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The thumbnail timer is cancelled and dropped, and the marching border stopped.
        CountDownTimer timer = previewTimer;
        if (timer != null) {
            timer.cancel();
            previewTimer = null;
        }
        stopFrameTicker();
    }

    /**
     * 询问是否拓展画布
     */
    public void showCreateParentPopup() {
        // Needs an Activity context. Confirm sets a dismiss listener before dismissing, so the
        // create-parent animation starts after the popup closes.
        commitPopup = new ConfirmPopup((Activity) getContext(), new View.OnClickListener() {
            private View clickedView;

            private void confirmCreateParent() {
                animateToCreateParent();
            }

            @Override
            public void onClick(View view) {
                clickedView = view;
                switch (view.getId()) {
                    case R.id.pop_commit_cancel:
                        commitPopup.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        commitPopup.setOnDismissListener(() -> confirmCreateParent());
                        commitPopup.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        commitPopup.setMessage("拓展画布？");
        commitPopup.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
    }

    public void redo() {
        // Re-applies the top redo record forward: ADD re-adds, DEL removes, position moves by the
        // stored offset, matrix applies a copy, and colour applies the new colours by id.
        if (!undoStack.canRedo()) {
            return;
        }
        UndoRecord record = undoStack.popRedo();
        if (record.kind.equals(UndoRecord.UndoKind.ADD)) {
            addElements((List) record.payload);
        } else if (record.kind.equals(UndoRecord.UndoKind.DEL)) {
            removeElements((List) record.payload);
        } else if (record.kind.equals(UndoRecord.UndoKind.MODIFY_POSITION)) {
            Object[] payload = (Object[]) record.payload;
            moveElements((List) payload[0], (CGPoint) payload[1]);
        } else if (record.kind.equals(UndoRecord.UndoKind.MODIFY_MATRIX)) {
            Object[] payload = (Object[]) record.payload;
            transformElements((List) payload[0], new Matrix((Matrix) payload[1]));
        } else if (record.kind == UndoRecord.UndoKind.MODIFY_COLOR) {
            List payload = (List) record.payload;
            List list = (List) payload.get(0);
            Map newColors = (Map) payload.get(2);
            if (newColors != null && newColors.size() != 0) {
                for (DraftElement element : (List<DraftElement>) list) {
                    if (element instanceof DraftGeneratedElement) {
                        DraftGeneratedElement stroke = (DraftGeneratedElement) element;
                        if (newColors.containsKey(stroke.getId())) {
                            applyColor(Arrays.asList(new DraftElement[]{stroke}), (String) newColors.get(stroke.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存主稿及所有修改过的子稿
     */
    public void saveAll() {
        // Saves the root if dirty, then walks all descendants; progress messages are posted along
        // the way.
        DraftShell root = Activity_draft.getRootShell(currentShell);
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_loading_bar_msg, "保存主稿…"));
        if (dirtyShellIds.contains(root.getUuid())) {
            root.save();
            dirtyShellIds.remove(root.getUuid());
        }
        NotificationBus.getInstance().post(new BusEvent(R.string.notify_loading_bar_msg, "保存子稿,即将退出…"));
        saveDirtyShells(new HashMap<>(root.childShells));
    }

    public void savePreviewToGallery() {
        // Flattens the transparent preview onto the background colour before saving.
        Bitmap preview = this.previewBitmap;
        if (preview != null) {
            Bitmap out = Bitmap.createBitmap(preview.getWidth(), this.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(getContext().getColor(R.color.BG));
            canvas.drawBitmap(this.previewBitmap, 0.0F, 0.0F, null);
            TOOLS.saveImageToGallery(getContext(), out, 95);
            Toasty.success(getContext(), "已保存到相册", 0).show();
        }
    }

    public void addElements(List<DraftElement> elements) {
        // Marks dirty, appends to visibleElements (unsorted until the next query) and to the
        // quadtree, then attaches each element to the current shell by type; model elements
        // register a database reference, and shells are reparented and marked dirty. Strokes are
        // attached only when the shell has a strokes list.
        markShellDirty();
        visibleElements.addAll(elements);
        for (DraftElement el : elements) {
            spatialIndex.insert(el);
        }
        for (DraftElement el : elements) {
            if (el instanceof DraftGeneratedElement && currentShell.strokes != null) {
                currentShell.strokes.add((DraftGeneratedElement) el);
            } else if (el instanceof DraftAnchor) {
                currentShell.elements.add(el);
            } else if (el instanceof DraftModelElement) {
                DraftModelElement model = (DraftModelElement) el;
                BookDatabase.getInstance().addModelReference(model.getModelType(), model.getModelUuid(), model.getModelTitle(), false);
                currentShell.elements.add(el);
            } else if (el instanceof DraftShell) {
                DraftShell shell = (DraftShell) el;
                dirtyShellIds.add(shell.getUuid());
                shell.setParentShell(currentShell);
                currentShell.childShells.put(shell.getUuid(), shell);
            }
        }
    }

    /**
     * 把屏幕坐标转换到画布坐标，只保留落在画布边界内的点
     */
    public List<CGPoint> filterPointsInViewport(List<CGPoint> points) {
        // Points outside canvasBounds are dropped, so a stroke crossing the edge keeps only its
        // inside points.
        List<CGPoint> visiblePoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            CGPoint pt = screenToCanvas(points.get(i));
            if (canvasBounds.contains(pt.x, pt.y)) {
                visiblePoints.add(pt);
            }
        }
        return visiblePoints;
    }

    /**
     * Kinds of notice posted by showInfoNotice.
     */
    public enum InfoType {
        ZOOM_AND_NAME,
        STROKE_COUNT
    }

    /**
     * 可停止的循环任务
     */
    public static class RepeatTask implements Runnable {
        /**
         * run implementations read stopped; the private stop() is reachable from the enclosing
         * view because this is a nested class.
         */
        public boolean stopped = false;

        private void stop() {
            stopped = true;
        }

        @Override
        public void run() {}
    }

    /**
     * IDLE lets the frame ticker redraw and async previews land; the MOVE_* modes pick what
     * animHandler does when an animation ends, and MOVE_TO_PARENT and MOVE_TO_ZOOM_MIN also make
     * drawScreen show only the thumbnail.
     */
    public enum OperationMode {
        IDLE,
        DRAWING,
        PAN,
        MOVE_NORMAL,
        MOVE_FOCUS_ELE,
        MOVE_TO_CHILD,
        MOVE_TO_PARENT,
        MOVE_TO_ZOOM_MIN,
        MOVE_TO_ASK_CREATE_NEW_PARENT,
        MOVE_TO_CREATE_NEW_PARENT
    }

    /**
     * GLOBAL names the stored whole-shell thumbnail.
     */
    public enum PreviewScope {
        NOW_SCREEN,
        GLOBAL
    }
}
