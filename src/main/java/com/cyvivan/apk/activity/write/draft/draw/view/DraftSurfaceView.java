package com.cyvivan.apk.activity.write.draft.draw.view;
import com.kw.rxbus.RxBus;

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
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.write.draft.draw.Activity_draft;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftElement;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftShape;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftStroke;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.EraserItem;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.ModelDraftElement;
import com.cyvivan.apk.activity.write.draft.draw.helper.BrushCursor;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.helper.undo.UndoManager;
import com.cyvivan.apk.activity.write.draft.draw.helper.undo.UndoRecord;
import com.cyvivan.apk.activity.write.draft.draw.view.gl_cache_image_view.GLCacheImageSurfaceView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;
import res.DrawableUtil;
import es.dmoral.toasty.Toasty;
import event.MessageEvent;
import app.geometry.ConvexHull;
import app.geometry.LineThickener;
import app.quadtree.BoundsRect;
import app.quadtree.QuadTree;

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

public class DraftSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Side length of the square world rect built in onSurfaceSized, and the reference length for
     * MIN_SCALE, the preview bitmap scale and the "fit the screen" scales used when entering
     * shells.
     */
    public static final float MAX_CANVAS_SIZE = 100_000f;
    /**
     * Upper bound used by centerWorld (scales above it are animated back to 90) and the top of the
     * percentage shown by showNotice.
     */
    public static final float MAX_SCALE = 100f;
    public static final float MIN_STROKE_DP = 5f;
    private static final Log LOG = LogFactory.getLog(DraftSurfaceView.class);
    static Boolean DEBUG_ENABLED = true;
    /**
     * Not final: onSurfaceSized overwrites it with min(surfaceWidth, surfaceHeight) /
     * MAX_CANVAS_SIZE, the scale at which the whole world fits the surface's short side; a
     * 540-pixel-wide surface gives 540 / 100000 = 0.0054.
     */
    public static float MIN_SCALE = 0.001f;

    //选区外框
    public RectF selectionRect;         //未旋转的边界rect
    /**
     * Closed path through the selection polygon in world units; panSelection and onPinchSelection
     * transform it live during a drag, before the element data itself changes.
     */
    private Path selectionPath;          //旋转后轮廓
    /**
     * Raster snapshot of the selected elements, drawn through selectionMatrix so drags and pinches
     * move one bitmap instead of redrawing every selected element per frame.
     */
    private Bitmap selectionBitmap;
    /**
     * Screen-space area painted by the previous selection or eraser frame; the next dirty rect is
     * unioned with it so the old outline or circle gets cleared.
     */
    private Rect dirtyRect;
    /**
     * Maps selectionBitmap pixels into world units; built in updateSelectionCache and then moved,
     * scaled and rotated in step with selectionPath during a gesture.
     */
    private Matrix selectionMatrix;

    //手势模块
    private BrushCursor zoomHandle;
    private Paint selectionPaint;
    /**
     * World-space offset accumulated by panSelection; reset to zero in detectTouchAction and
     * applied to the data only in commitMove.
     */
    private CGPoint dragOffset;
    /**
     * detectTouchAction fills all four slots with unsetValue; onPinchSelection seeds 0 and 1
     * lazily on the first move and afterwards holds the last distance and angle, while 2 and 3
     * hold the totals that commitScale applies.
     */
    float[] dragState;//0 原2G距离 1 原角度  2 scale 3 角度
    /**
     * Index 0 keeps the handle centre at touch-down in world units and index 1 follows the finger,
     * so scale and angle are measured against the selection centre from both.
     */
    private CGPoint[] handlePoints;

    /**
     * Current eraser position and radius in world units; while non-null drawRegion draws it as a
     * grey circle, and clearDrawing resets it when the gesture ends.
     */
    private EraserItem eraserCircle;
    /**
     * Strokes removed during the current eraser gesture, gathered so clearDrawing can push them as
     * a single DEL undo record.
     */
    private List<DraftElement> erasedElements;

    /**
     * Last screen pivot given to zoomAt; fixOverZoom zooms back about this point when the scale
     * passes 20.
     */
    float pivotX, pivotY;

    /**
     * Created once in onSurfaceSized with worldRect as its bounds, so
     * setNowShell_And_UpdatePanZoom does nothing until the surface is sized; fillSpatialIndex
     * rebuilds its contents from scratch.
     */
    private QuadTree spatialIndex;   //快速索引
    /**
     * Equals MIN_SCALE * (zoomStep + 1)^50, halfway (in steps) between MIN_SCALE and 20, which is
     * sqrt(20 * MIN_SCALE); with MIN_SCALE 0.0054 it is about 0.33.
     */
    private float zoomLimit;     //最大缩放
    /**
     * Chosen so that (zoomStep + 1)^100 = 20 / MIN_SCALE, i.e. one hundred equal multiplicative
     * steps lead from MIN_SCALE to a scale of 20; showNotice counts these steps.
     */
    private float zoomStep;

    /**
     * Optional OpenGL view layered above this surface; when set, cache and tile bitmaps go to it
     * as textures and its renderer is panned, zoomed and rotated in step with canvasMatrix instead
     * of the bitmaps being drawn here.
     */
    private GLCacheImageSurfaceView cacheImageView;
    /**
     * Selects the drawRegion branch and decides what the animation-finished message does, so it
     * must be set before animateTo starts a move.
     */
    public TouchMode touchMode;
    /**
     * Canvas scale when the running animation began; each frame rebuilds the absolute target scale
     * from it rather than compounding per-frame factors.
     */
    private float startScale;
    private CountDownTimer previewTimer;
    /**
     * Screen point being carried by the running animation; every frame shifts it by that frame's
     * translation, so scaling and rotation pivot on the same content point.
     */
    private CGPoint anchorPoint;

    /**
     * persistShells and saveMainDraft save only shells whose uuid is in this set and remove each
     * uuid once saved.
     */
    public Set<String> dirtyShellIds; //修改过的子稿id
    /**
     * Set by zoomFocusElement and cleared together with focusRect when that animation finishes.
     */
    DraftElement focusedElement; //强调的元素
    private SurfaceHolder holder;
    /**
     * World-to-surface transform; screen pixels equal surface pixels times density, so
     * transformPoint multiplies by density and screenToWorld divides by it.
     */
    public Matrix canvasMatrix; //总体矩阵

    /**
     * Eased offsets reached by the previous animation frame; stepAnimation subtracts the new eased
     * values from them to get the increment to apply this frame.
     */
    float pendingDx, pendingDy, pendingScale, pendingRotation;

    public ConfirmPopup commitPopup;
    public DraftItem currentShell;  //当前的载体页面
    private ExecutorService executor;
    /**
     * Raster of the viewport stored at lastViewport; null (together with cacheLocked false) makes
     * drawRegion rebuild the cache from visibleElements.
     */
    public Bitmap cacheBitmap;
    /**
     * Recorded drawing of the visible elements that the bitmap cache, the tiles and the global
     * preview are rendered from; addStroke appends new strokes to it in place of a rebuild.
     */
    public Picture cachePicture;
    private Bitmap iconMarkBitmap;

    /**
     * World viewport at the time the cache was built; a different current viewport triggers a new
     * global preview and new tiles, and cached drawing is placed into this rect so it follows the
     * matrix while panning.
     */
    private RectF lastViewport;  //状态缓存
    /**
     * World rects of the tiles around the viewport; buildTiles compares its captured list against
     * this field by reference to detect that newer tiles were requested.
     */
    private List<RectF> tileRects;
    /**
     * Tile bitmaps aligned by index with tileRects; entries are recycled and cleared whenever a
     * new tile render starts.
     */
    private List<Bitmap> tileBitmaps;
    /**
     * zoomIntoChild writes "<parent uuid>_parent" (Matrix) and "<child uuid>_p" (CGPoint) and
     * "<child uuid>_oldLength" (Double); zoomToParent and fitChildShell read them to return to the
     * same view.
     */
    private Map<String, Object> savedMatrices;//保存的画布参数

    private Paint drawPaint, shadowPaint, guidePaint;  //画笔

    /**
     * Whole surface in surface pixels (view size divided by density), used as the default repaint
     * area.
     */
    public Rect viewportRect;
    /**
     * Square of side MAX_CANVAS_SIZE centred on the initial viewport centre; touch points outside
     * it are dropped by filterInViewport and it is drawn as a dashed outline.
     */
    public RectF worldRect;     //世界坐标
    /**
     * Quad-tree hits for the current viewport with the selected elements removed, so selected
     * items are drawn only through the selection bitmap.
     */
    private List<DraftElement> visibleElements; //可视元素
    /**
     * World-space selection polygon used for hit tests; commitMove and commitScale move these same
     * point objects before rebuilding the outline.
     */
    private List<CGPoint> selectionPoints;

    /**
     * Holds at most the newest preview task after startPreviewTask, which cancels everything else
     * before adding it.
     */
    private Map<String, FutureTask<Object>> pendingTasks = new HashMap<>();

    /**
     * Screen pixels per surface pixel; stays 1 until onSurfaceSized computes it.
     */
    public float density = 1;  //屏幕适配倍率
    /**
     * -1 means the surface has not been sized; surfaceChanged calls onSurfaceSized only in that
     * state, so later size changes keep the first density.
     */
    public int surfaceWidth = -1, surfaceHeight = -1;
    /**
     * While true, drawRegion's fallback branch repaints the old cache and never rebuilds it;
     * cancelAnimation sets it back to false.
     */
    public boolean cacheLocked = false;

    //选中项目
    private final List<DraftElement> selectedElements = new ArrayList<>();
    /**
     * PASTE_CUT makes pasteAt delete the originals it copies; copyToClipboard sets it.
     */
    Activity_draft.PasteType pasteMode = Activity_draft.PasteType.PASTE_NONE;
    /**
     * Holds references to the selected elements, not copies; pasteAt makes the copies through
     * withShell when pasting.
     */
    public final List<DraftElement> clipboard = new ArrayList<>();

    public final UndoManager undoManager = new UndoManager();
    /**
     * True while previewTimer is counting, so a second scheduleGlobalPreview call restarts the
     * countdown instead of starting a second one.
     */
    boolean previewPending = false;

    /**
     * Offset of the selection outline's dashes; each redraw tick adds 0.3 so the dashes crawl, and
     * stopRedraw resets it.
     */
    private float dashPhase = 0f;

    /**
     * Processes the 999 ticks from redrawTicker on the main thread: with nothing selected it stops
     * the ticker, during any gesture or animation it skips, otherwise it advances the dash phase
     * and repaints only the area around the selection outline.
     */
    Handler redrawHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg.what == 999) {
                if (selectedElements.isEmpty()) {
                    stopRedraw();
                    return;
                }

                if (touchMode != TouchMode.IDLE) {
                    return;
                }

                dashPhase += 0.3f;//可根据需求调整虚线动态效果
                Rect dirtyRect = computeDirtyRect(selectionPath, canvasMatrix);
                drawRegion(dirtyRect);
            }
        }
    };

    /**
     * Each run sends one 999 message and reposts itself to the same handler, so it keeps ticking
     * once per pass of the main loop until its stopped flag is set.
     */
    RedrawTask redrawTicker = new RedrawTask() {
        @Override
        public void run() {
            if (stopped) {
                redrawTicker.stop();
                return;
            }
            Message message = new Message();
            message.what = 999;
            redrawHandler.sendMessage(message);
            redrawHandler.post(this);
        }
    };

    /**
     * Sentinel marking dragState slots that onPinchSelection has not yet filled.
     */
    float unsetValue = -9999f;

    //同步辅助
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id of the newest async preview; empty means none pending. onPreviewReady accepts only a
     * matching id, and refreshView keeps the current cache while it is non-empty.
     */
    private String pendingPreviewId = "";

    private float easing = 0.5f;
    /**
     * Guard read by animateTo so a new camera move is ignored while one is running;
     * finishAnimation and cancelAnimation clear it.
     */
    public Boolean animating = false;
    /**
     * Totals of the running animation in screen pixels, scale units and degrees, scaled each frame
     * by the remaining eased fraction.
     */
    private float animDy = 0f, animDx = 0f, animScale = 0f, animRotation = 0f;

    private final int defaultIndex = 0;
    private final int alternateIndex = 1;
    /**
     * Remaining fraction of the animation, starting at 1 and decaying towards 0 in stepAnimation.
     */
    private float animFactor = 0f;
    /**
     * Shell to switch to once a child or parent transition ends; fitChildShell does nothing while
     * it is null.
     */
    private DraftItem pendingShell = null;

    /**
     * what 0 applies one animation frame (translation, scale, rotation) to canvasMatrix and the GL
     * renderer; what 1 ends the animation and acts on touchMode.
     */
    Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                float[] data = (float[]) msg.obj;
                // The frame offsets are in screen pixels, so they are divided by density before
                // reaching the surface-space matrix.
                canvasMatrix.postTranslate(data[0] / density, data[1] / density);

                anchorPoint = new CGPoint(anchorPoint.x + data[0], anchorPoint.y + data[1]);

                // data[2] is the total scale change since the start, so startScale - data[2] is
                // this frame's absolute target; dividing by the current scale gives the relative
                // factor, e.g. start 1, change 0.2, current 0.9 gives 0.8 / 0.9 ≈ 0.889, landing
                // on 0.8.
                float scale = (startScale - data[2]) / getCanvasScale();
                canvasMatrix.postScale(scale, scale, anchorPoint.x / density, anchorPoint.y / density);
                canvasMatrix.postRotate(data[3], anchorPoint.x / density, anchorPoint.y / density);

                // The GL renderer works in screen pixels and receives the same translation,
                // rotation and scale so its textures stay aligned with the surface.
                if (cacheImageView != null) {
                    cacheImageView.getRender().translateBy(data[0], data[1]);
                    cacheImageView.getRender().rotateBy(data[3], anchorPoint.x, anchorPoint.y);
                    cacheImageView.getRender().scaleBy(scale, anchorPoint.x, anchorPoint.y);
                }
                drawRegion(viewportRect);

            } else if (msg.what == 1) {
                // Clearing the id lets the refreshView calls below drop the old cache and makes
                // any async preview still in flight be discarded.
                pendingPreviewId = "";

                // After zooming into a child, showLoadedShell installs a fresh matrix and makes
                // the child the current shell.
                if (touchMode == TouchMode.MOVE_TO_CHILD) {
                    showLoadedShell();
                    touchMode = TouchMode.IDLE;
                } else if (touchMode == TouchMode.MOVE_TO_PARENT) {
                    touchMode = TouchMode.IDLE;
                    fitChildShell();
                } else if (touchMode == TouchMode.MOVE_TO_ASK_CREATE_NEW_PARENT) {
                    refreshView();
                    RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_ask_create_new_parent, ""));
                    touchMode = TouchMode.IDLE;

                } else if (touchMode == TouchMode.MOVE_TO_CREATE_NEW_PARENT) {
                    createParentShell(currentShell);
                    touchMode = TouchMode.IDLE;

                } else if (touchMode == TouchMode.MOVE_NORMAL) {
                    touchMode = TouchMode.IDLE;
                    refreshView();
                } else if (touchMode == TouchMode.MOVE_FOCUS_ELE) {
                    touchMode = TouchMode.IDLE;
                    refreshView();
                    //高亮效果
                    focusRect = null;
                    focusedElement = null;
                } else if (touchMode == TouchMode.MOVE_TO_ZOOM_MIN) {
                    touchMode = TouchMode.IDLE;
                    refreshView();

                } else {
                    refreshView();
                }

                // Every finished animation ends by publishing the zoom percentage and shell title.
                showNotice(NoticeKind.ZOOM_AND_NAME);
            }
        }
    };

    /**
     * Drawn as a faint circle around the focused element while the cache is rebuilt, then cleared
     * when the focus animation ends.
     */
    RectF focusRect = null;     //世界坐标放大到父节点的 绘制引导 矩形

    /**
     * Runs one animation step per main-loop pass on animHandler and reposts itself until stopped,
     * which finishAnimation or cancelAnimation do.
     */
    RedrawTask animTicker = new RedrawTask() {
        @Override
        public void run() {
            if (stopped) return;
            stepAnimation();
            if (!stopped) {
                animHandler.post(this);
            }
        }
    };

    /**
     * accumulatedDx sums the per-frame scale changes and is sent as data[2]; accumulatedDy sums
     * the per-frame rotation changes.
     */
    float accumulatedDx = 0f, accumulatedDy = 0f;

    /**
     * Sliding window of frame timestamps for computeFrameRate, seeded with the construction time
     * so the first call has a starting point.
     */
    LinkedList<Long> frameTimes = new LinkedList<Long>() {
        {
            add(System.nanoTime());
        }
    };
    private final int FRAME_WINDOW = 100;
    private final double NANOS_PER_SECOND = 1e9;

    /**
     * Both constructors finish in initView, which registers the surface callback and builds paints
     * and collections.
     */
    public DraftSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DraftSurfaceView(Context context) {
        super(context);
        initView();
    }

    /**
     * Shows a centred confirmation popup; cancel just dismisses it, while commit installs a
     * dismiss listener first and then dismisses, so beginCreateParent runs only after the popup is
     * gone.
     */
    public void showCommitPopup() {
        commitPopup = new ConfirmPopup(((Activity) getContext()), new View.OnClickListener() {
            private View view = null;
            @Override
            public void onClick(View v) {
                view = v;
                if (view.getId() == R.id.pop_commit_cancel) {
                    commitPopup.dismiss();
                } else if (view.getId() == R.id.pop_commit_commit) {
                    commitPopup.setOnDismissListener(this::pop_onDismiss);

                    commitPopup.dismiss();
                }
            }

            private void pop_onDismiss() {
                beginCreateParent();
            }
        });
        commitPopup.setMessage("拓展画布？");
        commitPopup.showAtLocation(this.getRootView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Moves the world centre to the screen centre while zooming to density * MIN_SCALE / 5, below
     * the normal minimum, in MOVE_TO_CREATE_NEW_PARENT mode so that the finish handler calls
     * createParentShell.
     */
    public void beginCreateParent() {
        CGPoint pp = transformPoint(new CGPoint(worldRect.centerX(), worldRect.centerY()));

        CGPoint ppp = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        //Animation  动画
        animateTo(pp, ppp, (float) (MIN_SCALE / 5) * density, 0, TouchMode.MOVE_TO_CREATE_NEW_PARENT);

    }

    /**
     * Animates out of the current shell towards its parent; when the shell was entered through
     * zoomIntoChild the saved screen point and length restore the earlier view, otherwise it heads
     * for the screen centre at MIN_SCALE / 5; MOVE_TO_PARENT makes the finish handler call
     * fitChildShell.
     */
    public void zoomToParent(DraftItem targetParent) {
        //瞬移到父节点
        this.pendingShell = targetParent;
        CGPoint p = transformPoint(new CGPoint(worldRect.centerX(), worldRect.centerY()));
        CGPoint pp = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        float angle = currentShell.getRotation();
        float scale = (float) (MIN_SCALE / 5);

        if (savedMatrices.get(currentShell.getUuid() + "_p") != null) {
            pp = (CGPoint) savedMatrices.get(currentShell.getUuid() + "_p");
            // The saved rotated length divided by MAX_CANVAS_SIZE and by density is the scale at
            // which the world spans the shell's former on-screen size.
            scale = (float) ((Double) savedMatrices.get(currentShell.getUuid() + "_oldLength") / 100000.0 / density);
        }
        //Animation  动画
        animateTo(p, pp, scale, angle, TouchMode.MOVE_TO_PARENT);
    }

    /**
     * Installs the parent's view: the matrix saved on the way in when present, otherwise one
     * computed so the child shell fills a fifth of the short surface side; then the parent becomes
     * current.
     */
    private void fitChildShell() {
        if (pendingShell == null) return;

        if (savedMatrices.get(pendingShell.getUuid() + "_parent") != null) {
            canvasMatrix = (Matrix) savedMatrices.get(pendingShell.getUuid() + "_parent");
        } else {
            //计算矩阵
            Matrix tempMatrix = new Matrix();

            // MIN_SCALE * MAX_CANVAS_SIZE is the short surface side, so this is a fifth of it; a
            // 540-pixel side gives 108 surface pixels.
            float oldLength = MIN_SCALE * MAX_CANVAS_SIZE / (float) 5;
            double ang = Math.toRadians(Math.abs(currentShell.getRotation()) % 90);
            // A square of side L rotated by a has an axis-aligned bounding side L(sin a + cos a);
            // at 45 degrees that is about 1.414 L.
            double newLength = oldLength * (Math.sin(ang) + Math.cos(ang));
            // Dividing by the child's world width turns the desired surface length into a
            // world-to-surface scale.
            float ration = (float) newLength / currentShell.getRect().width();
            tempMatrix.postScale(ration, ration);

            //必须在旋转前计算目标位置
            CGPoint zoomOutAim = transformPoint(new CGPoint(worldRect.centerX(), worldRect.centerY()));
            float[] pd = new float[]{currentShell.getCenter().x, currentShell.getCenter().y};
            tempMatrix.mapPoints(pd);
            // Mapped surface pixels are multiplied by density to compare them with zoomOutAim,
            // which transformPoint returns in screen pixels.
            CGPoint p = new CGPoint(pd[0] * density, pd[1] * density);
            // 目标位置 - 当前位置
            tempMatrix.postTranslate((zoomOutAim.x - p.x) / density, (zoomOutAim.y - p.y) / density);

            canvasMatrix = tempMatrix;
        }
        setNowShell_And_UpdatePanZoom(this.pendingShell);
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
    }

    /**
     * Undoes addElements: each element leaves the visible list, the quad tree and the collection
     * of the shell it names itself (not necessarily currentShell); models are also detached
     * through DataSyncManager, and child shells are marked dirty and detached from their parent.
     */
    private void deleteElements(List<DraftElement> selected) {
        markDirty();
        for (DraftElement el : selected) {
            visibleElements.remove(el);
        }

        for (DraftElement el : selected) {
            spatialIndex.remove(el, true);

        }
        for (DraftElement el : selected) {
            if (el instanceof DraftStroke) {
                el.getShell().strokes.remove(el);
            } else if (el instanceof DraftShape) {
                el.getShell().elements.remove(el);
            } else if (el instanceof ModelDraftElement) {
                ModelDraftElement ele = (ModelDraftElement) el;
                if (ele.getShell() != null) {
                    ele.getShell().elements.remove(el);
                    DataSyncManager.getInstance().removeParent(ele.getModel(), ele.getShellUuid(), false);
                }
            } else if (el instanceof DraftItem) {
                DraftItem shell = (DraftItem) el;
                if (shell.getShell() != null) {
                    dirtyShellIds.add(shell.getUuid());
                    el.getShell().children.remove(shell.getUuid());
                    shell.detachFromParent();
                }
            }
        }

    }

    //根据viewport 划分格子
    private List<RectF> buildTileRects(RectF world, int range) {
        RectF rect = new RectF(world);
        List<CGPoint> points = DrawGeometry.rectCornersToPoints(rect);
        CGPoint center = new CGPoint(rect.centerX(), rect.centerY());

        int array = 2 * range + 1;

        float angle = DrawGeometry.vectorAngle(points.get(1), center) - 90;
        CGPoint target = DrawGeometry.offsetPointPolar(center, 2 * range * TOOLS.getDisFrom2Point(center, points.get(0)), (float) angle);
        List<RectF> rects = new ArrayList<>();
        RectF r = new RectF(target.x - rect.width() / 2, target.y - rect.height() / 2, target.x + rect.width() / 2, target.y + rect.height() / 2);
        int index = 0, sum = array * array;
        while (index < sum) {
            RectF rt = new RectF(r);
            int x = index / array;
            int y = index % array;
            rt.offset(y * rt.width(), x * rt.height());
            if (index != sum / 2) {
                rects.add(rt);
            }
            index++;
        }
        return rects;
    }

    /**
     * Writes the colour into every element through setTitle and re-indexes it; callers supply
     * strokes only.
     */
    private void applyColor(List<DraftElement> list, String color) {
        markDirty();

        for (DraftElement el : list) {
            el.setTitle(color);
            spatialIndex.update(el, true);
        }
    }

    /**
     * Applies matrix to every element using density, re-indexes it and marks touched child shells
     * dirty, besides marking currentShell dirty and scheduling the global preview as markDirty
     * does.
     */
    private void transformElements(List<DraftElement> selected, Matrix matrix) {
        dirtyShellIds.add(currentShell.getUuid());
        currentShell.getDraft().setIs_dirty(1L);
        scheduleGlobalPreview();
        for (DraftElement el : selected) {
            el.transform(matrix, density);
            spatialIndex.update(el, true);
            if (el instanceof DraftItem) {
                dirtyShellIds.add(((DraftItem) el).getUuid());
            }
        }
    }

    /**
     * Rebuilds the bounding rect and closed path from the polygon and picks the polygon point
     * nearest the bounds' top-right corner, keeping the first point on ties; the zoom handle is
     * created at that point only when none exists, later moves go through setPosition.
     */
    private void updateSelectionOutline(List<CGPoint> points) {
        selectionRect = DrawGeometry.boundingRect(points);
        selectionPath = DrawGeometry.pointsToPath(points);
        selectionPath.close();

        //优先右上，其次距离
        CGPoint dest = new CGPoint(selectionRect.right, selectionRect.top);
        float min = -1;
        int index = 0;
        for (int i = 0; i < points.size(); i++) {
            float dis = TOOLS.getDisFrom2Point(dest, points.get(i));
            // min == -1 marks the first point, which seeds the running minimum.
            if (min == -1) {
                index = i;
                min = dis;
            }
            if (dis < min) {
                index = i;
                min = dis;
            }
        }
        dest = points.get(index);

        if (zoomHandle == null) {
            zoomHandle = new BrushCursor(TOOLS.dip2px(getContext(), DraftToolSettings.defaultMarkerSize / density), TOOLS.dip2px(getContext(), DraftToolSettings.defaultMarkerSize / density),
                    dest, R.drawable.draft_icon_zoom, getContext());
        }
    }

    /**
     * Pads the path bounds by one marker size converted to world units, maps them to surface
     * pixels and returns the union with the previous dirty rect, so one repaint both erases the
     * last outline and draws the new one; the padded rect is stored for the next call.
     */
    private Rect computeDirtyRect(Path path, Matrix matrix) {
        float margin = toCanvasSize(DraftToolSettings.defaultMarkerSize);
        RectF p = new RectF();
        path.computeBounds(p, true);
        RectF m = new RectF(p.left - margin, p.top - margin, p.right + margin, p.bottom + margin);
        matrix.mapRect(m);

        Rect r = DrawGeometry.toRect(m);

        if (dirtyRect != null) {
            r.union(dirtyRect);
        }
        dirtyRect = DrawGeometry.toRect(m);
        return r;
    }

    /**
     * Shifts every element by the world offset, re-indexes it and marks touched child shells
     * dirty; undo calls it with the negated offset.
     */
    private void moveElements(List<DraftElement> selected, CGPoint dragOffset) {
        markDirty();
        for (DraftElement el : selected) {
            el.shift(dragOffset.x, dragOffset.y);
            spatialIndex.update(el, true);
            if (el instanceof DraftItem) {
                dirtyShellIds.add(((DraftItem) el).getUuid());
            }
        }
    }

    /**
     * ZOOM_AND_NAME shows 100 minus the number of zoom steps above MIN_SCALE, e.g. 100% at
     * MIN_SCALE and 0% at scale 20, and the shell title; STROKE_COUNT shows the stroke count only
     * when isStrokeEmpty() returns true and strokes is non-null.
     */
    private void showNotice(NoticeKind notice) {
        if (notice == NoticeKind.ZOOM_AND_NAME) {
            //计算 缩放比例
            float a = MAX_SCALE - (float) ((Math.log(getCanvasScale() / MIN_SCALE)) / Math.log(zoomStep + 1));

            String str = new DecimalFormat("#,##0.#").format(a) + "%";
            // DecimalFormat renders a small negative value as "-0", which is normalised to "0%".
            if (str.equals("-0%")) {
                str = "0%";
            }
            str = str + " " + this.currentShell.getTitle();
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_canvas_info, str));
        } else if (notice == NoticeKind.STROKE_COUNT && this.currentShell.isStrokeEmpty() && this.currentShell.strokes != null) {
            String str = currentShell.strokes.size() + " 笔划";
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_canvas_info, str));

        }
    }

    /**
     * Installs a matrix that fits the whole world to the longer screen side around the screen
     * centre, e.g. 1920 / 100000 / 2 = 0.0096 for density 2, so the world spans 960 surface or
     * 1920 screen pixels; then the loaded shell becomes current.
     */
    private void showLoadedShell() {
        if (pendingShell != null) {
            float scale = Math.max(getWidth(), getHeight()) / MAX_CANVAS_SIZE / density;
            canvasMatrix = new Matrix();
            CGPoint p = new CGPoint(getWidth() / 2f, getHeight() / 2f);
            canvasMatrix.postScale(scale, scale, p.x / density, p.y / density);

            setNowShell_And_UpdatePanZoom(pendingShell);
        }
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
    }

    /**
     * Converts a surface-pixel length into world units at the current scale, so sizes drawn in
     * world space look constant on screen.
     */
    private float toCanvasSize(float dp) {
        return dp / getCanvasScale();
    }

    /**
     * Stroke width in surface pixels at the current scale, for drawing paths that have already
     * been mapped through canvasMatrix.
     */
    private float canvasStrokeWidth(DraftStroke stroke) {
        //根据当前画布视图的比例关系转换比例
        return stroke.strokeWidth * getCanvasScale() / stroke.opacity;
    }

    /**
     * Scale factor read as the length of the matrix's first column, which ignores rotation.
     */
    private float matrixScale(Matrix m) {
        float[] vals = new float[9];
        m.getValues(vals);
        return (float) Math.sqrt(vals[0] * vals[0] + vals[3] * vals[3]);
    }

    /**
     * Drops the selection when even the shorter side of its screen rect exceeds the longer screen
     * side, because updateSelectionCache does not re-render a selection that large.
     */
    private void clearIfOversized() {
        if (!hasSelection()) return;

        RectF rect = mapRect(selectionRect);
        float minSide = Math.min(rect.width(), rect.height());
        float screen = Math.max(getWidth(), getHeight());

        if (minSide > screen) {
            clearSelection();
        }
    }

    /**
     * Animates the child to the screen centre at a scale where its width fills the longer screen
     * side, straightened by its own rotation; the parent matrix, the child's current screen centre
     * and its rotated length are saved first so zoomToParent can return to this view.
     */
    private void zoomIntoChild(DraftItem child) {
        //瞬移到子节点
        this.pendingShell = child;
        RectF r = mapRect(child.getRect());
        CGPoint pp = new CGPoint(r.centerX(), r.centerY());

        CGPoint p = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        float angle = -child.getRotation();
        float aimLength = Math.max(getWidth(), getHeight());
        float oldLength = mapRect(child.getRect()).width();
        // Multiplying the ratio of lengths by the current scale gives an absolute scale; a child
        // 200 pixels wide at scale 0.01 on a 1920-pixel screen needs 1920 / 200 * 0.01 = 0.096.
        float ration = aimLength / oldLength * getCanvasScale();
        double ang = Math.toRadians(Math.abs(child.getRotation()) % 90);
        // Removes the rotation's bounding-box growth: a child rotated 45 degrees that looks 282
        // pixels wide has a side of about 200.
        double newLength = oldLength / (Math.sin(ang) + Math.cos(ang));

        savedMatrices.put(currentShell.getUuid() + "_parent", new Matrix(canvasMatrix));
        savedMatrices.put(child.getUuid() + "_p", pp);
        savedMatrices.put(child.getUuid() + "_oldLength", newLength);
        //Animation  动画

        animateTo(pp, p, ration * (float) (oldLength / newLength), angle, TouchMode.MOVE_TO_CHILD);

    }

    /**
     * Uploads run on the GL thread through queueEvent; texture 4 carries the main cache and the
     * other indices carry tiles.
     */
    private void queueCacheUpload(Bitmap cache, int tex, boolean deep) {
        if (cacheImageView == null) return;
        cacheImageView.queueEvent(() -> uploadTile(cache, tex, deep));

    }

    /**
     * Every edit goes through here so the shell is saved later, the draft row is flagged dirty and
     * the whole-world preview is regenerated after a pause.
     */
    private void markDirty() {
        dirtyShellIds.add(currentShell.getUuid());
        currentShell.getDraft().setIs_dirty(1L);
        scheduleGlobalPreview();

    }

    /**
     * Repaints only rect (in surface pixels); the locked canvas is cleared to transparent and
     * given canvasMatrix, so drawing happens in world units.
     */
    private void drawRegion(@NonNull Rect rect) {
        if (this.currentShell == null) return;
        Canvas canvas = null;
        try {

            Date now = new Date(System.currentTimeMillis());
            canvas = holder.lockCanvas(rect);
            canvas.save();
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            canvas.setMatrix(canvasMatrix);//获取主舞台总matrix
            // During moves to a parent or to the minimum zoom the stored whole-world preview is
            // stretched over worldRect instead of drawing elements.
            if (touchMode == TouchMode.MOVE_TO_PARENT || touchMode == TouchMode.MOVE_TO_ZOOM_MIN) {
                if (currentShell.previewBitmap != null) {
                    canvas.drawBitmap(currentShell.previewBitmap, new Rect(0, 0, currentShell.previewBitmap.getWidth(), currentShell.previewBitmap.getHeight()), worldRect, drawPaint);
                    if (cacheImageView != null) {
                        cacheImageView.requestRender();
                    }
                }
                drawWorldOutline(canvas);

            } else if (cacheBitmap == null && !cacheLocked) {
                RectF newViewPort = new RectF(getViewportRectF());

                Picture pic = cachePicture = new Picture();
                drawElements(pic.beginRecording(getWidth(), getHeight()), visibleElements, drawPaint);
                pic.endRecording();
                // Only a changed viewport regenerates the global preview, so repeated repaints of
                // the same view do not keep writing the preview file.
                if (!lastViewport.equals(newViewPort)) {
                    genGlobalPreview();
                }
                if (DraftToolSettings.isShowGridBG) {
                    pic = cachePicture = overlayGrid(cachePicture, newViewPort);
                }
                // Ratio 1 renders at full screen resolution; the tiles below use 0.15.
                cacheBitmap = renderBitmap(pic, newViewPort, canvasMatrix, 1);
                //缓存到opengl
                queueCacheUpload(cacheBitmap, 4, true);
                if (cacheImageView != null) {
                    cacheImageView.requestRender();
                } else {
                    canvas.drawBitmap(cacheBitmap, new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()), newViewPort, drawPaint);
                }

                // Surrounding tiles are rebuilt only when the viewport moved, at 15% resolution,
                // so panning shows rough content beyond the cached area.
                if (!lastViewport.equals(newViewPort)) {
                    startTileRender(cachePicture, newViewPort, .15f);
                }
                drawWorldOutline(canvas);
                drawTiles(canvas, lastViewport);

                if (DEBUG_ENABLED) {
                }
                if (focusRect != null) {
                    float r = TOOLS.getDisFrom2Point(new CGPoint(focusRect.centerX(), focusRect.centerY()), new CGPoint(focusRect.left, focusRect.top)) + toCanvasSize(10);
                    canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), r, guidePaint);
                }
                // Recording the viewport here makes the next comparisons and cached repaints use
                // it.
                lastViewport = newViewPort;
                canvas.restore();
                Date now2 = new Date(System.currentTimeMillis());
                android.util.Log.d("hantu", "drawDraftAll 个数" + visibleElements.size() + ",用时: " + (now2.getTime() - now.getTime()) + "ms");
            } else {
                if (cacheBitmap != null) {
                    if (cacheImageView != null) {
                        cacheImageView.requestRender();
                    } else {
                        canvas.drawBitmap(cacheBitmap, new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight()), lastViewport, drawPaint);
                        drawTiles(canvas, lastViewport);
                    }
                }

                if (!selectedElements.isEmpty()) {
                    drawSelection(canvas);
                }

                if (eraserCircle != null) {
                    drawPaint.setColor(0xFFCCCCCC);
                    drawPaint.setStrokeWidth(toCanvasSize(10));
                    canvas.drawCircle(eraserCircle.getRect().centerX(), eraserCircle.getRect().centerY(), eraserCircle.getRect().width() / 2, drawPaint);

                }

                drawWorldOutline(canvas);
                if (DEBUG_ENABLED) {
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                android.util.Log.e("hantu", "drawMapAll(Pic) 绘图错误" + ex.getMessage());
            }
        } finally {
            // The canvas is posted only when it was obtained and the surface is still valid.
            if (getHolder().getSurface().isValid() && canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws each non-null tile that intersects the current world viewport; tiles are skipped while
     * tileRects or tileBitmaps is empty.
     */
    private void drawTiles(Canvas canvas, RectF rectF) {
        if (tileRects.size() == 0 || tileBitmaps.size() == 0) {
            return;
        }
        for (int i = 0; i < tileBitmaps.size(); i++) {
            Bitmap bt = tileBitmaps.get(i);
            if (bt == null) continue;
            if (RectF.intersects(getViewportRectF(), tileRects.get(i))) {
                canvas.drawBitmap(bt, new Rect(0, 0, bt.getWidth(), bt.getHeight()), tileRects.get(i), drawPaint);
            }

        }
    }

    /**
     * Registers the surface callback and creates collections and paints; the matrix made here uses
     * density 1, and onSurfaceSized replaces it once the real density is known.
     */
    private void initView() {
        holder = getHolder();
        holder.addCallback(this);//添加回调事件监听器

        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);

        selectionPoints = new ArrayList<>();
        canvasMatrix = getMatrixWithRatio();
        touchMode = TouchMode.IDLE;
        dirtyShellIds = new HashSet<>();
        tileRects = new ArrayList<>();
        visibleElements = new ArrayList<>();
        savedMatrices = new HashMap<>();
        // A 1x1 rect never equals a real viewport, so the first cache build also generates the
        // global preview and tiles.
        lastViewport = new RectF(0, 0, 1f, 1f);
        dragOffset = new CGPoint(0, 0);
        erasedElements = new ArrayList<>();
        tileBitmaps = new ArrayList<>();

        drawPaint = new Paint();
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(DraftToolSettings.penSize);//粗细
        drawPaint.setColor(Color.parseColor(DraftToolSettings.defaultPenColor));//颜色
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setAntiAlias(true);//抗锯齿
        drawPaint.setFilterBitmap(true);//缩放时平滑
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));


        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setFilterBitmap(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(Color.parseColor(DraftToolSettings.defaultAccentColor));
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);
        selectionPaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setAlpha(240);

        guidePaint = new Paint();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(getContext().getColor(R.color.TEXT));
        guidePaint.setAlpha(45);

    }


    /**
     * Draws worldRect with a dashed stroke whose width and dash length are MIN_STROKE_DP converted
     * to surface pixels and then to world units, so the outline keeps the same on-screen width at
     * any zoom.
     */
    private void drawWorldOutline(Canvas canvas) {

        float width = TOOLS.dip2px(getContext(), MIN_STROKE_DP) / density;
        width /= getCanvasScale();
        guidePaint.setStrokeWidth(width);
        float interval = TOOLS.dip2px(getContext(), 20);
        DashPathEffect pathEffect = new DashPathEffect(new float[]{width, width}, 0);
        guidePaint.setPathEffect(pathEffect);
        canvas.drawRect(worldRect, guidePaint);

    }

    /**
     * True when the world's screen rect no longer touches the screen grown by 2 pixels on each
     * side.
     */
    private Boolean isOffScreen() {
        RectF stage = mapRect(worldRect);
        float padding = 2f;
        RectF screen = new RectF(-padding, -padding, getWidth() + padding, getHeight() + padding);
        return !(RectF.intersects(screen, stage));
    }

    /**
     * Strokes are drawn in list order as they come; models and child shells refresh when dirty and
     * draw a shadowed outline then their cached bitmap; marker shapes are held back and drawn
     * last, so they sit on top of everything.
     */
    private void drawElements(Canvas canvas, List<DraftElement> elements, Paint paint) {
        List<DraftShape> markers = new ArrayList<>();
        for (DraftElement el : elements) {
            if (el instanceof DraftStroke) {
                DraftStroke stroke = (DraftStroke) el;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(worldStrokeWidth(stroke));
                paint.setColor(Color.parseColor(stroke.color));
                canvas.drawPath(stroke.getPath(), paint);
            } else if (el instanceof DraftShape) {
                //标记最后统一绘制
                markers.add((DraftShape) el);
            } else if (el instanceof ModelDraftElement) {
                ModelDraftElement model = (ModelDraftElement) el;
                paint.setAlpha(255);
                if (model.dirty) {
                    model.refresh();
                }
                canvas.drawPath(model.path, getPaintForShadow());
                canvas.drawBitmap(model.cacheBitmap, model.cacheMatrix, paint);
            } else if (el instanceof DraftItem) {
                DraftItem shell = (DraftItem) el;
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(255);
                if (shell.dirty) {
                    shell.refresh();
                }
                canvas.drawPath(shell.outlinePath, getPaintForShadow());
                Bitmap bitmap = shell.previewBitmap;
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, shell.transform, paint);
                }
                paint.setAlpha(255);
            }
        }
        paint.setAlpha(221);
        // Each marker draws the shared icon into its rect, tinted with the colour in its subtitle
        // through SRC_ATOP at alpha 221; the filter is cleared after every marker so it does not
        // leak to later draws.
        for (DraftShape marker : markers) {
            Rect src = new Rect(0, 0, getIcon_mark().getWidth(), getIcon_mark().getHeight());
            RectF dst = marker.getRect();
            paint.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(marker.getSubtitle()),
                    BlendModeCompat.SRC_ATOP));
            canvas.drawBitmap(getIcon_mark(), src, dst, paint);
            paint.setColorFilter(null);
        }
        paint.setAlpha(255);
    }

    /**
     * Logs the rolling frame rate; the canvas argument is not drawn on.
     */
    private void logFrameRate(Canvas canvas) {
        android.util.Log.d("hantu", "帧率:" + computeFrameRate());
    }

    /**
     * Records the grid into its own Picture and replays it before the elements, so elements cover
     * the grid lines.
     */
    private Picture overlayGrid(Picture base, RectF rect) {
        Picture overlay = new Picture();
        drawGrid(overlay.beginRecording(getWidth(), getHeight()), rect);
        overlay.endRecording();

        Picture combined = new Picture();
        Canvas canvas = combined.beginRecording(getWidth(), getHeight());
        canvas.drawPicture(overlay);
        canvas.drawPicture(base);
        combined.endRecording();

        return combined;
    }


    // --------- 主线程（UI）回调：把结果放进去并触发一次绘制 ---------
    private void onPreviewReady(String taskId, Bitmap result, Picture overlou) {
        // 仅当任务是最新任务且处于空闲时才采用
        if (taskId.equals(pendingPreviewId) && touchMode == TouchMode.IDLE) {
            android.util.Log.d("hantu", "===== 异步图片 图片置入 ✅");
            cacheBitmap = result;
            lastViewport = getViewportRectF();
            pendingPreviewId = "";
            queueCacheUpload(cacheBitmap, 4, true);
            startTileRender(overlou, lastViewport, .15f);

            genGlobalPreview();
            drawRegion(viewportRect);
        } else {
            android.util.Log.d("hantu", "===== 异步图片 图片丢弃 ❌");
        }
    }

    /**
     * Cell size is the default text size in dp converted to world units at the current scale;
     * lines are generated over 0..100000 and shifted back by 50000 to cover worldRect.
     */
    private void drawGrid(Canvas canvas, RectF rect) {
        float cellSize = TOOLS.dip2px(getContext(), toCanvasSize(DraftToolSettings.defaultTextSize)) / density;
        CGPoint offset = new CGPoint(50_000f, 50_000f);

        Paint p = new Paint();
        float scale = 3f;
        float width = scale / density;
        width /= getCanvasScale();
        p.setStrokeWidth(width);
        p.setColor(getContext().getColor(R.color.TAGBG));
        p.setAlpha(Math.round(255 * 0.87f));
        p.setStyle(Paint.Style.STROKE);

        DashPathEffect effect = new DashPathEffect(new float[]{width, width, width, width}, 0);
        p.setPathEffect(effect);
        drawGridLines(canvas, rect, cellSize, 0, 100_000, offset, p);
    }

    /**
     * Bisects the range, drawing a horizontal world-wide line at each midpoint that falls inside
     * the viewport's vertical span, and stops once a range is no longer than two cells; for 100000
     * units and 20-unit cells the bisection goes 12 levels deep, giving lines every 100000 / 4096
     * ≈ 24.4 units.
     */
    private void drawGridLines(Canvas canvas, RectF rect, float cellSize, float rangeFrom, float rangeTo, CGPoint offset, Paint p) {
        float diff = rangeTo - rangeFrom;
        if (diff > cellSize * 2) {
            float mid = rangeFrom + diff / 2f;
            if (mid > rect.top + offset.x && mid < rect.bottom + offset.y) {
                Path path = new Path();
                path.moveTo(0 - offset.x, mid - offset.x);
                path.lineTo(offset.x, mid - offset.x);
                canvas.drawPath(path, p);
            }
            drawGridLines(canvas, rect, cellSize, rangeFrom, mid, offset, p);
            drawGridLines(canvas, rect, cellSize, mid, rangeTo, offset, p);

        }
    }

    /**
     * Runs on the preview executor from a snapshot of list, paint, viewport and matrix; the bitmap
     * and its Picture are posted to onPreviewReady on the main thread, and the task value is
     * always null.
     */
    private Object renderPreview(List<DraftElement> elements, Paint p, RectF rect, Matrix matrix, String task) throws Exception {
        Picture pic = new Picture();
        drawElements(pic.beginRecording(getWidth(), getHeight()), elements, p);
        pic.endRecording();
        if (DraftToolSettings.isShowGridBG) {
            pic = overlayGrid(pic, rect);
        }
        Bitmap result = renderBitmap(pic, rect, matrix, 1);
        // 主线程安全地回写并刷新
        Picture overlou = pic;
        mainHandler.post(() -> onPreviewReady(task, result, overlou));
        return null;
    }

    /**
     * Draws the selection snapshot, then the outline with a dash pattern whose phase moves with
     * dashPhase and corners rounded by CornerPathEffect, then the zoom handle icon at a size fixed
     * on screen.
     */
    private void drawSelection(Canvas canvas) {

        if (this.selectionBitmap != null) {
            canvas.drawBitmap(selectionBitmap, selectionMatrix, drawPaint);
        }
        float pixel = toCanvasSize(15);
        pixel /= density;
        // Dash lengths and phase are converted to world units so the pattern looks the same at
        // every zoom level.
        DashPathEffect d1 = new DashPathEffect(new float[]{pixel, pixel}, dashPhase / getCanvasScale() / density);
        CornerPathEffect d2 = new CornerPathEffect(pixel * 2);
        ComposePathEffect d3 = new ComposePathEffect(d1, d2);

        selectionPaint.setPathEffect(d3);
        selectionPaint.setStrokeWidth(toCanvasSize(DraftToolSettings.defaultShapeStrokeWidth * 2.5f) / density);
        canvas.drawPath(selectionPath, selectionPaint);
        canvas.drawBitmap(zoomHandle.bitmap, new Rect(0, 0, zoomHandle.bitmap.getWidth(), zoomHandle.bitmap.getHeight()), zoomHandle.getRect(getCanvasScale()), selectionPaint);


    }

    /**
     * Updates the shell's whole-world thumbnail: the stored PNG (or a blank previewMaxWidth
     * square) is loaded once, the part under the current viewport is cleared and redrawn from the
     * Picture, and the result is saved and announced; synchronized because each call runs on its
     * own thread.
     */
    private synchronized void genPreviewBitmap(Picture[] input) {
        int max = DraftToolSettings.previewMaxWidth;
        if (currentShell.previewBitmap == null) {
            currentShell.previewBitmap = DrawGeometry.loadBitmap(currentShell.getUuid(), CaptureScope.GLOBAL, getContext(), Bitmap.CompressFormat.PNG);
            if (currentShell.previewBitmap == null) {
                currentShell.previewBitmap = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);
            }
        }

        //Matrix for banding the viewport to the covered bitmap
        RectF vp = new RectF(worldRect);
        Matrix m = new Matrix(canvasMatrix);

        float[] vv = {vp.left, vp.top};
        m.mapPoints(vv);
        // Moving the world rect's top-left to the origin lines the thumbnail up with worldRect.
        m.postTranslate(-vv[0], -vv[1]);
        Canvas canvas = new Canvas(currentShell.previewBitmap);
        // Combined with the scale already in m this maps world units to previewMaxWidth /
        // MAX_CANVAS_SIZE thumbnail pixels, e.g. 1000 pixels for the 100000-unit world, 0.01
        // pixels per unit.
        float ration = (float) max / MAX_CANVAS_SIZE / getCanvasScale();
        m.postScale(ration, ration);
        // Selected elements are not in visibleElements, so they are added to the picture here or
        // they would be missing from the thumbnail.
        if (hasSelection()) {
            Picture pic = new Picture();
            Canvas c = pic.beginRecording(getWidth(), getHeight());
            c.drawPicture((input[0]));
            drawElements(c, selectedElements, new Paint(this.drawPaint));
            pic.endRecording();
            input[0] = pic;
        }

        RectF rect = getViewportRectF();
        m.mapRect(rect);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setBlendMode(BlendMode.CLEAR);
        // BlendMode.CLEAR erases the viewport's area first, so content removed since the last
        // preview disappears instead of showing under the new drawing.
        canvas.drawRect(rect, p);
        canvas.setMatrix(m);
        Picture pic = input[0];
        canvas.drawPicture(pic);

        DrawGeometry.saveBitmap(currentShell.getUuid(), CaptureScope.GLOBAL, currentShell.previewBitmap, getContext(), Bitmap.CompressFormat.PNG);
        Map<String, Object> map = new HashMap<>();
        map.put("bmp", currentShell.previewBitmap);
        map.put("shellInfo", currentShell);
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_gen_draft_preview_done, map));
    }

    /**
     * Resets the stopped flag and removes any queued post before posting again, so at most one
     * copy of the ticker is in the queue.
     */
    private void restartRedraw() {
        RedrawTask task = redrawTicker;
        task.stopped = true;
        task.stop();
        task.stopped = false;
        redrawHandler.removeCallbacks(task);
        redrawHandler.post(task);
    }

    /**
     * Renders each tile on the calling background thread, then on the main thread either discards
     * the results when tileRects was replaced meanwhile or swaps them in and uploads tile i to
     * texture i, or i + 1 from i = 4 on, since texture 4 holds the main cache.
     */
    private void buildTiles(Picture pic, Matrix mm, float density) {
        List<RectF> rects = tileRects;
        List<Bitmap> built = new ArrayList<>();
        for (int i = 0; i < rects.size(); i++) {

            Bitmap bmp = renderBitmap(pic, rects.get(i), mm, density);
            built.add(bmp);
        }
        mainHandler.post(() -> {
            if (rects != tileRects) {
                for (Bitmap b : built) {
                    b.recycle();
                }
                return;
            }
            for (Bitmap b : tileBitmaps) {
                if (b != null) {
                    b.recycle();
                }
            }
            tileBitmaps.clear();
            tileBitmaps.addAll(built);
            for (int i = 0; i < built.size(); i++) {
                queueCacheUpload(built.get(i), i > 3 ? i + 1 : i, false);
            }
        });

    }

    /**
     * Stops the dash ticker; the handler's next tick does nothing because run checks the flag.
     */
    private void stopRedraw() {//关闭线程
        RedrawTask task = redrawTicker;
        if (task != null) {
            task.stopped = true;
            task.stop();
            dashPhase = 0;         // 复位相位
        }
    }

    /**
     * Runs on a background thread because loadStrokes can take long; the zoom itself is posted to
     * the main thread.
     */
    private void loadShellAndEnter(DraftItem nowShell) {
        nowShell.loadStrokes();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
        mainHandler.post(() -> zoomIntoChild(nowShell));

    }

    /**
     * Loads the parent's strokes off the main thread with a progress message, then posts
     * zoomToParent to the main thread.
     */
    private void loadParentAndEnter(DraftItem nowShell) {

        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "加载父视图中…"));
        nowShell.getShell().loadStrokes();

        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
        mainHandler.post(() -> zoomToParent(nowShell.getShell()));
    }

    private static int strokeIndex(DraftStroke a) {
        return a.index;
    }

    /**
     * Runs on the GL thread; a tile recycled on the main thread before this event ran is skipped,
     * and deep uploads also flush the renderer.
     */
    private void uploadTile(Bitmap bmp, int tex, boolean deep) {
        if (bmp.isRecycled()) {
            return;
        }
        cacheImageView.getRender().uploadTexture(bmp, tex);
        if (deep) {
            cacheImageView.getRender().flush();
        }
    }

    /**
     * Snapshots the matrix, viewport, element list and paint so the worker renders the state at
     * call time, cancels (interrupting) every earlier task so only the newest remains, and lazily
     * creates the single-thread executor on first use or after detach.
     */
    private void startPreviewTask(String uuid) {

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            pendingTasks = new HashMap<>();
        }
        // 快照
        Matrix m = new Matrix(canvasMatrix);
        RectF rp = new RectF(getViewportRectF());
        List<DraftElement> elements = new ArrayList<>(visibleElements);
        Paint p = new Paint(drawPaint);

        FutureTask<Object> task = new FutureTask<>(
                () -> renderPreview(elements, p, rp, m, uuid)
        );

        for (String key : pendingTasks.keySet()) {
            FutureTask<Object> value = pendingTasks.get(key);
            if (value != null) {
                value.cancel(true);
            }
        }
        pendingTasks.clear();
        // 提交到线程池
        executor.execute(task);
        pendingTasks.put(uuid, task);
    }

    /**
     * The marker icon is converted from its drawable once and reused for every marker.
     */
    private Bitmap getIcon_mark() {
        if (iconMarkBitmap != null) {
            return iconMarkBitmap;
        }
        Drawable icon_mark = DrawableUtil.getDrawable(getContext(), R.drawable.draft_icon_mark);
        iconMarkBitmap = TOOLS.drawableToBitmap(icon_mark);
        return iconMarkBitmap;
    }

    /**
     * The shadow paint is created once; its layer uses a radius and offset of 10 sp, so shadows
     * keep the same on-screen size.
     */
    private Paint getPaintForShadow() {
        float radius = TOOLS.sp2px(getContext(), 10);
        if (shadowPaint != null) {
            shadowPaint.setShadowLayer(radius, radius, radius, Color.parseColor("#25000000")); // 阴影


        } else {
            shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setColor(getContext().getColor(R.color.BG));
            shadowPaint.setShadowLayer(radius, radius, radius, Color.parseColor("#25000000")); // 阴影

        }
        return shadowPaint;
    }

    /**
     * Replaces visibleElements with the quad-tree hits for the current world viewport minus the
     * selected elements, then sorts them so strokes come last in index order.
     */
    private void getViewPortElements() {
        Date now = new Date(System.currentTimeMillis());


        if (spatialIndex == null) return;
        visibleElements.clear();

        RectF rect = getViewportRectF();

        BoundsRect rangeRect = new BoundsRect(rect.left, rect.top, rect.width(), rect.height());
        visibleElements.addAll(spatialIndex.retrieve(rangeRect));
        visibleElements.removeAll(selectedElements);

        //sequence elements
        sortElements(visibleElements);
    }

    /**
     * Ends an eraser gesture: the strokes removed by eraseAt become one DEL undo record, the
     * circle and dirty area are cleared and the index is rebuilt before a full refresh.
     */
    private void clearDrawing() {

        if (!erasedElements.isEmpty()) {
            undoManager.push(UndoRecord.ActionType.DEL, new ArrayList<>(erasedElements));
        }
        erasedElements.clear();
        this.eraserCircle = null;
        dirtyRect = null;

        fillSpatialIndex(spatialIndex, currentShell);

        refreshView();
    }

    /**
     * Starts only when no animation runs; the pending values start at the full totals, so the
     * first step's increment is total * easing, e.g. 0.14 of the move.
     */
    private void startAnimation(float logicDx, float logicDy, float logicScale, float logicRotation) {
        if (!animating) {
            RedrawTask ticker = this.animTicker;
            ticker.stopped = false;
            this.accumulatedDx = 0;
            this.accumulatedDy = 0;
            animDx = logicDx;
            animDy = logicDy;
            animScale = logicScale;
            animRotation = logicRotation;

            this.pendingDx = logicDx;
            this.pendingDy = logicDy;
            this.pendingScale = logicScale;
            this.pendingRotation = logicRotation;

            animFactor = 1f;

            animHandler.postDelayed(ticker, 0);
            animating = true;
        }

    }

    // ___*_____*____*______**____**_______
    private void stepAnimation() {
        float factor = this.animFactor;
        if (factor == 0) {
            finishAnimation();
            return;
        }

        //得出靠近因子 = 帧比例
        this.easing = 0.14f;

        if (touchMode == TouchMode.MOVE_TO_CHILD) {
            this.easing = 0.07f;
        }

        this.animFactor = factor + (0 - factor) * easing;
        // Below 0.002 the animation ends and the tiny remainder is never applied.
        if (Math.abs(animFactor - 0) < 0.002f) {
            animFactor = 0;
            finishAnimation();
            return;
        }
        // For the positive factors used here this is just animFactor.
        float ani = Math.abs(animFactor * 100 / 100);
        float deltaDx = animDx * ani;
        float deltaDy = animDy * ani;

        float scale = animScale * ani;
        float rotation = animRotation * ani;

        //利用pending处理防抖
        if (this.pendingDx == -1 && this.pendingDy == -1) {
            this.pendingDx = -animDx;
            this.pendingDy = -animDy;
            this.pendingScale = -animScale;
            this.pendingRotation = -animRotation;
        }

        float dx0 = this.pendingDx - deltaDx;//进度变化的差值，【 不线性】
        float dy0 = this.pendingDy - deltaDy;


        float scaleAmount = this.pendingScale - scale;
        float rotationAmount = this.pendingRotation - rotation;

        // Scale changes are summed because the frame handler needs the total change to compute an
        // absolute scale, while translation and rotation are sent as per-frame increments.
        accumulatedDx += scaleAmount;
        accumulatedDy += rotationAmount;

        Message m0 = new Message();
        m0.what = 0;
        m0.obj = new float[]{dx0, dy0, accumulatedDx, rotationAmount};
        animHandler.sendMessage(m0);

        this.pendingDx = deltaDx;
        this.pendingDy = deltaDy;
        this.pendingScale = scale;
        this.pendingRotation = rotation;

    }

    /**
     * Depth-first search below the given shell, checking each level's direct children before
     * descending; the shell itself is never returned.
     */
    private DraftItem findShellByUuid(String uuid, DraftItem currentShell) {

        if (currentShell.children.containsKey(uuid)) {
            return currentShell.children.get(uuid);
        }
        for (String key : currentShell.children.keySet()) {
            DraftItem shell = currentShell.children.get(key);
            if (shell == null) continue;
            DraftItem shell2 = findShellByUuid(uuid, shell);
            if (shell2 != null) {
                return shell2;
            }
        }

        return null;

    }

    /**
     * Stops the animation ticker without sending the finish message, so no touchMode action runs,
     * and unlocks cache rebuilding.
     */
    private void cancelAnimation() {
        animTicker.stop();
        animating = false;
        cacheLocked = false;
    }

    /**
     * Returns true when it started a corrective animation so refreshView skips its own repaint;
     * checks run in order: off-screen recentres, below MIN_SCALE recentres and asks about a
     * parent, above 20 zooms back to 19 about the last pinch point.
     */
    private Boolean fixOverZoom() {
        //超出限制回弹
        if (isOffScreen()) {

            centerWorld(TouchMode.MOVE_NORMAL);

            android.util.Log.w("hantu", "fix_OverZoom:画布超出屏幕");
            return true;
        }
        if (getCanvasScale() < MIN_SCALE) {


            centerWorld(TouchMode.MOVE_TO_ASK_CREATE_NEW_PARENT);//越小越放大

            android.util.Log.w("hantu", "fix_OverZoom:过小回弹");

            return true;
        }

        if (getCanvasScale() > 20f) {
            android.util.Log.w("hantu", "fix_OverZoom:过大回弹");

            CGPoint pForZoom = new CGPoint(pivotX, pivotY);
            float aimScale = 19f;

            animateTo(pForZoom, pForZoom, aimScale, 0, TouchMode.MOVE_NORMAL);
            return true;
        }
        return false;
    }

    /**
     * Frames in the window divided by the seconds since the oldest kept timestamp; the window
     * holds at most FRAME_WINDOW entries.
     */
    private double computeFrameRate() {
        long currentTime = System.nanoTime();
        double elapsedTime = (currentTime - frameTimes.getFirst()) / NANOS_PER_SECOND;
        frameTimes.addLast(currentTime);
        if (frameTimes.size() > FRAME_WINDOW) {
            frameTimes.removeFirst();
        }
        return elapsedTime > 0 ? (frameTimes.size()) / elapsedTime : 0; // fps
    }

    /**
     * Clears the index and refills it from the shell's strokes (only when isStrokeEmpty() returns
     * true and the list exists), child shells and other elements.
     */
    private void fillSpatialIndex(QuadTree spatialIndex, DraftItem src) {
        spatialIndex.clear();
        if (src.isStrokeEmpty()) {
            //添加笔划
            if (src.strokes != null) {
                for (DraftStroke stroke : src.strokes) {
                    spatialIndex.insert(stroke);
                }
            }
        }
        //添加子节点
        for (String key : src.children.keySet()) {
            spatialIndex.insert(Objects.requireNonNull(src.children.get(key)));
        }
        for (DraftElement ele : src.elements) {
            spatialIndex.insert(ele);
        }


    }

    /**
     * Rasterises elements inside a world rect at screen resolution: canvasMatrix times density is
     * shifted so the rect's mapped top-left lands at the bitmap origin; a rect wider than the
     * longer screen side gives a blank screen-sized bitmap and an empty one a 1x1 bitmap.
     */
    private Bitmap renderRegion(RectF rect, List<DraftElement> elements) {

        //Matrix for banding the viewport to the covered bitmap
        rect = new RectF(rect);
        Matrix m = new Matrix(canvasMatrix);
        m.postScale(density, density);
        float[] vv = {rect.left, rect.top};
        m.mapPoints(vv);
        m.postTranslate(-vv[0], -vv[1]);
        m.mapRect(rect);

        int length = Math.max(getWidth(), getHeight());

        int width = Math.round(rect.width());
        int height = Math.round(rect.height());
        if (width > length) {
            android.util.Log.e("hantu", "图片超出屏幕限制!! " + width);
            return Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        } else if (width <= 0 || height <= 0) {
            android.util.Log.e("hantu", "图片<=0 " + width + "/" + height);
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.setMatrix(m);

        drawElements(canvas, elements, drawPaint);

        return bitmap;
    }


    /**
     * Like renderRegion but replays a Picture and scales by ration; with ration 0.15 a
     * 1080x1920-pixel viewport becomes a 162x288 tile bitmap.
     */
    private Bitmap renderBitmap(Picture pic, RectF rect, Matrix target, float ration) {

        //Matrix for banding the viewport to the covered bitmap
        rect = new RectF(rect);
        Matrix m = new Matrix(target);
        m.postScale(density, density);
        m.postScale(ration, ration);
        float[] vv = {rect.left, rect.top};
        m.mapPoints(vv);
        m.postTranslate(-vv[0], -vv[1]);
        m.mapRect(rect);

        int length = Math.max(getWidth(), getHeight());

        int width = Math.round(rect.width());
        int height = Math.round(rect.height());
        if (width <= 0 || height <= 0 || width > length) {
            if (width > length) {
                android.util.Log.e("hantu", "图片超出系统限制!! " + width);
                return Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } else if (width <= 0 || height <= 0) {
                android.util.Log.e("hantu", "图片<=0 " + width + "/" + height);
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.setMatrix(m);

        canvas.drawPicture(pic);

        return bitmap;
    }


    /**
     * 递归存储草稿
     */
    private void persistShells(Map<String, DraftItem> map) {
        for (String key : map.keySet()) {
            DraftItem shell = map.get(key);
            if (shell == null) continue;

            if (dirtyShellIds.contains(shell.getUuid())) {
                shell.save();
                dirtyShellIds.remove(shell.getUuid());
            }
            persistShells(new HashMap<>(shell.children));
        }
    }

    /**
     * Copies cachePicture so later appends by addStroke cannot change what the worker thread
     * draws, then runs genPreviewBitmap on a new thread.
     */
    private void genGlobalPreview() {

        if (cachePicture == null || currentShell == null) {
            android.util.Log.w("hantu", "genCacheBitmap_GlobalPreview pic 为空");
            return;
        }

        Picture[] shot = new Picture[1];
        shot[0] = new Picture(cachePicture);

        new Thread(() -> genPreviewBitmap(shot)).start();
    }

    /**
     * Recycles the current tiles at once, installs a new tileRects list that lets older buildTiles
     * results recognise themselves as stale, and renders the new tiles on a new thread from copies
     * of the picture and matrix.
     */
    private void startTileRender(Picture picture, RectF viewport, float ratio) {
        Picture snapshot = new Picture(picture);
        Matrix matrix = new Matrix(canvasMatrix);
        for (Bitmap bitmap : tileBitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        tileBitmaps.clear();
        tileRects = buildTileRects(new RectF(viewport), 1);
        new Thread(() -> buildTiles(snapshot, matrix, ratio)).start();
    }

    // 延迟生成全局预览，期间再次触发则重新计时
    private void scheduleGlobalPreview() {
        if (previewTimer == null) {
            // One-second countdown whose finish regenerates the global preview, clears the pending
            // flag and posts the stroke-count notice; ticks are ignored.
            previewTimer = new CountDownTimer(1000L, 500L) {
                @Override
                public void onFinish() {
                    genGlobalPreview();
                    previewPending = false;
                    showNotice(NoticeKind.STROKE_COUNT);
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
        if (!previewPending) {
            previewPending = true;
            timer.start();
        } else {
            timer.cancel();
            previewTimer.start();
        }
    }

    /**
     * Inverts canvasMatrix and maps the screen point after dividing by density, returning world
     * coordinates.
     */
    public CGPoint screenToWorld(CGPoint point) {

        Matrix world = new Matrix();

        canvasMatrix.invert(world);
        float[] vals = new float[]{point.x / density, point.y / density};
        world.mapPoints(vals);
        return new CGPoint(vals[0], vals[1]);
    }

    /**
     * Re-renders the selection bitmap when none exists or the selection fits inside the screen in
     * both directions; otherwise keeps the old bitmap, because renderRegion returns a blank one
     * for oversized areas.
     */
    public void updateSelectionCache() {
        if (!hasSelection()) return;
        RectF rect = mapRect(selectionRect);
        if (selectionBitmap == null || rect.width() < getWidth() && rect.height() < getHeight()) {

            selectionBitmap = renderRegion(selectionRect, selectedElements);

            // Maps bitmap pixel (px, py) to world (left + px / (density * scale), top + py /
            // (density * scale)); with density 2 and scale 0.5, pixel 100 lands 100 world units
            // right of left.
            selectionMatrix = new Matrix();
            selectionMatrix.postScale(1 / density, 1 / density);
            selectionMatrix.postTranslate(selectionRect.left, selectionRect.top);
            float a = 1f / getCanvasScale();
            selectionMatrix.postScale(a, a, selectionRect.left, selectionRect.top);
        }


    }

    /**
     * Adds elements not already selected, sorts them, then either rebuilds the outline and
     * snapshot and restarts the dash ticker, or stops it when nothing is selected.
     */
    public void selectElements(List<DraftElement> list) {
        for (DraftElement el : list) {
            if (!selectedElements.contains(el)) {
                selectedElements.add(el);
            }
        }
        sortElements(selectedElements);

        if (!selectedElements.isEmpty()) {
            selectionPoints = buildSelectionPath(selectedElements);
            updateSelectionOutline(selectionPoints);
            updateSelectionCache();
            restartRedraw();
        } else {
            stopRedraw();
        }
    }

    /**
     * A single shell or marker gets its corners scaled 1.2 times about its centre and a single
     * model its convex hull; any other list is hulled, each hull edge is thickened into a
     * rectangle and the result hulled again, so the outline clears the strokes.
     */
    public List<CGPoint> buildSelectionPath(List<DraftElement> list) {


        if (list.size() == 1 && (list.get(0) instanceof DraftItem)) {
            DraftItem shell = (DraftItem) list.get(0);
            List<CGPoint> cps = shell.getCorners();
            List<CGPoint> pps = new ArrayList<>();
            float scale = 1.2f;
            Matrix m = new Matrix();
            m.postScale(scale, scale, shell.getRect().centerX(), shell.getRect().centerY());
            for (CGPoint p : cps) {
                float[] vals = new float[]{p.x, p.y};
                m.mapPoints(vals);
                pps.add(new CGPoint(vals[0], vals[1]));
            }
            return pps;

        } else if (list.size() == 1 && (list.get(0) instanceof DraftShape)) {
            DraftShape shell = (DraftShape) list.get(0);
            List<CGPoint> cps = shell.getCorners();
            List<CGPoint> pps = new ArrayList<>();
            float scale = 1.2f;
            Matrix m = new Matrix();
            m.postScale(scale, scale, shell.getRect().centerX(), shell.getRect().centerY());
            for (CGPoint p : cps) {
                float[] vals = new float[]{p.x, p.y};
                m.mapPoints(vals);
                pps.add(new CGPoint(vals[0], vals[1]));
            }
            return pps;

        } else if (list.size() == 1 && (list.get(0) instanceof ModelDraftElement)) {
            //兼容旋转角度
            ModelDraftElement ele = (ModelDraftElement) list.get(0);
            List<CGPoint> cps = ele.getPoints();
            return new ConvexHull(cps).computeHull();

        }
        //需要重新计算。
        List<CGPoint> points = new ArrayList<>();
        DraftStroke maxWidth = null;
        float max = -1;
        boolean hasShell = false;
        for (int i = 0; i < list.size(); i++) {
            points.addAll(list.get(i).getPoints());
            if (list.get(i) instanceof DraftStroke) {
                float w = ((DraftStroke) list.get(i)).strokeWidth;
                if (w > max) {
                    max = w;
                    maxWidth = (DraftStroke) list.get(i);
                }
            } else if (list.get(i) instanceof DraftItem) {
                hasShell = true;
            }
        }


        List<CGPoint> list2 = new ConvexHull(points).computeHull();
        // 12 / scale world units is 12 surface pixels on screen; the widest stroke's world width
        // and, with a shell present, the pen width are added.
        float width = 12f / getCanvasScale();
        if (maxWidth != null) {
            width += worldStrokeWidth(maxWidth);
        }
        if (hasShell) {
            width += DraftToolSettings.defaultPenWidth;
        }

        if (list2.size() > 1) {
            List<CGPoint> all = new ArrayList<>();
            for (int i = 1; i < list2.size(); i++) {

                List<CGPoint> cs = LineThickener.createLineRectangle(list2.get(i - 1), list2.get(i), width);
                all.addAll(cs);
            }
            list2 = new ConvexHull(all).computeHull();

        } else if (list2.size() == 1) {
            list2.clear();
            CGPoint p = points.get(0);
            list2.add(new CGPoint(p.x - width, p.y - width));
            list2.add(new CGPoint(p.x + width, p.y - width));
            list2.add(new CGPoint(p.x + width, p.y + width));
            list2.add(new CGPoint(p.x - width, p.y + width));
        }
        return list2;
    }

    /**
     * Does nothing while the shell's stroke list is null; the index equals the current count so
     * sorting puts the new stroke last.
     */
    public void addStroke(DraftStroke draft) {
        if (currentShell.strokes == null) {
            return;
        }
        //添加一条笔划
        draft.index = currentShell.strokes.size();
        addElements(new ArrayList<>(Collections.singletonList(draft)));
        // 地图矩阵
        Path path = new Path();
        draft.getPath().transform(canvasMatrix, path);

        drawPaint.setColor(Color.parseColor(draft.color));
        drawPaint.setStyle(Paint.Style.STROKE);
        Picture pic = new Picture();
        pic.requiresHardwareAcceleration();
        Canvas canvas3 = pic.beginRecording(getWidth(), getHeight());
        drawPaint.setStrokeWidth(worldStrokeWidth(draft));//view的画笔

        canvas3.drawPicture(cachePicture);
        canvas3.drawPath(draft.getPath(), drawPaint);
        pic.endRecording();
        cachePicture = pic;
        Canvas canvas2 = new Canvas(cacheBitmap);
        canvas2.setMatrix(getMatrixWithRatio());

        // The path was already mapped by canvasMatrix and the canvas only scales by density, so
        // the width must be the surface-pixel width.
        drawPaint.setStrokeWidth(canvasStrokeWidth(draft));
        canvas2.drawPath(path, drawPaint);
        queueCacheUpload(cacheBitmap, 4, false);

        //只刷局部范围
        RectF rect = DrawGeometry.expandedPathBounds(draft.getPath(), worldStrokeWidth(draft));
        canvasMatrix.mapRect(rect);
        Rect rect2 = DrawGeometry.toRect(rect);
        drawRegion(rect2);


        undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(Arrays.asList(draft)));

        // A pending async preview was captured before this stroke, so a new id and task replace it
        // and the old result will be rejected.
        if (!TextUtils.isEmpty(pendingPreviewId)) {
            pendingPreviewId = TOOLS.createNewUUID();

            startPreviewTask(pendingPreviewId);
        }

    }

    /**
     * "Pen" means a stylus not set to act as a finger; without a selection the answer is draw or
     * click, otherwise the zoom handle is tested before the selection polygon, and a handle hit
     * resets the drag state.
     */
    public Activity_draft.TouchState detectTouchAction(CGPoint point, boolean isPen, boolean penAsFinger) {
        if (!hasSelection()) {
            return isPen && !penAsFinger ? Activity_draft.TouchState.PEN_DRAW : Activity_draft.TouchState.FINGER_CLICK;
        }
        CGPoint world = screenToWorld(point);
        RectF handleRect = zoomHandle.getRect(getCanvasScale());
        if (handleRect.contains(world.x, world.y)) {
            //点中缩放手柄
            dragState = new float[]{unsetValue, unsetValue, unsetValue, unsetValue};
            handlePoints = new CGPoint[]{new CGPoint(handleRect.centerX(), handleRect.centerY()), new CGPoint(handleRect.centerX(), handleRect.centerY())};
            dragOffset.setXY(0, 0);
            return isPen && !penAsFinger ? Activity_draft.TouchState.PEN_ZOOM_ELE : Activity_draft.TouchState.FINGER_CLICK_ZOOM_ELE;
        }
        if (DrawGeometry.isPointInPolygon(this.selectionPoints, world)) {
            dragOffset.setXY(0, 0);
            return isPen && !penAsFinger ? Activity_draft.TouchState.PEN_DRAG_ELE : Activity_draft.TouchState.FINGER_CLICK_DRAG_ELE;
        }
        return isPen && !penAsFinger ? Activity_draft.TouchState.PEN_DRAW : Activity_draft.TouchState.FINGER_CLICK;
    }

    /**
     * Creates a model element at the world point under the touch, adds it with an ADD undo record
     * and makes it the only selection.
     */
    public void addBasicModel(CGPoint point, basicModel original, String newShell) {
        //获取世界点
        CGPoint target = screenToWorld(point);
        ModelDraftElement model = new ModelDraftElement(this.getContext(), currentShell, original, newShell, target, canvasMatrix, density);


        List<DraftElement> draftElements = new ArrayList<>(Collections.singletonList(model));

        addElements(draftElements);

        undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(draftElements));
        clearSelection();
        selectElements(draftElements);

    }

    /**
     * Distances are in screen pixels: divided by density for the surface matrix, passed unchanged
     * to the GL renderer.
     */
    public void panBy(float distanceX, float distanceY) {
        canvasMatrix.postTranslate(distanceX / density, distanceY / density);
        if (cacheImageView != null) {
            cacheImageView.getRender().translateBy(distanceX, distanceY);
        }
    }

    /**
     * World to screen pixels: the matrix gives surface pixels, multiplied by density.
     */
    public CGPoint transformPoint(CGPoint point) {
        float[] pd = new float[]{point.x, point.y};
        canvasMatrix.mapPoints(pd);

        return new CGPoint(pd[0] * density, pd[1] * density);
    }

    /**
     * Only the top-left and bottom-right corners are mapped, so with no rotation this is exactly
     * the screen rect of the world rect.
     */
    public RectF mapRect(RectF rect) {

        CGPoint topLeft = transformPoint(new CGPoint(rect.left, rect.top));
        CGPoint bottomRight = transformPoint(new CGPoint(rect.right, rect.bottom));
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /**
     * World-space stroke width: the stored width divided by the stored opacity value.
     */
    public float worldStrokeWidth(DraftStroke stroke) {
        return stroke.strokeWidth / stroke.opacity;
    }

    /**
     * Scales about a screen point (divided by density for the matrix) and remembers it as the
     * pivot used by fixOverZoom.
     */
    public void zoomAt(float factor, float v, float v1) {
        pivotX = v;
        pivotY = v1;
        canvasMatrix.postScale(factor, factor, v / density, v1 / density);

        if (cacheImageView != null) {
            cacheImageView.getRender().scaleBy(factor, v, v1);
        }
    }

    /**
     * Maps a world rect to surface pixels without the density factor.
     */
    public Rect toViewportRect(RectF worldRect) {
        RectF pivotRect = new RectF(worldRect);
        canvasMatrix.mapRect(pivotRect);
        return DrawGeometry.toRect(pivotRect);
    }

    /**
     * Velocities below 10 on both axes are ignored; otherwise the view glides by three times the
     * velocity at the current scale.
     */
    public void flingBy(CGPoint velocity, float screenX, float screenY) {

        //忽略过小的
        if (Math.abs(velocity.x) < 10 && Math.abs(velocity.y) < 10) {
            return;
        }
        animateTo(new CGPoint(screenX, screenY), new CGPoint(screenX + velocity.x * 3, screenY + velocity.y * 3), getCanvasScale(), 0, TouchMode.MOVE_NORMAL);

    }

    /**
     * When isStrokeEmpty() returns true the zoom starts at once; otherwise strokes load on a
     * background thread first, announced by a start event.
     */
    public void enterShell(DraftItem shell) {
        if (shell.isStrokeEmpty()) {
            zoomIntoChild(shell);
        } else {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));

            //需要耗时加载
            new Thread(() -> loadShellAndEnter(shell)).start();
        }
    }

    /**
     * Resets all selection state; the dash ticker is not stopped here but stops itself on its next
     * tick once the list is empty.
     */
    public void clearSelection() {
        selectionBitmap = null;
        selectedElements.clear();
        selectionPoints.clear();
        selectionRect = null;
        selectionPath = null;
        zoomHandle = null;
        dirtyRect = null;
    }

    /**
     * Places a new shell built from the book_drafts row at the touched world point, records an ADD
     * and selects it.
     */
    public void addDraftShell(CGPoint point, book_drafts dshell) {
        CGPoint target = screenToWorld(point);

        DraftItem item = new DraftItem(getContext(), dshell, density, false, new HashSet<>());
        item.placeAt(target, canvasMatrix, density);

        List<DraftElement> list = new ArrayList<>(Collections.singletonList(item));
        addElements(new ArrayList<>(list));
        undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(list));

        clearSelection();
        selectElements(list);
    }

    /**
     * Applies the inverse of the latest record: ADD deletes, DEL re-adds, MODIFY_POSITION moves by
     * the negated offset, MODIFY_MATRIX transforms by the inverse matrix, and MODIFY_COLOR
     * restores the old colour stored per stroke uuid in slot 1.
     */
    public void undo() {
        if (!undoManager.canUndo()) return;

        UndoRecord record = undoManager.undo();

        if (record.type.equals(UndoRecord.ActionType.ADD)) {
            List<DraftElement> list = (List<DraftElement>) record.data;
            deleteElements(list);

        } else if (record.type.equals(UndoRecord.ActionType.DEL)) {
            List<DraftElement> list = (List<DraftElement>) record.data;
            addElements(list);
        } else if (record.type.equals(UndoRecord.ActionType.MODIFY_POSITION)) {
            Object[] data = (Object[]) record.data;
            List<DraftElement> list = (List<DraftElement>) data[0];
            CGPoint p = ((CGPoint) data[1]).copy();
            p.setX(-p.x);
            p.setY(-p.y);

            moveElements(list, p);
        } else if (record.type.equals(UndoRecord.ActionType.MODIFY_MATRIX)) {
            Object[] data = (Object[]) record.data;
            List<DraftElement> list = (List<DraftElement>) data[0];
            Matrix matrix = new Matrix((Matrix) data[1]);
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            //逆矩阵
            transformElements(list, inverse);

        } else if (record.type.equals(UndoRecord.ActionType.MODIFY_COLOR)) {
            List<Object> rawList = (List<Object>) record.data;
            List<DraftElement> list = (List<DraftElement>) rawList.get(0);
            Map<String, String> log = (Map<String, String>) rawList.get(1);
            if (log == null || log.size() == 0) {
                return;
            }

            for (DraftElement el : list) {
                if (!(el instanceof DraftStroke)) continue;
                DraftStroke stroke = (DraftStroke) el;
                if (log.containsKey(stroke.getUuid())) {
                    String oldColoor = log.get(stroke.getUuid());
                    applyColor(Arrays.asList(new DraftElement[]{stroke}), oldColoor);
                }
            }


        }



    }

    /**
     * 创建新稿的逻辑是 先 拓展新空间 在后续逻辑将 当前稿设定为 子稿
     */
    public void createParentShell(DraftItem child) {

        book_drafts d = book_drafts.initWithBook_uuid(child.getBookUuid());

        d.setTitle(child.getTitle() + "(拓展)");

        d.setDraft_index(child.getDraftIndex());
        DraftItem parentShell = new DraftItem(getContext(), d, density, true, new HashSet<>());

        canvasMatrix = new Matrix();
        CGPoint p = new CGPoint(getWidth() / 2f / density, getHeight() / 2f / density);
        canvasMatrix.postScale(10, 10, p.x, p.y);
        child.placeAt(p, canvasMatrix, density);
        parentShell.children.put(child.getUuid(), child);
        DataSyncManager.getInstance().insertAndSync(d, false);
        child.setParent(parentShell);
        setNowShell_And_UpdatePanZoom(parentShell);
        Toasty.success(getContext(), "拓展了新空间", Toast.LENGTH_SHORT, true).show();

        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_create_parent_done, d.getUuid()));
    }

    /**
     * When the parent's isStrokeEmpty() returns true it zooms out at once; otherwise the parent's
     * strokes load on a background thread first.
     */
    public void enterParent(DraftItem nowShell) {

        //瞬移到父节点

        if (nowShell.getShell().isStrokeEmpty()) {
            zoomToParent(currentShell.getShell());
        } else {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));
            new Thread(() -> loadParentAndEnter(nowShell)).start();
        }
    }

    /**
     * A corrective animation from fixOverZoom takes precedence; otherwise the cache is dropped
     * (unless an async preview is pending and will supply it), the visible elements are requeried
     * and the whole surface repainted.
     */
    public void refreshView() {
        if (!fixOverZoom()) {
            if (TextUtils.isEmpty(pendingPreviewId)) {
                cachePicture = null;
                cacheBitmap = null;
            }
            getViewPortElements();
            drawRegion(viewportRect);
        }

    }

    /**
     * Adds a marker shape at the world point under the touch, records an ADD, selects it and
     * returns it.
     */
    public DraftShape addMarker(CGPoint point, String mark, String pointPath2) {
        //获取世界点
        CGPoint target = screenToWorld(point);
        //添加矢量标记
        DraftShape shape = new DraftShape(currentShell, mark, pointPath2, target, canvasMatrix, density);

        List<DraftElement> draftElements = new ArrayList<>(Collections.singletonList(shape));
        addElements(draftElements);
        undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(draftElements));

        clearSelection();

        selectElements(draftElements);
        return shape;
    }

    /**
     * Jumps without animation to a descendant shell, loading its strokes synchronously and fitting
     * the whole world to the longer screen side about the screen centre.
     */
    public void zoomToShell(String uuid) {
        DraftItem target = findShellByUuid(uuid, currentShell);
        if (target == null) return;
        target.loadStrokes();
        canvasMatrix = new Matrix();
        float scale = Math.max(getWidth(), getHeight()) / MAX_CANVAS_SIZE;
        canvasMatrix.postScale(scale / density, scale / density, getWidth() / 2f / density, getHeight() / 2f / density);
        setNowShell_And_UpdatePanZoom(target);
    }

    /**
     * 绘制空白画布
     */
    public void drawBlankCanvas() {

        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();//获取画布
            canvas.drawColor(getContext().getColor(R.color.BG));
        } catch (Exception e) {
            if (getHolder().getSurface().isValid() && canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
            return;
        } catch (Throwable t) {
            if (getHolder().getSurface().isValid() && canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
            throw t;
        }
        if (!getHolder().getSurface().isValid()) {
            return;
        }

        holder.unlockCanvasAndPost(canvas);//结束锁定绘图，并提交改变
    }

    /**
     * Sizes the surface below screen resolution by the render-level factor and keeps the aspect
     * ratio; with width 1080 and factor 0.5 the surface is 540 wide and density is 2; the world
     * rect and quad tree are created only on the first call.
     */
    public void onSurfaceSized(int width, int height) {
        android.util.Log.d("hantu", "屏幕适配中 surfaceChanged  wh = " + width + "," + height + " canvas");
        surfaceWidth = (int) scaleForDensity(getContext(), width);
        surfaceHeight = (int) (surfaceWidth / ((float) width / height));//会有精度损失
        density = (float) width / surfaceWidth;
        getHolder().setFixedSize(surfaceWidth, surfaceHeight);
        canvasMatrix = getMatrixWithRatio();
        viewportRect = new Rect(0, 0, (int) (getWidth() / density), (int) (getHeight() / density));
        if (worldRect == null) {
            worldRect = new RectF(viewportRect.centerX() - MAX_CANVAS_SIZE / 2, viewportRect.centerY() - MAX_CANVAS_SIZE / 2,
                    viewportRect.centerX() + MAX_CANVAS_SIZE / 2, viewportRect.centerY() + MAX_CANVAS_SIZE / 2);
            spatialIndex = new QuadTree(new BoundsRect(worldRect.left, worldRect.top, worldRect.width(), worldRect.height()), 0);
        }

        // MIN_SCALE fits the world to the short surface side, zoomStep splits the range up to 20
        // into 100 equal multiplicative steps, and zoomLimit sits 50 steps up.
        float singleDuration = 20; //每屏幕最快显示倍率(数字越小,放大越慢)
        MIN_SCALE = Math.min(surfaceWidth, surfaceHeight) / MAX_CANVAS_SIZE;
        zoomStep = (float) (Math.pow((singleDuration) / (MIN_SCALE), 0.01f) - 1);
        zoomLimit = (float) (MIN_SCALE * Math.pow(zoomStep + 1, 50));
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_surface_view_prepared_done, ""));
    }

    //当前拖拽边线
    public boolean isPointInSelection(CGPoint p) {
        if (selectedElements.size() == 0) {
            return false;
        }
        if (selectionPoints == null) {
            return false;
        }
        CGPoint pp = screenToWorld(p);
        return DrawGeometry.isPointInPolygon(selectionPoints, pp);
    }

    public boolean hasSelection() {
        return selectedElements.size() > 0;
    }

    /**
     * Recursively outlines the leaf cells of the quad tree in yellow with a 3-pixel line on
     * screen.
     */
    void drawQuadTree(QuadTree qt, Canvas canvas) {
        BoundsRect br = qt.bounds;
        drawPaint.setColor(Color.YELLOW);
        drawPaint.setStrokeWidth(3f / density / getCanvasScale());
        if (qt.children.size() == 0) {
            RectF r = new RectF(br.left, br.top, br.width + br.left, br.height + br.top);
            canvas.drawRect(r, drawPaint);
        } else {
            for (int i = 0; i < qt.children.size(); i++) {
                drawQuadTree(qt.children.get(i), canvas);
            }
        }

    }

    /**
     * Outlines the current world viewport and the given rect in light grey.
     */
    public void drawViewportOutline(Canvas canvas, RectF newViewport) {
        drawPaint.setColor(Color.LTGRAY);
        drawPaint.setStrokeWidth(3f / density / getCanvasScale());
        canvas.drawRect(getViewportRectF(), drawPaint);
        canvas.drawRect(newViewport, drawPaint);
    }

    /**
     * Setting a preview id before refreshView keeps any existing cache in place and lets the
     * background preview started afterwards replace it once ready.
     */
    public void startNewDraft() {
        touchMode = TouchMode.IDLE;
        pendingPreviewId = TOOLS.createNewUUID();
        refreshView();
        startPreviewTask(pendingPreviewId);
    }

    /**
     * Pans by the difference of the two screen points and repaints the whole surface in PAN mode.
     */
    public void onPan(CGPoint delta, CGPoint selection) {
        touchMode = TouchMode.PAN;
        panBy(selection.x - delta.x, selection.y - delta.y);
        drawRegion(viewportRect);
    }

    /**
     * Renders only the selected elements over the current viewport at screen resolution, lays them
     * over the background colour and saves the result to the gallery at quality 95.
     */
    public void saveSelectionImage() {
        if (!hasSelection()) return;

        // 1️⃣ 获取视图区域的图片
        RectF viewport = getViewportRectF();
        Bitmap src = renderRegion(viewport, selectedElements);

        // 2️⃣ 创建目标位图（支持背景色）
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        // 3️⃣ 设置背景颜色
        canvas.drawColor(getContext().getColor(R.color.BG));

        // 4️⃣ 绘制原图到背景之上
        canvas.drawBitmap(src, 0, 0, null);

        // 5️⃣ 保存到相册
        TOOLS.saveImageToGallery(getContext(), out, 95);
        out.recycle();

        // 6️⃣ 提示用户
        Toasty.success(getContext(), "已保存到相册", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when a gesture settles: drops an oversized selection, refreshes its snapshot, returns
     * to idle with a fresh preview id, refreshes and starts the background preview, then shows the
     * zoom notice.
     */
    public void resetZoomAndDraft() {

        clearIfOversized();
        updateSelectionCache();
        touchMode = TouchMode.IDLE;
        pendingPreviewId = TOOLS.createNewUUID();
        refreshView();
        startPreviewTask(pendingPreviewId);
        showNotice(NoticeKind.ZOOM_AND_NAME);
    }

    /**
     * Recolours only the selected strokes; the MODIFY_COLOR record holds the list, old colours by
     * uuid (slot 1, for undo) and new colours (slot 2, for redo); reselecting rebuilds the
     * snapshot in the new colour.
     */
    public void setSelectedColor(String color) {
        if (!hasSelection()) {
            return;
        }
        List<DraftElement> list = new ArrayList<>();

        Map<String, String> oldColorMap = new HashMap<>();
        Map<String, String> newColorMap = new HashMap<>();
        for (int i = 0; i < selectedElements.size(); i++) {
            DraftElement el = selectedElements.get(i);
            if (el instanceof DraftStroke) {
                list.add(el);
                oldColorMap.put(((DraftStroke) el).getUuid(), ((DraftStroke) el).getColor());
                newColorMap.put(((DraftStroke) el).getUuid(), color);
            }
        }
        if (list.size() == 0) {
            return;
        }
        applyColor(list, color);

        List<Object> redoMap = new ArrayList<>();
        redoMap.add(new ArrayList<>(list));
        redoMap.add(oldColorMap);
        redoMap.add(newColorMap);
        undoManager.push(UndoRecord.ActionType.MODIFY_COLOR, redoMap);

        clearSelection();
        selectElements(list);

    }

    /**
     * scale is (current - previous) / previous, and the zoom factor is scale + 1. For example, 200
     * → 220 pixels gives 1.1 and 220 → 200 gives about 0.91. A change above 40% in one event is
     * dropped. The view pans by the centroid's move, then zooms about the new centroid.
     */
    public void onPinch(CGPoint[] prev, CGPoint[] curr) {
        touchMode = TouchMode.PAN;
        try {
            float p = TOOLS.getDisFrom2Point(prev[0], prev[1]);
            float cc = TOOLS.getDisFrom2Point(curr[0], curr[1]);
            CGPoint pc = TOOLS.getCentPoint(prev[0], prev[1]);
            CGPoint cc2 = TOOLS.getCentPoint(curr[0], curr[1]);
            float scale = (cc - p) / p;
            if (Math.abs(scale) > 0.4) {
                //瞬间变化太大 丢弃
                android.util.Log.d("hantu", "误触:" + scale);
                return;
            }
            CGPoint dd = new CGPoint(cc2.x - pc.x, cc2.y - pc.y);
            panBy(dd.x, dd.y);

            zoomAt(scale + 1, cc2.x, cc2.y);
            drawRegion(viewportRect);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only with exactly one selected shell: loads its strokes if needed, places the copy one
     * shell width to the right, selects it and copies it to the clipboard with the current paste
     * mode.
     */
    public void duplicateSelected() {
        if (selectedElements.size() != 1 || !(selectedElements.get(0) instanceof DraftItem)) {
            return;
        }
        DraftItem d = (DraftItem) selectedElements.get(0);
        if (!d.isStrokeEmpty()) {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));
            d.loadStrokes();
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
        }
        DraftItem newDraft = new DraftItem(d, this.getContext());

        RectF rect = d.getRect();
        CGPoint a = new CGPoint(rect.left, rect.top);
        CGPoint b = new CGPoint(rect.right, rect.top);
        CGPoint c = new CGPoint(b.x - a.x, b.y - a.y);
        newDraft.shift(c.x, c.y);
        List<DraftElement> draftElements = new ArrayList<>(Collections.singletonList(newDraft));
        addElements(draftElements);

        undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(draftElements));
        clearSelection();

        selectElements(draftElements);
        copyToClipboard(pasteMode);
        refreshView();
    }

    /**
     * A cut marks the shell dirty at once; more than 1000 selected elements are refused and clear
     * the selection, otherwise the clipboard is replaced by the selection.
     */
    public boolean copyToClipboard(Activity_draft.PasteType type) {
        if (type == Activity_draft.PasteType.PASTE_CUT) {
            markDirty();
        }
        if (this.selectedElements != null) {
            clipboard.clear();
            if (this.selectedElements.size() > 1000) {
                Toasty.error(getContext(), "复制内容过多 复制失败").show();
                clearSelection();
                refreshView();
                return false;
            } else {
                pasteMode = type;
                clipboard.addAll(this.selectedElements);
                return true;
            }
        }
        return false;
    }

    /**
     * Translation part of the matrix in surface pixels.
     */
    public CGPoint getCanvasOffset() {
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        return new CGPoint(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    /**
     * Rotation in whole degrees, read as atan2 of the matrix's MSKEW_X and MSCALE_X values.
     */
    public float getCanvasRotation() {
        float[] values = new float[9];
        canvasMatrix.getValues(values);

        return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    /**
     * Length of the first column, unaffected by rotation: scale 2 rotated 30 degrees gives
     * sqrt(1.732^2 + 1^2) = 2.
     */
    public float getCanvasScale() {
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);

    }

    /**
     * Maps surface pixels to screen pixels; with density 1 it is the identity.
     */
    public Matrix getMatrixWithRatio() {
        Matrix matrix = new Matrix();
        matrix.postScale(density, density);
        return matrix;
    }

    /**
     * Pure scale by zoomLimit with no translation.
     */
    public Matrix getMatrix_ZoomCentRatio() {
        Matrix matrix = new Matrix();
        matrix.postScale(zoomLimit, zoomLimit);
        return matrix;
    }

    //能获取选中元素的个数，类型，使用
    public DraftElement getNowSelect_OneEle() {
        if (this.selectedElements != null && this.selectedElements.size() == 1) {
            return this.selectedElements.get(0);
        }
        return null;
    }

    public RectF getSelectedRectF() {//获取当前选框的屏幕坐标
        if (selectionRect != null) {
            return mapRect(selectionRect);
        }
        return new RectF();
    }

    /**
     * Chooses the menu by what is selected: nothing, one shell, one marker, one model, or anything
     * else.
     */
    public Activity_draft.EleMenuType getSingleClickEleMenuType() {
        if (!hasSelection()) {
            return Activity_draft.EleMenuType.SEL_NONE;
        } else if (selectedElements.size() == 1 && (selectedElements.get(0) instanceof DraftItem)) {
            return Activity_draft.EleMenuType.SEL_ONLY_ONE_DRAFT_SHELL;
        } else if (selectedElements.size() == 1 && (selectedElements.get(0) instanceof DraftShape)) {
            return Activity_draft.EleMenuType.SEL_ONE_MARK_OR_DRAFT_MODEL;
        } else if (selectedElements.size() == 1 && (selectedElements.get(0) instanceof ModelDraftElement)) {
            return Activity_draft.EleMenuType.SEL_ONLY_ONE_BASIC_MODEL;
        } else {
            return Activity_draft.EleMenuType.SEL_NORMAL;
        }
    }

    public Boolean[] getUndo_reDo_State() {

        return new Boolean[]{undoManager.canUndo(), undoManager.canRedo()};
    }

    /**
     * Maps the four screen corners into world units, taking each side from one corner; the insets
     * are zero, so with no rotation this is exactly the visible world rect.
     */
    RectF getViewportRectF() {
        float w = TOOLS.dip2px(getContext(), .0f);
        float h = TOOLS.dip2px(getContext(), .0f);
        CGPoint topLeft = new CGPoint(0 + w, 0 + h);
        CGPoint topRight = new CGPoint(getWidth() - w, 0 + h);
        CGPoint bottomRight = new CGPoint(getWidth() - w, getHeight() - h);
        CGPoint bottomLeft = new CGPoint(0 + w, getHeight() - h);

        CGPoint w_topLeft = screenToWorld(topLeft);
        CGPoint w_topRight = screenToWorld(topRight);
        CGPoint w_bottomRight = screenToWorld(bottomRight);
        CGPoint w_bottomLeft = screenToWorld(bottomLeft);
        return new RectF(w_topLeft.x, w_topRight.y, w_bottomRight.x, w_bottomLeft.y);
    }

    /**
     * Applies the drag offset to the data, records it (as a copy, since dragOffset is reused),
     * shifts the outline points by it and rebuilds the quad tree.
     */
    public void commitMove() {
        //操作数据库
        moveElements(selectedElements, dragOffset);//先统一更新data数据库
        Object[] move = {new ArrayList<>(selectedElements), dragOffset.copy()};

        undoManager.push(UndoRecord.ActionType.MODIFY_POSITION, move);

        for (CGPoint p : selectionPoints) {
            p.setXY(p.x + dragOffset.x, p.y + dragOffset.y);
        }
        updateSelectionOutline(selectionPoints);
        fillSpatialIndex(spatialIndex, currentShell);

        touchMode = TouchMode.IDLE;
    }

    /**
     * The undo record gets a copy of the list because clearSelection empties the live list right
     * after.
     */
    public void deleteSelected() {
        if (selectedElements != null) {
            deleteElements(selectedElements);
            undoManager.push(UndoRecord.ActionType.DEL, new ArrayList<>(selectedElements));
            clearSelection();
            refreshView();
        }
    }

    /**
     * Multiplies by the stroke-width factor for the current render level; onSurfaceSized uses it
     * to shrink the surface.
     */
    public float scaleForDensity(Context context, float scale) {
        return scale * DraftToolSettings.strokeWidthFactors[DraftToolSettings.renderLevelIndex];
    }

    /**
     * Only the picture moves during the drag: the world delta goes into dragOffset while the
     * snapshot, outline and handle shift on screen; screen delta / scale / density gives world
     * units, e.g. 100 pixels at scale 0.5 and density 2 is 100 units.
     */
    public void panSelection(CGPoint pxy, CGPoint target) {
        touchMode = TouchMode.PAN;

        CGPoint p = screenToWorld(pxy);
        CGPoint pp = screenToWorld(target);
        CGPoint ts = new CGPoint(pp.x - p.x, pp.y - p.y);
        dragOffset.setXY(dragOffset.x + ts.x, dragOffset.y + ts.y);//画布逻辑偏移
        float distanceX = target.x - pxy.x;
        float distanceY = target.y - pxy.y;
        selectionMatrix.postTranslate(distanceX / getCanvasScale() / density, distanceY / getCanvasScale() / density);//存在画布缩放的因子，所以要转化
        Matrix m = new Matrix();
        m.postTranslate(distanceX / getCanvasScale() / density, distanceY / getCanvasScale() / density);
        this.selectionPath.transform(m);

        zoomHandle.setPosition(new CGPoint(zoomHandle.position.x + ts.x, zoomHandle.position.y + ts.y));
        Rect rect = computeDirtyRect(selectionPath, canvasMatrix);
        drawRegion(rect);
    }

    /**
     * Shifts the pasted group so the clipboard's bounding top-left lands on the tapped world
     * point; the current shell itself is never pasted into itself, and cut items and any shell are
     * moved (originals deleted) rather than duplicated.
     */
    public void pasteAt(CGPoint screenPoint) {
        if (clipboard.isEmpty()) {
            DataSyncManager.getInstance().showToast("粘贴板没有东西", DataSyncManager.TOAST_ERROR);
            return;
        }
        List<DraftElement> copys = new ArrayList<>();
        List<DraftElement> dels = new ArrayList<>();
        //确定整体物品的左上角

        List<CGPoint> old = new ArrayList<>();
        for (int i = 0; i < clipboard.size(); i++) {
            old.addAll(clipboard.get(i).getPoints());
        }
        RectF rect = DrawGeometry.boundingRect(old);
        CGPoint a = new CGPoint(rect.left, rect.top);
        CGPoint target = screenToWorld(screenPoint);
        CGPoint b = new CGPoint(target.x - a.x, target.y - a.y);

        for (int i = 0; i < clipboard.size(); i++) {
            DraftElement draftElement = clipboard.get(i);
            if (draftElement instanceof DraftItem && ((DraftItem) draftElement).getUuid().equals(currentShell.getUuid())) {
                continue;
            }

            DraftElement element = draftElement.withShell(currentShell);
            copys.add(element);
            if (pasteMode == Activity_draft.PasteType.PASTE_CUT || (draftElement instanceof DraftItem)) {
                dels.add(draftElement);
            }
        }

        if (dels.isEmpty() == false) {
            deleteElements(dels);
            undoManager.push(UndoRecord.ActionType.DEL, new ArrayList<>(dels));
        }

        if (copys.isEmpty() == false) {
            for (DraftElement draftElement : copys) {
                draftElement.shift(b.x, b.y);
            }
            addElements(copys);
            undoManager.push(UndoRecord.ActionType.ADD, new ArrayList<>(copys));
        }

        // The pasted copies become the selection and the clipboard, so a second paste copies them
        // rather than the originals.
        if (copys.isEmpty() == false || dels.isEmpty() == false) {
            clearSelection();
            selectElements(copys);
            copyToClipboard(pasteMode);
            if (dels.isEmpty() == false) {
                Toasty.normal(getContext(), dels.size() + " 个元素移动了位置", Toast.LENGTH_SHORT).show();
            }
            refreshView();
        }


    }

    /**
     * A pen path becomes a stroke at the current scale, a selector path becomes a lasso, an eraser
     * path finishes erasing; points outside the world are dropped first.
     */
    public void onToolFinished(List<CGPoint> path, Activity_draft.ToolMode mode) {
        if (mode == Activity_draft.ToolMode.PEN) {

            DraftStroke newDraft = new DraftStroke(currentShell, DraftToolSettings.penSize, DraftToolSettings.defaultPenColor, getCanvasScale(), filterInViewport(path));
            addStroke(newDraft);
        } else if (mode == Activity_draft.ToolMode.SELECTOR) {
            selectInLasso(filterInViewport(path));
            refreshView();
        } else if (mode == Activity_draft.ToolMode.ERASER) {
            clearDrawing();
        }
        touchMode = TouchMode.IDLE;
    }

    /**
     * Ignored while an animation runs; the move is expressed as a screen-pixel offset, the scale
     * as start minus target and the rotation as current minus target.
     */
    public void animateTo(CGPoint entryP, CGPoint exitP, float scale, float angle, TouchMode mode) {
        if (animating) return;
        touchMode = mode;
        float dx = exitP.x - entryP.x;
        float dy = exitP.y - entryP.y;

        startScale = getCanvasScale();
        anchorPoint = entryP.copy();
        startAnimation(dx, dy, startScale - scale, getCanvasRotation() - angle);
    }

    //点主要在于distance
    public void onToolDown(CGPoint point, Activity_draft.ToolMode mode) {
        // Sets DRAWING so the dash ticker pauses, and erases at once under an eraser touch.
        touchMode = TouchMode.DRAWING;
        if (mode == Activity_draft.ToolMode.ERASER) {
            eraseAt(point);
        }
    }

    /**
     * Recentres the world keeping the scale, but below MIN_SCALE it aims for 1.1 * MIN_SCALE and
     * above MAX_SCALE for 90.
     */
    public void centerWorld(TouchMode mode) {
        float batch = worldRect.centerX();
        float batch2 = worldRect.centerY();
        CGPoint pxy = transformPoint(new CGPoint(batch, batch2));
        CGPoint target = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        //以当前比例缩放
        float ration = getCanvasScale();
        if (ration < MIN_SCALE) {
            ration = MIN_SCALE * 1.1f;
        } else if (ration > MAX_SCALE) {
            ration = 90f;
        }

        animateTo(pxy, target, ration, 0, mode);
    }

    /**
     * Recentres the world and zooms to zoomLimit.
     */
    public void zoomToLimit() {

        float batch = worldRect.centerX();
        float batch2 = worldRect.centerY();
        CGPoint pxy = transformPoint(new CGPoint(batch, batch2));
        CGPoint target = new CGPoint(getWidth() / 2f, getHeight() / 2f);

        animateTo(pxy, target, zoomLimit, 0, TouchMode.MOVE_NORMAL);

    }

    /**
     * Erases strokes touching a circle of 50 screen pixels around the point; they are removed
     * immediately, the cache invalidated and the strokes kept for the undo record written by
     * clearDrawing.
     */
    public void eraseAt(CGPoint point) {

        Date now = new Date(System.currentTimeMillis());
        CGPoint world = screenToWorld(point);
        float radius = (50 / getCanvasScale() / density);
        eraserCircle = new EraserItem(world, radius);
        List<DraftElement> removable = new ArrayList<>();
        boolean changed = false;
        for (DraftElement el : spatialIndex.retrieve(eraserCircle.getBounds())) {

            if (el instanceof DraftStroke && DrawGeometry.anyStrokeIntersects(((DraftStroke) el).getPoints(), eraserCircle.getRect(), eraserCircle.getPoints())) {
                removable.add(el);
                changed = true;
            }
        }
        if (changed) {
            deleteElements(removable);
            cachePicture = null;
            cacheBitmap = null;

            erasedElements.addAll(removable);
        }
        // The repaint area covers the removed strokes' bounds padded by the widest stroke, plus
        // the circle padded by half the grid spacing, plus the previous eraser area so the old
        // circle disappears.
        RectF p = new RectF();
        float maxWidth = 0;
        for (DraftElement el : removable) {
            if (el instanceof DraftStroke) {
                p.union(el.getRect());
                maxWidth = Math.max(maxWidth, worldStrokeWidth((DraftStroke) el));
            }
        }
        RectF pp = new RectF(p.left - maxWidth, p.top - maxWidth, p.right + maxWidth, p.bottom + maxWidth);
        //画笔的一半 + 最大线条宽度
        RectF circle = eraserCircle.getRect();
        float eraserOffset = TOOLS.dip2px(getContext(), DraftToolSettings.defaultGridSpacing) / 2f / getCanvasScale() / density;
        RectF ppp = new RectF(circle.left - eraserOffset, circle.top - eraserOffset, circle.right + eraserOffset, circle.bottom + eraserOffset);
        ppp.union(pp);
        canvasMatrix.mapRect(ppp);
        Rect dirtyRect = DrawGeometry.toRect(ppp);
        //控制在方框内

        if (this.dirtyRect != null) {
            dirtyRect.union(this.dirtyRect);
        }
        this.dirtyRect = DrawGeometry.toRect(ppp);
        // With 1000 or more visible elements the repaint is skipped to keep erasing responsive.
        if (visibleElements.size() < 1000) {//超过阀值不刷新
            drawRegion(dirtyRect);
        }
    }

    /**
     * Applies the gesture's total scale and rotation from dragState about the selection centre,
     * records it as MODIFY_MATRIX, moves the outline points the same way and rebuilds the index
     * and snapshot.
     */
    public void commitScale() {
        Matrix matrix = new Matrix();
        matrix.postScale(dragState[2], dragState[2], selectionRect.centerX(), selectionRect.centerY());
        matrix.postRotate(dragState[3], selectionRect.centerX(), selectionRect.centerY());

        transformElements(selectedElements, matrix);
        Object[] data = {new ArrayList<>(selectedElements), new Matrix(matrix)};
        undoManager.push(UndoRecord.ActionType.MODIFY_MATRIX, data);
        //同步变换选框顶点
        for (CGPoint p : selectionPoints) {
            float[] pp = {p.x, p.y};

            matrix.mapPoints(pp);
            p.setXY(pp[0], pp[1]);
        }

        updateSelectionOutline(selectionPoints);

        fillSpatialIndex(spatialIndex, currentShell);
        updateSelectionCache();
        touchMode = TouchMode.IDLE;
    }

    /**
     * The finish message goes to the same handler as the frame messages, so frames already queued
     * are applied before the end-of-animation action.
     */
    public void finishAnimation() {
        Message m = new Message();
        m.what = 1;
        animHandler.sendMessage(m);
        animTicker.stop();
        animating = false;
    }

    /**
     * Rotates a single selected shell or model by its own rotation angle about the selection
     * centre; an angle of 0 or any other selection changes nothing.
     */
    public void straightenSelection() {//拉直
        Matrix matrix = new Matrix();
        if (selectedElements.size() == 1 && selectedElements.get(0) instanceof DraftItem) {
            DraftItem shell = (DraftItem) selectedElements.get(0);
            float angle = shell.getRotation();
            if (angle != 0) {
                matrix.setRotate(angle, selectionRect.centerX(), selectionRect.centerY());
                transformElements(selectedElements, matrix);
                clearSelection();
                refreshView();
            }
        } else if (selectedElements.size() == 1 && selectedElements.get(0) instanceof ModelDraftElement) {
            //矫正角度

            ModelDraftElement shell = (ModelDraftElement) selectedElements.get(0);
            float angle = shell.getRotation();
            if (angle != 0) {
                matrix.setRotate(angle, selectionRect.centerX(), selectionRect.centerY());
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

    /**
     * Stops the dash ticker and interrupts the preview executor; startPreviewTask creates a new
     * one if needed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRedraw();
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
     * Compares the handle's current distance and angle from the selection centre with the previous
     * move: e.g. 100 to 110 to 121 applies 1.1 twice while dragState[2] records the total 1.21 for
     * commitScale.
     */
    public void onPinchSelection(CGPoint prev, CGPoint curr) {
        touchMode = TouchMode.PAN;
        CGPoint cc = screenToWorld(curr);
        handlePoints[1].setXY(cc.x, cc.y);
        CGPoint pp = new CGPoint(selectionRect.centerX(), selectionRect.centerY());//手势作用支点 选区中心

        float p = TOOLS.getDisFrom2Point(pp, handlePoints[0]);//原始
        float bb = TOOLS.getDisFrom2Point(pp, handlePoints[1]);//生成中的
        float finalScale = bb / p;

        if (dragState[0] == unsetValue) {
            dragState[0] = p;
        }
        //原始距离
        float originDistance = dragState[0];

        Matrix matrix = new Matrix();
        float scaleValue = (bb - originDistance) / originDistance + 1;
        selectionMatrix.postScale(scaleValue, scaleValue, selectionRect.centerX(), selectionRect.centerY());
        matrix.postScale(scaleValue, scaleValue, selectionRect.centerX(), selectionRect.centerY());


        float angle1 = DrawGeometry.vectorAngle(handlePoints[0], pp);
        float angle2 = DrawGeometry.vectorAngle(handlePoints[1], pp);
        float realAngle = angle1 - angle2;


        if (dragState[1] == unsetValue) {
            dragState[1] = angle1;
        }
        float differAngle = dragState[1] - angle2;

        selectionMatrix.postRotate(differAngle, selectionRect.centerX(), selectionRect.centerY());
        matrix.postRotate(differAngle, selectionRect.centerX(), selectionRect.centerY());
        this.selectionPath.transform(matrix);
        zoomHandle.setPosition(new CGPoint(handlePoints[1].x, handlePoints[1].y));
        dragState[0] = bb;
        dragState[1] = angle2;
        dragState[2] = finalScale;
        dragState[3] = realAngle;


        Rect rect = computeDirtyRect(selectionPath, canvasMatrix);
        drawRegion(rect);

    }

    /**
     * Centres the element and zooms so its width becomes a fifth of the screen width, e.g. a
     * 50-pixel element on a 1080-pixel screen at scale 1 gives 4.32; results above 100 become 90
     * and below MIN_SCALE 1.1 * MIN_SCALE.
     */
    public void zoomFocusElement(DraftElement element) {
        if (element == null) {
            return;
        }
        RectF rect = mapRect(element.getRect());
        focusRect = element.getRect();
        focusedElement = element;
        CGPoint pxy = new CGPoint(rect.centerX(), rect.centerY());

        CGPoint target = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        float ration = getWidth() / 5f / rect.width() * getCanvasScale();

        if (ration > 100) {
            ration = 90f;
        } else if (ration < MIN_SCALE) {
            ration = MIN_SCALE * 1.1f;
        }
        animateTo(pxy, target, ration, 0, TouchMode.MOVE_FOCUS_ELE);
    }

    /**
     * MOVE_TO_ZOOM_MIN makes drawRegion show the stored world preview during the move.
     */
    public void zoomToMinimum() {
        float batch = worldRect.centerX();
        float batch2 = worldRect.centerY();
        CGPoint pxy = transformPoint(new CGPoint(batch, batch2));
        CGPoint target = new CGPoint(getWidth() / 2f, getHeight() / 2f);

        animateTo(pxy, target, MIN_SCALE * 1.01f, 0, TouchMode.MOVE_TO_ZOOM_MIN);
    }

    /**
     * Tests the shell's elements first and then child shells, returning the first whose polygon
     * contains the touched world point; strokes are not tested.
     */
    public DraftElement findElementAt(CGPoint screenPoint) {
        if (currentShell == null) return null;
        CGPoint world = screenToWorld(screenPoint);
        for (DraftElement ele : currentShell.elements) {
            if (DrawGeometry.isPointInPolygon(ele.getPoints(), world)) {
                return ele;
            }
        }
        for (String key : currentShell.children.keySet()) {
            DraftItem shell = currentShell.children.get(key);
            if (DrawGeometry.isPointInPolygon(shell.getPoints(), world)) {
                return shell;
            }
        }
        return null;
    }

    /**
     * The lasso is in world units; quad-tree candidates must overlap its bounds, must not be
     * larger on screen than the surface, and must have points meeting the lasso, then they replace
     * the current selection.
     */
    public List<DraftElement> selectInLasso(List<CGPoint> points) {
        clearSelection();

        RectF boundingRect = DrawGeometry.boundingRect(points);
        final BoundsRect range = new BoundsRect(boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
        List<DraftElement> elements = spatialIndex.retrieve(range);
        List<DraftElement> selects = new ArrayList<>();

        for (DraftElement el : elements) {
            RectF rect = el.getRect();

            if (!RectF.intersects(boundingRect, rect))
                continue;
            // 如果矩形太大则忽略它以提高效率
            if (Math.max(rect.width(), rect.height()) * getCanvasScale() > Math.max(surfaceWidth, surfaceHeight))
                continue;

            if (!DrawGeometry.anyStrokeIntersects(el.getPoints(), boundingRect, points))
                continue;

            selects.add(el);
        }
        selectElements(selects);

        return selects;
    }

    /**
     * Multiplies the scale about the screen centre with an animation.
     */
    public void zoomBy(float ration) {
        CGPoint p = new CGPoint(getWidth() / 2f, getHeight() / 2f);
        animateTo(p, p, ration * getCanvasScale(), 0, TouchMode.MOVE_NORMAL);
    }

    /**
     * Puts the GL view above this surface with a transparent format so its textures show over the
     * canvas.
     */
    public void setCacheBitmapImageView(GLCacheImageSurfaceView view) {
        cacheImageView = view;
        if (cacheImageView != null) {
            cacheImageView.setZOrderOnTop(true);
            cacheImageView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            cacheImageView.setZOrderMediaOverlay(true);
        }

    }

    /**
     * Does nothing until the surface is sized; clears the selection and the undo history, which
     * refer to the previous shell's elements, before reindexing and refreshing.
     */
    public void setNowShell_And_UpdatePanZoom(DraftItem nowShell) {
        if (nowShell == null || spatialIndex == null) {
            return;
        }
        if (this.hasSelection()) {
            this.clearSelection();
        }
        this.undoManager.clear();
        this.currentShell = nowShell;
        fillSpatialIndex(spatialIndex, nowShell);
        refreshView();

        if (cachePicture != null) {
            genGlobalPreview();
        }
    }

    /**
     * Only the first call sizes the surface; each call refreshes once a shell is loaded.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        //当surface 大小发生变化

        if (surfaceWidth == -1) {
            onSurfaceSized(i1, i2);
        }


        if (currentShell != null) {
            refreshView();
        }

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
    }

    //销毁SurfaceView的时候调用此方法
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        if (previewTimer != null) {
            previewTimer.cancel();
            previewTimer = null;
        }

        stopRedraw();
    }

    /**
     * Reapplies the record that undo reverted: ADD re-adds, DEL deletes again, MODIFY_POSITION
     * moves by the stored offset, MODIFY_MATRIX reapplies the matrix and MODIFY_COLOR applies the
     * new colours stored in slot 2.
     */
    public void redo() {
        if (!undoManager.canRedo()) return;

        UndoRecord record = undoManager.redo();
        if (record.type.equals(UndoRecord.ActionType.ADD)) {
            List<DraftElement> list = (List<DraftElement>) record.data;
            addElements(list);

        } else if (record.type.equals(UndoRecord.ActionType.DEL)) {
            List<DraftElement> list = (List<DraftElement>) record.data;
            deleteElements(list);
        } else if (record.type.equals(UndoRecord.ActionType.MODIFY_POSITION)) {
            Object[] data = (Object[]) record.data;
            List<DraftElement> list = (List<DraftElement>) data[0];
            CGPoint p = (CGPoint) data[1];
            moveElements(list, p);
        } else if (record.type.equals(UndoRecord.ActionType.MODIFY_MATRIX)) {
            Object[] data = (Object[]) record.data;
            List<DraftElement> list = (List<DraftElement>) data[0];
            Matrix matrix = new Matrix((Matrix) data[1]);
            transformElements(list, matrix);

        } else if (record.type == UndoRecord.ActionType.MODIFY_COLOR) {
            List<Object> rawList = (List<Object>) record.data;
            List<DraftElement> list = (List<DraftElement>) rawList.get(0);
            Map<String, String> log = (Map<String, String>) rawList.get(2);
            if (log == null || log.size() == 0) {
                return;
            }

            for (DraftElement el : list) {
                if (!(el instanceof DraftStroke)) continue;
                DraftStroke stroke = (DraftStroke) el;
                if (log.containsKey(stroke.getUuid())) {
                    String newColoor = log.get(stroke.getUuid());
                    applyColor(Arrays.asList(new DraftElement[]{stroke}), newColoor);
                }
            }

        }
    }

    /**
     * Saves the shell returned by Activity_draft.findLeafShell if dirty, then every dirty shell
     * below it, with progress messages through RxBus.
     */
    public void saveMainDraft() {
        DraftItem top = Activity_draft.findLeafShell(currentShell);
        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "保存主稿…"));
        if (dirtyShellIds.contains(top.getUuid())) {
            top.save();
            dirtyShellIds.remove(top.getUuid());
        }
        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "保存子稿,即将退出…"));
        persistShells(new HashMap<>(top.children));
    }

    /**
     * Saves the cached viewport image composited over the background colour at quality 95; nothing
     * happens while no cache exists.
     */
    public void saveViewImage() {
        if (cacheBitmap != null) {
            // 生成一张带背景的拷贝，避免图片透明部分变黑
            Bitmap share = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(share);
            canvas.drawColor(getContext().getColor(R.color.BG)); // 填充背景色
            canvas.drawBitmap(cacheBitmap, 0, 0, null); // 绘制缓存图片

            // 保存到相册
            TOOLS.saveImageToGallery(getContext(), share, 95);
            Toasty.success(getContext(), "已保存到相册", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every element goes into the visible list and the index and is attached to currentShell by
     * type; strokes are added to the shell only when its stroke list exists, models also register
     * with DataSyncManager, and shells are marked dirty and re-parented.
     */
    public void addElements(List<DraftElement> list) {
        markDirty();
        visibleElements.addAll(list);
        for (DraftElement el : list) {
            spatialIndex.insert(el);
        }
        for (DraftElement el : list) {
            if (el instanceof DraftStroke && this.currentShell.strokes != null) {
                this.currentShell.strokes.add((DraftStroke) el);
            } else if (el instanceof DraftShape) {
                this.currentShell.elements.add(el);
            } else if (el instanceof ModelDraftElement) {
                ModelDraftElement ele = (ModelDraftElement) el;
                DataSyncManager.getInstance().setParentData(ele.getModel(), ele.getShellUuid(), ele.toPropertyMap(), false);
                this.currentShell.elements.add(el);
            } else if (el instanceof DraftItem) {
                DraftItem item = (DraftItem) el;
                dirtyShellIds.add(item.getUuid());
                item.setParent(currentShell);
                this.currentShell.children.put(item.getUuid(), item);
            }
        }
    }

    //根据坐标 选中 圈选边界
    public List<CGPoint> filterInViewport(List<CGPoint> points) {
        // Maps screen points to world units and drops those outside worldRect, so strokes and
        // lassos never reach beyond the world.
        List<CGPoint> worldPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            CGPoint p = screenToWorld(points.get(i));
            if (worldRect.contains(p.x, p.y)) {
                worldPoints.add(p);
            }
        }
        return worldPoints;
    }

    /**
     * Moves strokes to the end in stroke-index order while other elements keep their order, so
     * strokes are drawn above shells and models but below markers.
     */
    private void sortElements(List<DraftElement> list) {
        List<DraftStroke> s = new ArrayList<>();
        for (DraftElement el : list) {
            if (el instanceof DraftStroke) {
                s.add((DraftStroke) el);
            }
        }
        list.removeAll(s);
        s.sort(Comparator.comparingInt(DraftSurfaceView::strokeIndex));
        list.addAll(s);
    }

    /**
     * Picks the message showNotice publishes.
     */
    public enum NoticeKind {
        ZOOM_AND_NAME,
        STROKE_COUNT
    }

    /**
     * Runnable with a stop flag; subclasses check stopped to end their repost loop, and stop() can
     * be called by the outer class.
     */
    public static class RedrawTask implements Runnable {
        public boolean stopped = false;

        private void stop() {
            stopped = true;
        }

        @Override
        public void run() {}
    }

    /**
     * IDLE allows the dash ticker and async preview acceptance; the MOVE_ values choose what
     * finishing an animation does, and MOVE_TO_PARENT and MOVE_TO_ZOOM_MIN also switch drawRegion
     * to the world preview.
     */
    public enum TouchMode {
        IDLE,
        DRAWING,
        PAN,
        MOVE_NORMAL,
        MOVE_FOCUS_ELE,
        MOVE_TO_CHILD,
        MOVE_TO_PARENT,
        MOVE_TO_ZOOM_MIN,
        MOVE_TO_ASK_CREATE_NEW_PARENT,
        MOVE_TO_CREATE_NEW_PARENT,
    }

    /**
     * GLOBAL is the scope under which the whole-world preview PNG is loaded and saved.
     */
    public enum CaptureScope {
        NOW_SCREEN,
        GLOBAL
    }

}
