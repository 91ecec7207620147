/*
 * Hosts a stacked set of drawing surfaces: the main DraftSurfaceView that owns the draft content,
 * plus two GL overlays that show the live stroke segment and a predicted segment. A single touch
 * listener turns raw MotionEvents into a TouchState gesture machine. It forwards pans, pinches,
 * element drags and pen strokes to the canvas, and it opens popup menus for creating, selecting
 * and editing book models placed on the canvas. Loading starts only after the surface reports it
 * is prepared, runs on a worker thread, and reports progress through NotifyBus events that
 * getMsgDone turns into loading-bar changes. Saving writes the canvas matrix and all shells, and a
 * self-restarting CountDownTimer repeats it in the background.
 */
package com.cyvivan.apk.activity.write.draft;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import bus.NotifyBus;
import event.BusEvent;
import motion.TouchRecorder;
import resources.ResourceHelper;

import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_For_Role;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.view.PopSingleMenu;
import com.cyvivan.apk.activity.view.RadiuImageView;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftAnchor;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftGeneratedElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftModelElement;
import com.cyvivan.apk.activity.write.draft.draft_model.DraftShell;
import com.cyvivan.apk.activity.write.draft.helper.DraftConfig;
import com.cyvivan.apk.activity.write.draft.helper.DraftGeometry;
import com.cyvivan.apk.activity.write.draft.helper.PathSmoother;
import com.cyvivan.apk.activity.write.draft.pop_menu.DraftFindMenu;
import com.cyvivan.apk.activity.write.draft.pop_menu.PopDraftSetting;
import com.cyvivan.apk.activity.write.draft.pop_menu.PopElementMenu;
import com.cyvivan.apk.activity.write.draft.pop_menu.PopMenu;
import com.cyvivan.apk.activity.write.draft.pop_menu.PopMoreMenu;
import com.cyvivan.apk.activity.write.draft.view.DraftGLFrontView;
import com.cyvivan.apk.activity.write.draft.view.DraftSurfaceView;
import com.cyvivan.apk.activity.write.draft.view.gl_cache_image_view.GLCacheImageSurfaceView;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.map.mapFun.PopSelectBasicModel;
import com.cyvivan.apk.db.BookDatabase;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import es.dmoral.toasty.Toasty;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds on Activity_base: setUpViewAndData builds the screen, getMsgDone receives every NotifyBus
 * event, and loadingBarShow/loadingBarCancel come from the base class.
 */
public class Activity_draft extends Activity_base {

    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them.
     * Keys are element or model uuids. loadRootDraft clears it before building a new root shell,
     * and updateModelRefs removes a model's entry after an edit so its image is rebuilt.
     */
    public static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Read from the launching intent. It is replaced by the uuid carried in
     * notify_draft_create_parent_done, so a reload after sync opens the newly created parent
     * instead of the old root.
     */
    private String rootUUID;
    /**
     * Empty string when the intent omits it. loadRootDraft uses emptiness both as a constructor
     * flag for the root shell and to decide whether to call switchToShell.
     */
    private String targetUUID; // 刚进入页面时，定位到这个位置！
    /**
     * Holds the uuid of a role created with a head image. The next notify_syncEnd uploads that
     * image and resets this to "", and skips the post-sync reload for that event.
     */
    private String uploadedRoleUuid;
    /**
     * Set by saveDraftSync just before the database flush. The next notify_syncEnd consumes it and
     * reloads the root draft once, so the canvas reflects synced data.
     */
    private boolean draftSynced = false;

    /**
     * Main drawing surface. It receives all touches once onResume installs touchListener.
     */
    @BindView(R.id.draft_canvas)
    DraftSurfaceView canvas;
    /**
     * Receives the canvas's cached bitmaps through setCacheBitmapImageView in setUpViewAndData.
     */
    @BindView(R.id.draft_gl_cache_imageView)
    GLCacheImageSurfaceView cacheBitmapCent;
    /**
     * Overlay that draws only the segment between the last two touch points of the current stroke;
     * predictTimer or finishStroke clears it.
     */
    @BindView(R.id.draft_canvas_font)
    DraftGLFrontView canvasFont;
    /**
     * Overlay for the predicted continuation of the stroke, built from TouchRecorder's last event
     * when prediction is enabled.
     */
    @BindView(R.id.draft_canvas_perd)
    DraftGLFrontView canvasPredict;
    /**
     * Shows the auto-save notice; showAutoSaveInfo uses its visibility to avoid stacking notices.
     */
    @BindView(R.id.draft_info_tv)
    TextView infoTV;


    @BindView(R.id.draft_preview_zoom_info)
    TextView drafInfoTextView;
    /**
     * Minimap image; updatePreview sets its bitmap and positions previewRect over it.
     */
    @BindView(R.id.draft_preview_image_view)
    RadiuImageView previewImg;
    /**
     * Lists nesting levels of the current shell through PreviewLevelAdapter.
     */
    @BindView(R.id.draft_preview_level_lv)
    ListView previewLevel;
    /**
     * Marker over the minimap showing which part of the canvas is on screen.
     */
    @BindView(R.id.draft_preview_rect)
    View previewRect;
    @BindView(R.id.draft_preview_content)
    RelativeLayout previewContent;
    /**
     * Lock icon whose image and alpha follow zoomUnlocked.
     */
    @BindView(R.id.draft_preview_lock)
    ImageView locker;
    /**
     * Pinch zoom in the touch listener only runs while this is true; onPreviewLockClick toggles
     * it.
     */
    private boolean zoomUnlocked = true;

    @BindView(R.id.draft_sync_flag)
    TextView syncFlag;

    /**
     * The tool buttons are restyled by applyToolButtons so only the active one shows a background.
     */
    @BindView(R.id.draft_btn_tool_eraser)
    Button toolEraserBtn;
    @BindView(R.id.draft_btn_tool_pen)
    Button toolPenBtn;
    @BindView(R.id.draft_btn_tool_selector)
    Button toolSelectorBtn;
    @BindView(R.id.draft_btn_tool3_ll)
    LinearLayout toolBGLL;
    /**
     * Hidden until an eraser-type tool first touches the canvas (see showZoomButtonsOnStylus).
     */
    @BindView(R.id.map_zoomSubBtn)
    Button zoomSubBtn;
    @BindView(R.id.map_zoomAddBtn)
    Button zoomAddBtn;

    /**
     * Undo and redo backgrounds signal whether history exists; refreshUndoRedoState sets them from
     * the canvas.
     */
    @BindView(R.id.draft_btn_undo)
    Button undoBtn;
    @BindView(R.id.draft_btn_redo)
    Button redoBtn;
    @BindView(R.id.draft_btn_drop_menu)
    AppCompatImageButton dropMenuBtn;

    /**
     * Persisted as its ordinal in DraftConfig.currentToolOrdinal by each set*Tool method and
     * restored by applyDefaultTool.
     */
    private DraftTool currentTool = DraftTool.PEN;
    /**
     * Guards loadRootDraft against running twice at once; getMsgDone also checks it before
     * starting a load thread.
     */
    boolean loading = false;
    /** 下一次选色时改变选中元素的颜色，而不是画笔颜色 */
    boolean recolorSelection = false;
    private Matrix matrix = new Matrix();

    /**
     * Records every touch event when prediction is enabled; drawPenPreview reads its last event to
     * draw the predicted line.
     */
    private TouchRecorder touchRecorder;
    /**
     * Kept as a field so updateLevelList can swap the level list and notify the ListView.
     */
    private PreviewLevelAdapter previewAdapter;
    /**
     * Top of the shell tree being edited; used for book uuid, find menu, model reference updates
     * and the back key's root check. It moves up one level on notify_draft_create_parent_done.
     */
    private DraftShell rootShell;
    /**
     * Reused by several dialogs (new draft, new model, anchor, rename); each callback dismisses
     * whichever dialog was assigned last.
     */
    private PopInputFragment inputFragment;
    PopInputFragment_For_Role roleFragment;
    public ConfirmPopup exitConfirm;
    private PopSingleMenu singleMenu;
    private PopElementMenu elementMenu;
    private DraftFindMenu findMenu;
    PopMoreMenu moreMenu;
    PopMenu insertMenu;
    PopMenu canvasMenu;
    /**
     * Shared by showSelectionMenu and the prop* builders: showSelectionMenu must create it before
     * a builder adds items to it.
     */
    private PopMenu shellMenu;
    PopMenu createMenu;

    /**
     * Back-key state. Any finger movement resets it to false so the next back press zooms out
     * first; it becomes true after that zoom-out or when the canvas asks to create a parent shell.
     */
    Boolean atRoot = Boolean.FALSE;

    /**
     * Binds views before anything touches them, loads DraftConfig before initMoreMenu reads
     * gridVisible for the menu label, and attaches TouchRecorder to the canvas. Draft data is not
     * loaded here; that waits for the surface-prepared bus event.
     */
    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_draft_main);
        mBinder = ButterKnife.bind(this);
        // Lets content lay out under a transparent status bar so the canvas fills the whole
        // window.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        DraftConfig.load(getBaseContext());

        // All three surfaces are placed on top and made translucent so the overlays draw over the
        // main canvas.
        setSurfaceOnTop(canvas);
        setSurfaceOnTop(canvasFont);
        setSurfaceOnTop(canvasPredict);
        touchRecorder = TouchRecorder.attach(canvas);

        // Starts with five entries only as an initial list; the first generated preview replaces
        // it through updateLevelList.
        PreviewLevelAdapter p = new PreviewLevelAdapter(getBaseContext(), new ArrayList<>(Arrays.asList(0, 0, 1, 0, 0)));
        previewAdapter = p;
        previewLevel.setAdapter(p);

        initMoreMenu();

        rootUUID = getIntent().getStringExtra("rootUUID");
        // An empty rootUUID leaves nothing to load, so the user is told and the activity is
        // finished.
        if (TextUtils.isEmpty(rootUUID)) {
            Toasty.error(getBaseContext(), "没有提供根视图 rootUUID", Toast.LENGTH_SHORT, true).show();
            finish();
        }
        canvas.setCacheBitmapImageView(cacheBitmapCent);

        // targetUUID 可以省略
        targetUUID = getIntent().getStringExtra("targetUUID");
        if (TextUtils.isEmpty(targetUUID)) {
            targetUUID = "";
        }

        initTestButton();   // 用于测试的按钮
    }

    /**
     * Ordinals are stored in DraftConfig, so reordering these constants changes which tool a saved
     * value restores.
     */
    public enum DraftTool {PEN, ERASER, SELECTOR}

    /**
     * Returned by canvas.getSingleClickEleMenuType; showSelectionMenu picks a menu builder from
     * it, and SEL_NONE adds no items.
     */
    public enum SingleClickMenuType {
        SEL_NONE,
        SEL_NORMAL,
        SEL_ONLY_ONE_DRAFT_SHELL,
        SEL_ONE_MARK_OR_DRAFT_MODEL,
        SEL_ONLY_ONE_BASIC_MODEL,
    }

    /**
     * Passed to canvas.copySelection to choose between keeping and removing the selection after it
     * goes to the paste board.
     */
    public enum PasteMode {PASTE_NONE, PASTE_COPY, PASTE_CUT}

    /**
     * States of the per-gesture machine in touchListener. FINGER_* states come from finger input,
     * PEN_* from the canvas's stylus resolution, and FINGER_RELEASE marks that a secondary pointer
     * has been lifted.
     */
    public enum TouchState {
        NONE,
        FINGER_RELEASE,
        FINGER_CLICK,
        FINGER_DRAG,
        FINGER_LONG_CLICK,
        FINGER_DOUBLE_CLICK,
        FINGER_ZOOM,
        FINGER_ZOOM_ELE,        // 操作图形
        FINGER_DRAG_ELE,
        FINGER_CLICK_ZOOM_ELE,
        FINGER_CLICK_DRAG_ELE,
        FINGER_2P_CLICK,
        FINGER_3P_CLICK,
        FINGER_2P_DOUBLE_CLICK,

        PEN_DRAW,
        PEN_CLICK,
        PEN_DRAG_ELE,
        PEN_ZOOM_ELE,
    }

    /**
     * Holds all gesture state in the anonymous class's own fields, so only one gesture is tracked
     * at a time. The state starts from canvas.resolveTouchAction on ACTION_DOWN, is refined by
     * movement distance, time and pointer count on ACTION_MOVE and ACTION_POINTER_*, and is
     * committed or turned into a tap action on ACTION_UP.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        /** 本次触摸经过的点 */
        private List<CGPoint> points;
        private TouchState state = TouchState.NONE;
        // Highest pointer count seen in the gesture; on release it separates two-finger taps from
        // three-finger taps.
        private int maxPointers = 0;
        // Positions of both pointers at the previous zoom step, so pinchZoom always receives the
        // change since the last move.
        private CGPoint[] pinchPoints = {new CGPoint(0, 0), new CGPoint(0, 0)};

        /** 上一次触摸的点 */
        private CGPoint lastPoint = new CGPoint(0, 0);

        // Stylus drags or transforms of an element only take effect once the gesture is older than
        // this. Example: a move 80 ms after down is ignored, one at 120 ms is applied; an up
        // before 100 ms counts as a tap.
        private final int dragDelayMs = 100;
        // Posted on ACTION_DOWN and removed by any move, extra pointer or release, so it only
        // fires when the finger stays completely still.
        private final int longPressMs = 400;
        final Handler handler = new Handler();
        final Runnable longPressRunnable = this::onLongPress;

        // Because any move cancels the runnable, lastPoint here is still the down position.
        private void onLongPress() {
            showCanvasMenu(lastPoint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Returning false while the canvas is missing or animating leaves the event
            // unconsumed, and no gesture state is started.
            if (canvas == null) return false;
            if (canvas.animating) return false;
            // Recorded before handling so the predicted line in drawPenPreview uses the newest
            // event.
            if (DraftConfig.predictEnabled) touchRecorder.record(e);
            // Masking strips the pointer index bits, so POINTER_DOWN/UP match for whichever
            // pointer caused them.
            int action = e.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    showZoomButtonsOnStylus(e);
                    lastPoint.setXY(e.getX(), e.getY());
                    maxPointers = 1;
                    points = new ArrayList<>();
                    points.add(new CGPoint(e.getX(), e.getY()));

                    // The canvas chooses the starting state from the touched point and whether the
                    // tool is a stylus or eraser; later events only refine that choice.
                    state = canvas.resolveTouchAction(lastPoint, isPenTool(e), isEraserTool(e));
                    handler.postDelayed(longPressRunnable, longPressMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any movement leaves the "zoomed out to root" condition, so the next back
                    // press zooms out again instead of leaving.
                    atRoot = false;
                    handler.removeCallbacks(longPressRunnable);
                    // Copied before lastPoint is overwritten so each handler gets the previous and
                    // current positions of this single move step.
                    CGPoint fromPoint = new CGPoint(lastPoint.getX(), lastPoint.getY());
                    lastPoint.setXY(e.getX(), e.getY());
                    points.add(new CGPoint(e.getX(), e.getY()));

                    // Stylus states are handled fully here and break out before the finger logic
                    // below.
                    if (state == TouchState.PEN_DRAW) {
                        drawPenPreview(fromPoint, lastPoint, currentTool);
                        break;
                    } else if (state == TouchState.PEN_DRAG_ELE) {
                        if (e.getEventTime() - e.getDownTime() > dragDelayMs)
                            canvas.dragSelection(fromPoint, lastPoint);
                        break;
                    } else if (state == TouchState.PEN_ZOOM_ELE) {
                        if (e.getEventTime() - e.getDownTime() > dragDelayMs)
                            canvas.pinchTransform(fromPoint, lastPoint);
                        break;
                    }

                    // Distance is between consecutive move events, not from the down point, so a
                    // slow crawl under 2 px per event stays a click.
                    long duration = e.getEventTime() - e.getDownTime();
                    // distance
                    float distance = TOOLS.getDisFrom2Point(fromPoint, lastPoint);
                    // Promotes click states once movement exceeds 2 px: a plain click becomes a
                    // pan, or a stroke when finger drawing is enabled, and element clicks become
                    // element drags or transforms.
                    if (distance > 2) {
                        if (state == TouchState.FINGER_CLICK) {
                            state = TouchState.FINGER_DRAG;
                            if (DraftConfig.fingerDrawsEnabled)
                                state = TouchState.PEN_DRAW;
                        } else if (state == TouchState.FINGER_CLICK_DRAG_ELE)
                            state = TouchState.FINGER_DRAG_ELE;
                        else if (state == TouchState.FINGER_CLICK_ZOOM_ELE)
                            state = TouchState.FINGER_ZOOM_ELE;
                    } else if (duration > 400 && state == TouchState.FINGER_CLICK)
                        state = TouchState.FINGER_LONG_CLICK;

                    if (state == TouchState.FINGER_DRAG_ELE)
                        canvas.dragSelection(fromPoint, lastPoint);
                    else if (state == TouchState.FINGER_ZOOM_ELE)
                        canvas.pinchTransform(fromPoint, lastPoint);
                    else if (state == TouchState.FINGER_DRAG) {
                        canvas.panBy(fromPoint, lastPoint);
                    } else if (state == TouchState.FINGER_ZOOM) {
                        // Needs both the unlock and at least 100 ms of gesture age. Reading
                        // pointer 1 is valid here because FINGER_ZOOM is only entered with exactly
                        // two pointers.
                        if (zoomUnlocked && duration > 100) {
                            CGPoint[] pointNow = new CGPoint[]{new CGPoint(e.getX(0), e.getY(0)), new CGPoint(e.getX(1), e.getY(1))};
                            canvas.pinchZoom(pinchPoints, pointNow);
                            pinchPoints = pointNow;
                        } else {
                            // The locked warning only appears when the stored "_isEnableZoom" flag
                            // is on.
                            if (!zoomUnlocked && BookDatabase.getInstance().getFlag("_isEnableZoom"))
                                BookDatabase.getInstance().showToast("请解锁", BookDatabase.TOAST_ERROR);
                        }
                    } else if (state == TouchState.FINGER_LONG_CLICK) {
                        showCanvasMenu(lastPoint);
                    }
                    break;

                /* ---------------- UP / CANCEL ---------------- */
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release always cancels the pending long press so it cannot fire after the
                    // finger is gone.
                    handler.removeCallbacks(longPressRunnable);

                    // 当前操作的持续时间
                    long dur = e.getEventTime() - e.getDownTime();

                    // Each state commits its own kind of change on release; states reached only
                    // during movement (drag, zoom) commit here, click states turn into tap
                    // actions.
                    if (state == TouchState.PEN_DRAW)
                        finishStroke(points, currentTool);
                    else if (state == TouchState.PEN_DRAG_ELE) {
                        // A stylus press on the selection released within 100 ms is treated as a
                        // tap and opens the selection menu instead of committing a move.
                        if (dur > dragDelayMs)
                            canvas.commitMove();
                        else {
                            state = TouchState.PEN_CLICK;
                            showSelectionMenu(lastPoint);
                        }
                    } else if (state == TouchState.PEN_ZOOM_ELE) {
                        // Same 100 ms rule for stylus transforms: a short press only resets
                        // rotation.
                        if (dur > dragDelayMs) {
                            canvas.commitTransform();
                        } else {
                            canvas.resetRotation();
                        }
                    } else if (state == TouchState.FINGER_CLICK_DRAG_ELE)
                        showSelectionMenu(lastPoint);
                    else if (state == TouchState.FINGER_CLICK)
                        handleSingleTap(lastPoint);
                    else if (state == TouchState.FINGER_CLICK_ZOOM_ELE)
                        canvas.resetRotation();
                    else if (state == TouchState.FINGER_DRAG) {
                        canvas.commitPan();
                    } else if (state == TouchState.FINGER_DRAG_ELE) {
                        canvas.commitMove();
                    } else if (state == TouchState.FINGER_ZOOM_ELE) {
                        canvas.commitTransform();
                    } else if (state == TouchState.FINGER_ZOOM) {
                        canvas.resetView();
                    } else if (state == TouchState.FINGER_RELEASE) {    // 多指抬起后，按按下过的手指数判断手势
                        if (maxPointers == 2) {
                            if (dur < 200)
                                handleDoubleTap(lastPoint);
                            if (dur > 100)
                                canvas.resetView();
                        } else if (maxPointers == 3) {
                            if (dur < 200)
                                playToolSound();
                        }
                    }

                    // Every gesture ends in NONE so the next ACTION_DOWN starts clean.
                    state = TouchState.NONE;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    handler.removeCallbacks(longPressRunnable);
                    // Pointer counts only grow within a gesture, so lifting one finger of three
                    // still reports three on release.
                    maxPointers = Math.max(maxPointers, e.getPointerCount());
                    // A second finger switches to zoom unless an element is already being dragged
                    // or transformed; a third finger sets NONE, so later moves do nothing until
                    // release.
                    if (e.getPointerCount() == 2) {
                        if (state != TouchState.FINGER_RELEASE && state != TouchState.FINGER_DRAG_ELE && state != TouchState.FINGER_ZOOM_ELE)
                            state = TouchState.FINGER_ZOOM;
                    } else {
                        state = TouchState.NONE;
                    }

                    // Seeds the pinch baseline with both pointers' current positions so the first
                    // zoom step measures from here.
                    if (state == TouchState.FINGER_ZOOM) {
                        pinchPoints[0] = new CGPoint(e.getX(0), e.getY(0));
                        pinchPoints[1] = new CGPoint(e.getX(1), e.getY(1));
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any pointer ends the multi-finger action: moves in FINGER_RELEASE
                    // match no branch, and ACTION_UP uses maxPointers to decide the gesture.
                    state = TouchState.FINGER_RELEASE;
                    handler.removeCallbacks(longPressRunnable);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the MOVE and UP stream coming to this listener.
            return true;
        }
    };

    /**
     * Tells finishStroke whether predictTimer is already counting down.
     */
    boolean strokeTimerRunning = false;
    /** 笔画结束后清除前景线和预测线 */
    CountDownTimer predictTimer = new CountDownTimer(100L, 10L) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            strokeTimerRunning = false;
            canvasFont.clear();
            canvasPredict.clear();
        }
    };

    /** 自动保存 timer */
    CountDownTimer autoSaveTimer;

    /**
     * Builds a fresh timer so the period reflects the current DraftConfig.autoSaveMinutes;
     * startAutoSaveTimer cancels any previous one before starting the new one.
     */
    private CountDownTimer newAutoSaveTimer() {
        return new CountDownTimer(DraftConfig.autoSaveMinutes * 60L * 1000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        // The period is read from DraftConfig.autoSaveMinutes each time the timer is built.
        // For example, 5 minutes gives 5 × 60 × 1000 = 300000 ms. Later changes to the setting do
        // not reschedule it.
        @Override
        public void onFinish() {
            if (canvas != null) {
                // Saving runs on a worker thread; the done event is handled in getMsgDone, which
                // shows the auto-save notice.
                new Thread(() -> {
                    canvas.saveAllShells();
                    NotifyBus.get().post(new BusEvent(R.string.notify_draft_auto_save_data_done, ""));
                }).start();
                // Restarting from onFinish makes the timer repeat until onDestroy cancels it.
                autoSaveTimer.start();
            }
        }
        };
    }

    /**
     * A time of 0 means no tap has been seen yet; isDoubleTapGesture then only records the tap.
     */
    private Pair<Long, CGPoint> lastTap = new Pair<>(0L, new CGPoint(0, 0));
    /** 是否显示出 缩放界面的按钮 */
    private boolean zoomButtonsShown = false;
    /** 测试时显示图形数量 */
    int testCount = 1000;
    /** 测试时的图形点数量 */
    int testPointCount = 100;

    /* ================ DroppyMenu handlers ================= */
    private void onMoreMenuSelected(View anchor, int idx) {
        switch (idx) {
            case 0:
                openDraftSettings();
                break;
            case 1:
                toggleGrid();
                break;
            case 2:
                canvas.captureScreen();
                break;
            case 3:
                canvas.backToCenter(DraftSurfaceView.OperationMode.MOVE_NORMAL);
                break;
            case 4:
                saveAllInBackground();
                break;
            case 5:
                saveAndExit();
                break;
        }
    }

    /* ================= Save everything ================= */
    private void saveAllInBackground() {
        // Runs the whole save off the UI thread; the start and done bus events show and hide the
        // loading bar.
        new Thread(this::saveDraftSync).start();
    }

    /**
     * The start event shows the loading bar first; the done event posted by saveSnapshotAsync
     * makes getMsgDone call onBackPressed.
     */
    private void saveAndExit() {
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_exit_page_save_start, ""));
        new Thread(this::saveSnapshotAsync).start();
    }

    /**
     * Saves the view matrix for the current shell, then all shells, and sets draftSynced before
     * flushing the database so the following sync-end event triggers a reload of the root draft.
     */
    private void saveDraftSync() {
        // 1. update matrix
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_save_data_start, ""));
        saveMatrix();
        // 2. update DB
        canvas.saveAllShells();
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_save_data_done, ""));

        draftSynced = true;
        BookDatabase.getInstance().flush();
    }

    /**
     * Stores the position, a JPEG snapshot of the current screen's preview and all shells, posting
     * progress messages for the loading bar along the way.
     */
    private void saveSnapshotAsync() {
        NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "保存位置…"));
        saveMatrix();
        NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "保存预览图…"));
        // Same size and pixel config as the preview, so the copy lines up pixel for pixel.
        Bitmap out = Bitmap.createBitmap(canvas.previewBitmap.getWidth(), canvas.previewBitmap.getHeight(), canvas.previewBitmap.getConfig());
        Canvas c = new Canvas(out);
        // JPEG keeps no alpha, so the canvas background color is painted first; transparent
        // preview pixels then appear in that color in the saved image.
        c.drawColor(Color.parseColor(DraftConfig.canvasBgColor));
        c.drawBitmap(canvas.previewBitmap, 0, 0, null);
        DraftGeometry.saveSnapshot(
                canvas.currentShell.getUuid(),
                DraftSurfaceView.PreviewScope.NOW_SCREEN,
                out,
                getBaseContext(),
                Bitmap.CompressFormat.JPEG);
        // The composed bitmap is only needed for the file, so its memory is released right away.
        out.recycle();

        // 保存所有的 shell
        canvas.saveAllShells();
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_exit_page_save_done, ""));
    }

    /**
     * Called 10 ms after onDropMenuClick dimmed the button, giving a short press flash before the
     * menu appears.
     */
    private void onDropMenuFaded() {
        showMoreMenu(dropMenuBtn);
        dropMenuBtn.setAlpha(1);
    }

    /* ============ menu helpers ============ */

    private void showAnchorElementMenu(DraftAnchor draftAnchor) {
        if (elementMenu != null && elementMenu.isShowing())
            elementMenu.dismiss();

        if (draftAnchor == null) return;

        elementMenu = new PopElementMenu(this);
        elementMenu.setTitle(draftAnchor.getTitle());

        RectF bounds = canvas.mapRectToScreen(draftAnchor.getBounds());
        CGPoint point = new CGPoint(bounds.centerX(), bounds.top - TOOLS.dip2px(getBaseContext(), 20));
        elementMenu.showAt(canvas, point);
    }

    /**
     * Offers one item whose meaning depends on whether the current shell is a child canvas: go
     * back to the parent, or expand the canvas. It does nothing while the menu is already showing.
     */
    private void showShellMenu() {
        if (createMenu != null && createMenu.isShowing())
            return;

        boolean atChild = canvas.currentShell.isChildCanvas();
        String shellTitle = atChild ? "返回上级" : "点击拓展画布";

        createMenu = new PopMenu(this);
        createMenu.addItem(getBaseContext(), shellTitle, 200, false, 0);
        // Placed horizontally centered at 90% of the canvas height.
        CGPoint point = new CGPoint(canvas.getWidth() / 2f, canvas.getHeight() * 0.9f);
        createMenu.showAt(canvas, point);
        createMenu.setOnItemClick(i1 -> onShellMenuSelected(atChild, i1));
    }

    /**
     * Only item 0 exists; the dismiss is delayed 50 ms so the click finishes before the popup goes
     * away.
     */
    private void onShellMenuSelected(boolean atChild, int idx) {
        if (idx == 0) {
            if (atChild) {
                canvas.backToParent(canvas.currentShell);
            } else {
                canvas.goBackOrExpand();
            }
        }
        canvas.postDelayed(() -> createMenu.dismiss(), 50);
    }

    /**
     * 选中元素后显示的菜单，内容按选中的元素类型决定
     *
     * @param pt
     */
    private void showSelectionMenu(CGPoint pt) {
        if (shellMenu != null && shellMenu.isShowing()) {
            return;
        }

        SingleClickMenuType d = canvas.getSingleClickEleMenuType();
        shellMenu = new PopMenu(this);
        RectF selectedRectF = canvas.getSelectedRectF();
        float x = pt.getX();
        float y = selectedRectF.top - TOOLS.dip2px(getBaseContext(), 20);
        CGPoint point = new CGPoint(x, y);
        if (d == SingleClickMenuType.SEL_NORMAL)
            propCellSelectedMenu(point);
        else if (d == SingleClickMenuType.SEL_ONLY_ONE_DRAFT_SHELL)
            propSingleShellElementMenu(point);
        else if (d == SingleClickMenuType.SEL_ONE_MARK_OR_DRAFT_MODEL)
            propSingleSelectedMenu(point);
        else if (d == SingleClickMenuType.SEL_ONLY_ONE_BASIC_MODEL)
            propSingleBasicModelSelectedMenu(point);
        shellMenu.showAt(canvas, point);
    }

    /**
     * Elements in the current shell are focused directly. Otherwise the owning shell is loaded and
     * opened on a worker thread, with load start/done events driving the loading bar. A null
     * parent shell ends the call.
     */
    private void openElementShell(DraftElement draftElement) {
        DraftShell draftShell = draftElement.getParentShell();
        if (draftShell == null) return;

        // 判定是否在当前视图
        if (draftShell.equals(canvas.currentShell)) {
            canvas.focusElement(draftElement);
            return;
        }
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
        new Thread(() -> loadShellAndFocus(draftShell, draftElement)).start();
    }

    /**
     * Loads the shell only if needed, resets the canvas matrix to identity so the shell opens at
     * default pan and zoom, then switches to it and centers on the element.
     */
    private void loadShellAndFocus(DraftShell draftShell, DraftElement draftElement) {
        // 1. 加载
        if (!draftShell.isLoaded()) draftShell.load();

        // 2. 切换到这个视图，并且定位到元素
        canvas.canvasMatrix = new Matrix();
        canvas.setNowShell_And_UpdatePanZoom(draftShell);
        canvas.focusElement(draftElement);
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
    }

    /**
     * 双指双击时，按设置执行撤销或重做
     *
     * @param pt
     */
    private void handleDoubleTap(CGPoint pt) {
        if (isDoubleTapGesture(pt)) {
            long undoRedoGesture = DraftConfig.undoRedoGesture;
            if (undoRedoGesture == 0)
                undoBtn.performClick();
            else if (undoRedoGesture == 1)
                redoBtn.performClick();
        }
    }

    /**
     * With a selection, a tap on it reopens its menu and a tap elsewhere clears it and continues
     * as a normal tap on the same point. Hit-testing then opens an anchor's menu, enters a shell,
     * or edits a model element; a tap on empty space feeds double-tap detection.
     */
    private void handleSingleTap(CGPoint pt) {
        CGPoint point = pt.copy();
        if (canvas.hasSelection()) {
            if (canvas.isPointOnSelection(point)) {
                showSelectionMenu(point);
                return;
            }
            canvas.clearSelection();
            canvas.refreshView();
        }
        DraftElement draftElement = canvas.findElementAt(pt);
        if (draftElement != null) {
            if (draftElement instanceof DraftAnchor)
                showAnchorElementMenu((DraftAnchor) draftElement);
            else if (draftElement instanceof DraftShell) {
                DraftShell shell = (DraftShell) draftElement;
                // Flags the shell for refresh before openShell enters it.
                shell.needRefresh = true;
                canvas.openShell(shell);
            } else if (draftElement instanceof DraftModelElement) {
                editModelElement((DraftModelElement) draftElement);
            }
        } else {
            if (isDoubleTapGesture(point))
                performRedoOrUndo(point);
        }
    }

    /**
     * Used for single-finger double taps on empty space: setting 0 clicks redo and setting 1
     * clicks undo.
     */
    private void performRedoOrUndo(CGPoint pt) {
        long undoRedoGesture = DraftConfig.undoRedoGesture;
        if (undoRedoGesture == 0)
            redoBtn.performClick();
        else if (undoRedoGesture == 1)
            undoBtn.performClick();
    }

    /**
     * Compares the new tap with the stored one and always replaces the stored tap, so a third
     * quick tap pairs with the second. Example: taps at t=1000 and t=1200 that are 42 px apart
     * count as a double tap; 50 px apart do not, since the limit is strictly under 50.
     */
    private boolean isDoubleTapGesture(CGPoint point) {
        Pair<Long, CGPoint> tap = new Pair<>(
                SystemClock.uptimeMillis(),
                point
        );
        if (lastTap.first == 0) {
            lastTap = tap;
            return false;
        } else {
            float dis = TOOLS.getDisFrom2Point(tap.second, lastTap.second);
            boolean doubleTapGesture = false;
            if (tap.first - lastTap.first < 250 &&
                    dis < 50) {
                doubleTapGesture = true;
            }
            lastTap = tap;
            return doubleTapGesture;
        }
    }

    /** stylus */
    private Boolean isPenTool(MotionEvent e) {
        if (e.getToolType(e.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    private Boolean isEraserTool(MotionEvent e) {
        if (e.getToolType(e.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Shows both zoom buttons the first time an eraser-type tool touches the canvas;
     * zoomButtonsShown keeps this to a single change.
     */
    private void showZoomButtonsOnStylus(MotionEvent e) {
        if (e.getToolType(e.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER && !zoomButtonsShown) {
            zoomAddBtn.setVisibility(View.VISIBLE);
            zoomSubBtn.setVisibility(View.VISIBLE);
            zoomButtonsShown = true;
        }
    }

    /**
     * 新建子草稿
     *
     * @param point
     */
    public void createDraftAt(CGPoint point) {
        inputFragment = new PopInputFragment();
        Bundle data = new Bundle();
        data.putString("intro", "新建草稿");
        data.putString("titleHintStr", "请输草稿名称…");
        data.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(data);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCallback(new PopInputFragment.InputCallback() {
            @Override
            public void onInput(String title, String brief) {
                if (!TextUtils.isEmpty(title)) {
                    book_drafts bookDraft = book_drafts.initWithBook_uuid(rootShell.getBookUuid());
                    bookDraft.setTitle(title);
                    bookDraft.setDraft_index(rootShell.getBookDraft().getDraft_index());
                    BookDatabase.getInstance().insert(bookDraft, false);
                    canvas.addDraftShell(point, bookDraft);
                    canvas.refreshView();
                    inputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请输入子稿名称", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * 插入菜单：锚点、内稿、设定、灵感、章节、分卷、地图
     *
     * @param point
     */
    private void showAnchorMenu(CGPoint point) {
        if (insertMenu != null && insertMenu.isShowing())
            return;

        insertMenu = new PopMenu(this);
        insertMenu.addItem(getBaseContext(), "⤵ 锚点", 74, true, 0);
        insertMenu.addItem(getBaseContext(), "内稿", 64, false, 1);
        insertMenu.addItem(getBaseContext(), "设", 44, false, 2);
        insertMenu.addItem(getBaseContext(), "感", 44, false, 3);
        insertMenu.addItem(getBaseContext(), "章", 44, false, 4);
        insertMenu.addItem(getBaseContext(), "卷", 44, false, 5);
        insertMenu.addItem(getBaseContext(), "境", 49, false, 6);
        CGPoint p = new CGPoint(point.getX(), point.getY() - TOOLS.dip2px(getBaseContext(), 40));
        insertMenu.showAt(canvas, p);
        insertMenu.setOnItemClick(i1 -> onAddMenuSelected(point, i1));
    }

    /**
     * 新建物块菜单：新建或选择已有
     *
     * @param miniTypeName
     * @param modelType
     * @param point
     */
    private void showCreateSingleMenu(String miniTypeName, String modelType, CGPoint point) {
        singleMenu = new PopSingleMenu(this, v -> onCreateMenuClick(modelType, point, v));
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        singleMenu.setTitle("新建" + miniTypeName);
        singleMenu.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Both action buttons dismiss the dialog after starting their flow.
     */
    private void onCreateMenuClick(String modelType, CGPoint point, View view) {
        int id = view.getId();
        if (id == R.id.pop_sl_create_cancel)
            singleMenu.dismiss();
        else if (id == R.id.pop_sl_create_new) {
            createModelAt(modelType, point);
            singleMenu.dismiss();
        } else if (id == R.id.pop_sl_create_select) {
            selectExistingModel(modelType, point);
            singleMenu.dismiss();
        }
    }

    /**
     * Chooses the creation flow by comparing modelType with string resources. Drafts, inspirations
     * and roles have their own dialogs, maps are refused with a toast, and any other type gets a
     * blank model from Activity_map.findModel, where a null model ends the call.
     */
    private void createModelAt(String modelType, CGPoint point) {
        if (modelType.equals(getString(R.string.HT_TLTB06_BookDrafts)))
            createDraftAt(point);
        else if (modelType.equals(getString(R.string.HT_TLTB03_Inspirations)))
            createInspirationAt(canvas.currentShell.getBookUuid(), point);
        else if (modelType.equals(getString(R.string.HT_TLTB02_Roles)))
            createRoleAt(canvas.currentShell.getBookUuid(), point);
        else if (modelType.equals(getString(R.string.HT_TLTB05_BookMaps)))
            BookDatabase.getInstance().showToast("暂不支持在此窗口新建地图", BookDatabase.TOAST_ERROR);
        else {
            basicModel model = Activity_map.findModel(getBaseContext(), modelType, rootShell.getBookUuid());
            if (model == null)
                return;
            String type = TOOLS.getModelCNName(model, 2);
            Boolean isSSI = modelType.equals(getString(R.string.HT_TLTB03_Inspirations));
            inputFragment = new PopInputFragment();
            Bundle data = new Bundle();
            data.putString("intro", "在当前位置新建 " + type);
            if (isSSI)
                data.putBoolean("setInputTitleGone", true);
            inputFragment.setArguments(data);
            inputFragment.show(getSupportFragmentManager(), null);
            inputFragment.setCallback(new PopInputFragment.InputCallback() {
                @Override
                public void onInput(String title, String brief) {
                    // Both fields empty is rejected outright; the later checks then require a
                    // brief for the inspirations case and a title otherwise.
                    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(brief)) {
                        Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                    } else {
                        if (isSSI && TextUtils.isEmpty(brief)) {
                            BookDatabase.getInstance().showToast("请填写内容", BookDatabase.TOAST_ERROR);
                            return;
                        }
                        if (TextUtils.isEmpty(title) && !isSSI) {
                            BookDatabase.getInstance().showToast("请填写标题", 2);
                            return;
                        }
                        // The model is inserted before being placed, so the canvas shape refers to
                        // a stored record.
                        model.setTitle(title);
                        model.setBrief(brief);
                        BookDatabase.getInstance().insert(model, false);
                        canvas.addShape(point, model, "#000000");
                        canvas.refreshView();
                        inputFragment.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Users without VIP are blocked only when more than 100 inspirations already exist for the
     * book, so with exactly 100 one more can still be created. The dialog collects a brief and a
     * category uuid, and an empty brief keeps it open.
     */
    private void createInspirationAt(String bookUuid, CGPoint point) {
        List<inspirations> list = BookDatabase.getInstance().getInspirations(bookUuid, null);
        if (!BookDatabase.getInstance().isVip() && list.size() > 100L) {
            BookDatabase.getInstance().showToast("条数已超100条" + getResources().getString(R.string.str_PleaseUpgradeVIP), BookDatabase.TOAST_ERROR);
            return;
        }
        PopInputFragment_WithClassifyView pop = new PopInputFragment_WithClassifyView();
        Bundle data = new Bundle();
        data.putString("bookUUID", bookUuid);
        data.putInt("menuType", 1);
        pop.setArguments(data);
        pop.show(getSupportFragmentManager(), null);
        pop.setCallback(new PopInputFragment_WithClassifyView.ClassifyCallback() {
            @Override
            public void onInput(@NonNull String title, @NonNull String brief, @NonNull String p_uuid) {
                if (!TextUtils.isEmpty(brief)) {
                    inspirations inspiration = inspirations.initWithBook_uuid(bookUuid);
                    inspiration.setBrief(brief);
                    inspiration.setParent_uuid(p_uuid);
                    BookDatabase.getInstance().insert(inspiration, false);
                    canvas.addShape(point, inspiration, "#000000");
                    pop.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Connects every button listener and builds the more-menu popup. toggleGrid calls it again,
     * which rebuilds the popup so the grid item's label matches the new setting.
     */
    private void initMoreMenu() {
        dropMenuBtn.setOnClickListener(this::onDropMenuClick);
        undoBtn.setOnClickListener(this::onUndoClick);
        redoBtn.setOnClickListener(this::onRedoClick);

        // Item order must match the indices handled in onMoreMenuSelected.
        String[] menuTitle = {"设置", DraftConfig.gridVisible ? "隐藏网格" : "显示网格", "截取屏幕", "画布中心", "刷新同步", "保存退出"};
        AppCompatImageButton btnMore = findViewById(R.id.draft_more_btn);
        btnMore.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        btnMore.setAlpha(0.87f);
        btnMore.setColorFilter(getResources().getColor(R.color.TEXT));
        DroppyMenuPopup.Builder pop = new DroppyMenuPopup.Builder(this, btnMore);
        for (String s : menuTitle)
            pop.addMenuItem(new DroppyMenuItem(s));
        pop
                .setYOffset(TOOLS.dip2px(this, 122))
                .setXOffset(-TOOLS.dip2px(this, 13))
        ;
        pop.setOnClick(this::onMoreMenuSelected);
        pop.build();

        previewContent.setOnClickListener(this::onPreviewLockClick);
        toolBGLL.setOnClickListener(Activity_draft::onToolBgClick);
        toolPenBtn.setOnClickListener(this::onPenClick);
        toolEraserBtn.setOnClickListener(this::onEraserClick);
        toolSelectorBtn.setOnClickListener(this::onSelectorClick);
        zoomAddBtn.setOnClickListener(this::onZoomAddClick);
        zoomSubBtn.setOnClickListener(this::onZoomSubClick);
    }

    private void onZoomSubClick(View view) {
        onZoomButtonClick(view);
    }

    private void onZoomAddClick(View view) {
        onZoomButtonClick(view);
    }

    /**
     * The add button passes 1.5 and the sub button 0.5 to canvas.zoomBy.
     */
    private void onZoomButtonClick(View view) {
        if (view.equals(zoomAddBtn)) {
            canvas.zoomBy(1.5F);
        } else if (view.equals(zoomSubBtn)) {
            canvas.zoomBy(0.5F);
        }
    }

    private void onSelectorClick(View view) {
        setSelectorTool();
    }

    private void onEraserClick(View view) {
        setEraserTool();
    }

    private void onPenClick(View view) {
        setPenTool();
    }

    /**
     * Shows one row per nesting level; the last row uses the selected background and each row is
     * labelled with its 1-based position.
     */
    private static class PreviewLevelAdapter extends BaseAdapter {

        List<Integer> levels;
        LayoutInflater inflater;

        public PreviewLevelAdapter(Context context, List<Integer> levels) {
            this.levels = levels;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the list; the caller must call notifyDataSetChanged, as updateLevelList does.
         */
        public void setLevels(List<Integer> levels) {
            this.levels = levels;
        }

        @Override
        public int getCount() {
            return levels.size();
        }

        @Override
        public Object getItem(int position) {
            return levels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Integer.hashCode is the value itself, so rows holding equal values share the same
            // id.
            return levels.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cardView;
            LevelViewHolder holder;
            // The view-holder pattern keeps the child lookups only for newly inflated rows;
            // recycled rows reuse the tag.
            if (null == convertView) {
                holder = new LevelViewHolder();
                cardView = inflater.inflate(R.layout.cell_draft_level_preview, null);
                holder.background = cardView.findViewById(R.id.draft_preview_level_bg);
                holder.selected = cardView.findViewById(R.id.draft_preview_level_selected);
                cardView.setTag(holder);
            } else {
                cardView = convertView;
                holder = (LevelViewHolder) cardView.getTag();
            }

            // The last level is the current one, so only that row gets the selected style.
            if (position == levels.size() - 1)
                holder.background.setBackground(ContextCompat.getDrawable(cardView.getContext(), R.drawable.radius_draft_cell_level_selected));
            else
                holder.background.setBackground(ContextCompat.getDrawable(cardView.getContext(), R.drawable.radius_draft_cell_level_nor));
            holder.selected.setText((position + 1) + "");
            return cardView;
        }

        class LevelViewHolder {
            public LinearLayout background;
            public TextView selected;
        }
    }

    private static void onToolBgClick(View view) {
    }

    /**
     * Flips zoomUnlocked and updates the lock icon: faint (0.18 alpha) when zoom is allowed,
     * strong (0.87) when it is locked, with a matching toast.
     */
    private void onPreviewLockClick(View view) {
        zoomUnlocked = !zoomUnlocked;
        if (zoomUnlocked) {
            locker.setImageDrawable(ResourceHelper.getDrawable(getBaseContext(), R.drawable.icon_lock_2));
            locker.setAlpha(0.18f);
            BookDatabase.getInstance().showToast("解锁", BookDatabase.TOAST_INFO);
        } else {
            locker.setImageDrawable(ResourceHelper.getDrawable(getBaseContext(), R.drawable.icon_lock));
            locker.setAlpha(0.87f);
            BookDatabase.getInstance().showToast("禁止缩放", BookDatabase.TOAST_WARN);
        }
    }

    /** 用于测试的按钮 */
    private void initTestButton() {
        Button button = (Button) findViewById(R.id.add_dataBtn);
        button.setText("添加测试元素:" + testCount);
        button.setVisibility(View.GONE);
        button.setOnClickListener(this::onAddTestClick);
    }

    /* ================= 视图 切换 ================= */
    private void loadRootDraft(String uuid) {
        if (TextUtils.isEmpty(uuid)) finish();
        if (loading) return;

        loading = true;
        book_drafts rootDraft = (book_drafts) BookDatabase.getInstance().findByUuid(uuid);
        if (rootDraft != null) {

            // 换新草稿前，先清除资源
            bitmapCache.clear();

            rootShell = new DraftShell(getBaseContext(), rootDraft, canvas.pixelRatio, TextUtils.isEmpty(targetUUID), new HashSet<>());
            // 读取 矩阵
            String str = BookDatabase.getInstance().getSetting(getString(R.string.HT_APPSetting_draft_canvas_last_matrix) + rootShell.getUuid());
            if (!TextUtils.isEmpty(str)) {
                Matrix instance = DraftGeometry.matrixFromString(str);
                // An identity matrix is treated as nothing saved, so the canvas keeps its current
                // matrix.
                if (!DraftGeometry.isIdentity(instance)) {
                    canvas.canvasMatrix = instance;
                }
            }

            canvas.setNowShell_And_UpdatePanZoom(rootShell);
            // Posted rather than called because a CountDownTimer needs a Looper thread and this
            // method runs on a worker.
            canvas.post(() -> startAutoSaveTimer());

            // 如果指定了 targetUUID，那么就跳转到这个 shell
            if (!TextUtils.isEmpty(targetUUID))
                canvas.switchToShell(targetUUID);

            // 恢复上次使用的工具
            canvas.post(() -> applyDefaultTool());

            NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
            loading = false;
        } else {
            NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_done, ""));
            loading = false;
        }
    }

    /**
     * Cancels any running timer first so reloading never leaves two auto-save cycles active.
     */
    private void startAutoSaveTimer() {
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
        }
        autoSaveTimer = newAutoSaveTimer();
        autoSaveTimer.start();
    }

    /**
     * Walks parent links upward by recursion until a shell has no parent.
     */
    public static DraftShell findRootShell(DraftShell childShell) {
        if (childShell.hasParent())
            return findRootShell(childShell.getParentShell());
        else
            return childShell;
    }

    /**
     * Decodes the placeholder drawable, copies it to a mutable RGB_565 bitmap, and scales it to a
     * square of DraftConfig.previewSize.
     */
    public static Bitmap getNoPreviewBitmap() {
        Bitmap bitmap = BitmapFactory.decodeResource(BookDatabase.getInstance().context.getResources(),
                R.drawable.draft_no_preview).copy(Bitmap.Config.RGB_565, true);
        int size = DraftConfig.previewSize;
        return TOOLS.bitmapResize(bitmap, size, size);
    }

    /**
     * Returns null when the uuid has no cached bitmap.
     */
    public static Bitmap getCachedBitmap(String uuid) {
        if (bitmapCache.containsKey(uuid))
            return bitmapCache.get(uuid);
        return null;
    }

    /**
     * Adds to out every model element in this shell whose model uuid matches and, when recursive,
     * in all descendant shells, all into the same set. When recursive is false it returns null
     * after filling out, so callers that iterate the return value pass true.
     */
    public static Set<DraftModelElement> collectModelsByUuid(DraftShell draft, String modelUuid, boolean recursive, @NonNull Set<DraftModelElement> out) {
        for (DraftElement e : draft.elements) {
            if (e instanceof DraftModelElement) {
                DraftModelElement m = (DraftModelElement) e;
                if (m.getModel().getUuid().equals(modelUuid))
                    out.add(m);
            }
        }
        if (!recursive) return null;
        for (String key : draft.children.keySet()) {
            DraftShell value = draft.children.get(key);
            if (value != null)
                out.addAll(collectModelsByUuid(value, modelUuid, true, out));
        }

        return out;
    }

    /**
     * Collects the shell and all of its descendants into one set; the set's uniqueness keeps each
     * shell once.
     */
    private Set<DraftShell> collectShellsRecursive(DraftShell nowDraft, @NonNull HashSet<DraftShell> o) {
        o.add(nowDraft);
        for (String key : nowDraft.children.keySet()) {
            DraftShell draftShell = nowDraft.children.get(key);
            o.addAll(collectShellsRecursive(draftShell, o));
        }
        return o;
    }

    /**
     * Checks direct children first, then searches each child's subtree depth-first, returning the
     * first match or null.
     */
    public static DraftShell findChildShell(DraftShell cur, String childCanvasUuid, boolean recursive) {
        if (cur.children.containsKey(childCanvasUuid))
            return cur.children.get(childCanvasUuid);
        if (!recursive) return null;
        for (String key : cur.children.keySet()) {
            DraftShell draftShell = findChildShell(cur.children.get(key), childCanvasUuid, true);
            if (draftShell != null)
                return draftShell;
        }
        return null;
    }
    /* ================= buttons helpers ================= */

    private void onDropMenuClick(View view) {
        dropMenuBtn.setAlpha(0.1F);
        dropMenuBtn.postDelayed(this::onDropMenuFaded, 10);
    }

    /**
     * Selection is cleared before undo. The pressed background shows immediately and is replaced
     * after 100 ms by the real undo/redo availability.
     */
    private void onUndoClick(View view) {
        if (canvas.hasSelection())
            canvas.clearSelection();
        canvas.undo();
        canvas.refreshView();
        undoBtn.setBackground(getDrawable(R.drawable.radius_draft_undo_btn_press));
        undoBtn.postDelayed(this::refreshUndoRedoLater, 100);
    }

    private void onRedoClick(View view) {
        if (canvas.hasSelection())
            canvas.clearSelection();
        canvas.redo();
        canvas.refreshView();
        redoBtn.setBackground(getDrawable(R.drawable.radius_draft_undo_btn_press));
        redoBtn.postDelayed(this::refreshUndoRedo, 100);
    }

    private void refreshUndoRedoLater() {
        refreshUndoRedoState();
    }

    private void refreshUndoRedo() {
        refreshUndoRedoState();
    }

    /**
     * Index 0 of the canvas state means undo history exists, index 1 redo history; a button with
     * no history gets a transparent background.
     */
    private void refreshUndoRedoState() {
        Boolean[] undoredo = canvas.getUndo_reDo_State();
        if (undoredo[0])
            undoBtn.setBackground(ResourceHelper.getDrawable(getBaseContext(), R.drawable.radius_draft_undo_redo_btn_has_data));
        else
            undoBtn.setBackgroundColor(0);
        if (undoredo[1])
            redoBtn.setBackground(ResourceHelper.getDrawable(getBaseContext(), R.drawable.radius_draft_undo_redo_btn_has_data));
        else
            redoBtn.setBackgroundColor(0);
    }

    /**
     * Puts the surface above other windows' surfaces and makes its pixels translucent so the
     * stacked canvas layers can show through one another.
     */
    private void setSurfaceOnTop(SurfaceView surface) {
        surface.setZOrderMediaOverlay(true);
        surface.setZOrderOnTop(true);
        surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surface.setZOrderMediaOverlay(true);
    }

    /**
     * Makes the pen active: highlights its button, drops any selection, applies the configured pen
     * size and color to both overlays, and persists the tool choice.
     */
    private void setPenTool() {
        currentTool = DraftTool.PEN;
        applyToolButtons(DraftTool.PEN);

        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }

        applyPenStyle(DraftConfig.penSize, Color.parseColor(DraftConfig.penColor));
        DraftConfig.currentToolOrdinal = currentTool.ordinal();
        DraftConfig.save(getBaseContext());
    }

    /**
     * Both overlays take the background color, and the tool choice is persisted like the other
     * tools.
     */
    private void setEraserTool() {
        currentTool = DraftTool.ERASER;
        applyToolButtons(DraftTool.ERASER);

        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }
        canvasFont.setPenColor(getColor(R.color.BG));
        canvasPredict.setPenColor(getColor(R.color.BG));
        DraftConfig.currentToolOrdinal = currentTool.ordinal();
        DraftConfig.save(getBaseContext());
    }

    private void setSelectorTool() {
        currentTool = DraftTool.SELECTOR;
        applyToolButtons(DraftTool.SELECTOR);

        // The width is divided by pixelRatio here and multiplied by pixelRatio × 1.9 in
        // applyPenStyle, so the final width is selectorWidth × 1.9. Example: width 2 gives 3.8
        // whatever the ratio.
        applyPenStyle(DraftConfig.selectorWidth / canvas.pixelRatio, Color.parseColor(DraftConfig.selectorColor));

        DraftConfig.currentToolOrdinal = currentTool.ordinal();
        DraftConfig.save(getBaseContext());
    }

    /**
     * Scales the size by getZoomThreshold and applies the same size and color to both overlays.
     * Example: pen size 3 with pixelRatio 2 gives 3 × 3.8 = 11.4.
     */
    private void applyPenStyle(float sz, int color) {
        Log.d("drawpad", "画笔原大小" + sz);
        // 在缩放的情况下，笔大小变化！
        float finalSize = sz * getZoomThreshold();
        canvasFont.setPenColor(color);
        canvasFont.setPenSize(finalSize);
        canvasPredict.setPenColor(color);
        canvasPredict.setPenSize(finalSize);
        Log.d("drawpad", "画笔实际大小" + finalSize);
    }

    /**
     * Falls back to 1.0 when the canvas is not bound.
     */
    private float getZoomThreshold() {
        if (canvas != null)
            return canvas.pixelRatio * 1.9f;
        return 1.0f;
    }

    /**
     * Resets all three buttons, then styles only the active one; the pen button becomes an oval
     * filled with the current pen color.
     */
    private void applyToolButtons(DraftTool t) {
        toolPenBtn.setBackgroundColor(0);
        toolEraserBtn.setBackgroundColor(0);
        toolSelectorBtn.setBackgroundColor(0);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.parseColor(DraftConfig.penColor));
        if (t.equals(DraftTool.PEN)) {
            toolPenBtn.setBackground(drawable);
        } else if (t.equals(DraftTool.ERASER)) {
            toolEraserBtn.setBackground(getDrawable(R.drawable.radius_draft_tools_btn_eraser));
        } else if (t.equals(DraftTool.SELECTOR)) {
            toolSelectorBtn.setBackground(getDrawable(R.drawable.radius_draft_tools_btn_selector));
        }
    }

    /* --------------------------------------------------------------------- */
    /*  Pen gestures                                                       */
    /* --------------------------------------------------------------------- */

    private void finishStroke(List<CGPoint> list, DraftTool tool) {
        List<CGPoint> smoothed = PathSmoother.smooth(list, 1.0, true);
        canvas.endStroke(smoothed, tool);
        if (tool == DraftTool.PEN) {
            if (!strokeTimerRunning) {
                strokeTimerRunning = true;
                predictTimer.start();
            } else {
                // Cancel then start resets the countdown, so the clear happens 100 ms after the
                // latest stroke rather than the first.
                predictTimer.cancel();
                predictTimer.start();
            }
        } else if (tool == DraftTool.SELECTOR) {
            canvasFont.clear();
            canvasPredict.clear();
        } else if (tool == DraftTool.ERASER) {
            canvasFont.clear();
            canvasPredict.clear();
        }
    }

    /**
     * Called on every pen-draw move. It tells the canvas the stroke continues, cancels any pending
     * overlay clear so the line is not wiped mid-stroke, draws the latest segment on the front
     * overlay, and draws a predicted segment from the current point to the recorder's last event.
     */
    private void drawPenPreview(CGPoint fromPt, CGPoint toPt, DraftTool tool) {
        canvas.beginStroke(toPt, tool);
        predictTimer.cancel();

        float[] pointsFont = new float[0];
        if (tool == DraftTool.PEN) {
            pointsFont = DraftGeometry.buildPenLine(fromPt, toPt, DraftConfig.penSize);
        } else if (tool == DraftTool.SELECTOR) {
            pointsFont = DraftGeometry.buildSelectorLine(fromPt, toPt, DraftConfig.selectorLineWidth);
        } else if (tool == DraftTool.ERASER) {
            // The eraser returns here, after beginStroke, without drawing on either overlay.
            return;
        }

        // 当前事件的线
        canvasFont.setPoints(pointsFont);

        // 预测线
        if (DraftConfig.predictEnabled) {
            MotionEvent lastEvent = touchRecorder.getLastEvent();
            canvasPredict.clear();
            if (lastEvent != null) {
                float[] buildPenLine = DraftGeometry.buildPenLine(toPt, new CGPoint(lastEvent.getX(), lastEvent.getY()), DraftConfig.penSize);
                canvasPredict.setPoints(buildPenLine);
            }
        }
    }

    /* ================= long press menu ================= */
    private void showCanvasMenu(CGPoint pt) {
        if (canvasMenu != null && canvasMenu.isShowing())
            return;
        if (shellMenu != null && shellMenu.isShowing())
            return;

        DraftElement ele = canvas.findElementAt(pt);
        // 非空元素：自动选定，显示选中菜单
        if (ele != null) {
            if (canvas.hasSelection())
                canvas.clearSelection();
            canvas.selectElements(new ArrayList<>(Collections.singletonList(ele)));
            showSelectionMenu(pt);
            canvas.refreshView();
            return;
        }
        canvasMenu = new PopMenu(this);
        canvasMenu.addItem(getBaseContext(), "添加", 100, false, 0);
        canvasMenu.addItem(getBaseContext(), "粘贴", 100, false, 1);

        canvas.getSelectedRectF();
        float x = pt.getX();
        float y = pt.getY() - TOOLS.dip2px(getBaseContext(), 40);
        CGPoint point = new CGPoint(x, y);
        canvasMenu.showAt(canvas, point);
        canvasMenu.setOnItemClick(i1 -> onCanvasMenuSelected(pt, i1));
    }

    /**
     * 长按空白位置菜单
     * 添加新的内容，或者粘贴剪切板
     *
     * @param idx
     */
    private void onCanvasMenuSelected(CGPoint point, int idx) {
        if (idx == 0) {
            showAnchorMenu(point);
        } else if (idx == 1) {
            if (canvas.pasteBoard.isEmpty()) {
                BookDatabase.getInstance().showToast("粘贴板没有东西", BookDatabase.TOAST_ERROR);
                return;
            }
            canvas.pasteAt(point);
        }
        canvas.postDelayed(() -> canvasMenu.dismiss(), 50);
    }

    /**
     * 添加锚点/内稿/设定/灵感/章节/分卷/地图
     *
     * @param point
     * @param idx
     */
    private void onAddMenuSelected(CGPoint point, int idx) {
        if (idx == 0) {
            createAnchor(point);
        } else if (idx == 1) {
            showCreateSingleMenu("内稿", getString(R.string.HT_TLTB06_BookDrafts), point);
        } else if (idx == 2) {
            showCreateSingleMenu("设定", getString(R.string.HT_TLTB02_Roles), point);
        } else if (idx == 3) {
            showCreateSingleMenu("灵感", getString(R.string.HT_TLTB03_Inspirations), point);
        } else if (idx == 4) {
            showCreateSingleMenu("章节", getString(R.string.HT_TLTB01_Articles), point);
        } else if (idx == 5) {
            showCreateSingleMenu("分卷", getString(R.string.HT_TLTB04_BookVolumes), point);
        } else if (idx == 6) {
            showCreateSingleMenu("地图", getString(R.string.HT_TLTB05_BookMaps), point);
        }

        canvas.postDelayed(() -> insertMenu.dismiss(), 50);
    }

    /**
     * 选择已有的物块
     *
     * @param modelType
     */
    private void selectExistingModel(String modelType, CGPoint point) {
        PopSelectBasicModel pop = new PopSelectBasicModel();
        Bundle data = new Bundle();
        data.putString("selectType", modelType);
        data.putString("bookUUID", rootShell.getBookUuid());
        pop.setArguments(data);
        pop.show(getSupportFragmentManager(), null);
        // 忽略已在画布中的草稿
        Set<String> strings = new HashSet<>();
        for (DraftShell draftShell : collectShellsRecursive(rootShell, new HashSet<>())) {
            strings.add(draftShell.getUuid());
        }
        data.putString("ignoreUUIDListStr", TOOLS.setToStr(strings));
        pop.setCallback(v -> onBasicModelPicked(point, pop, v));
    }

    /**
     * Picked drafts become nested shells; any other model becomes a shape colored #212121.
     */
    private void onBasicModelPicked(CGPoint point, PopSelectBasicModel pop, basicModel v) {
        if (v instanceof book_drafts)
            canvas.addDraftShell(point, (book_drafts) v);
        else
            canvas.addShape(point, v, "#212121");
        pop.dismiss();
    }

    /**
     * Requires a non-empty title shorter than 20 characters: 19 is accepted, 20 is rejected. On
     * success the anchor is placed and its element menu opens at once.
     */
    private void createAnchor(CGPoint point) {
        inputFragment = new PopInputFragment();
        Bundle data = new Bundle();
        data.putString("intro", "使用锚点快速定位内容");
        data.putString("titleHintStr", "锚点名称…");
        data.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(data);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCallback(new PopInputFragment.InputCallback() {
            @Override
            public void onInput(String title, String blief) {
                if (!TextUtils.isEmpty(title)) {
                    if (title.length() < 20) {
                        DraftAnchor draftAnchor = canvas.addMarkElement(point, title, "#000000");
                        showAnchorElementMenu(draftAnchor);
                        inputFragment.dismiss();
                    } else {
                        Toasty.error(getBaseContext(), "字数过多,请少于" + 20, Toast.LENGTH_SHORT, true).show();
                    }
                } else {
                    Toasty.error(getBaseContext(), "请输入锚点名称", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Stored under the current shell's uuid, while loadRootDraft reads the key for the root shell,
     * so a matrix is restored only when it was saved while the root shell was open.
     */
    private void saveMatrix() {
        String matrixStr = DraftGeometry.matrixToString(canvas.canvasMatrix);
        BookDatabase.getInstance().saveSetting(getString(R.string.HT_APPSetting_draft_canvas_last_matrix) + canvas.currentShell.getUuid(), matrixStr);
    }

    /**
     * Central handler for NotifyBus events: loading and saving events show or hide the loading
     * bar, canvas events update the preview, info text and undo buttons, and sync events trigger
     * uploads or reloads.
     */
    @Override
    public void getMsgDone(BusEvent e) {
        // Loading needs the surface to be ready, which is why it starts from this event and not
        // from setUpViewAndData.
        if (e.getType() == R.string.notify_draft_surface_view_prepared_done) {
            NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
            // 载入数据要求 SurfaceView 初始化完成
            if (!loading)
                new Thread(this::loadRootDraftAsync).start();
        } else if (e.getType() == R.string.notify_draft_save_data_start) {
            loadingBarShow();
            NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "保存中…"));
        } else if (e.getType() == R.string.notify_draft_save_data_done) {
            loadingBarCancel();
        } else if (e.getType() == R.string.notify_draft_load_data_start) {
            NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "加载中,请稍等…"));
            loadingBarShow();
        } else if (e.getType() == R.string.notify_draft_load_data_done) {
            loadingBarCancel();
        } else if (e.getType() == R.string.notify_draft_gen_draft_preview_done) {
            // 显示 预览 情况
            onPreviewGenerated((Map<String, Object>) e.getData());
        } else if (e.getType() == R.string.notify_draft_canvas_info) {
            String info = (String) e.getData();
            updateInfoText(info);
        } else if (e.getType() == R.string.notify_draft_undo_btn_update_stlye) {
            refreshUndoRedoState();
        } else if (e.getType() == R.string.notify_draft_ask_create_new_parent) {
            atRoot = true;
            showShellMenu();
        } else if (e.getType() == R.string.notify_draft_create_parent_done) {
            rootUUID = (String) e.getData();
            rootShell = rootShell.getParentShell();
        } else if (e.getType() == R.string.notify_draft_refresh_page) {
            canvas.refreshView();
        } else if (e.getType() == R.string.notify_draft_exit_page_save_start) {
            loadingBarShow();
        } else if (e.getType() == R.string.notify_draft_exit_page_save_done) {
            this.loadingBarCancel();
            this.onBackPressed();
            overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
        } else if (e.getType() == R.string.notify_draft_auto_save_data_done) {
            showAutoSaveInfo();
        } else if (e.getType() == R.string.notify_draft_edit_ele_zoom_err) {
            if (canvas.hasSelection()) {
                canvas.clearSelection();
                canvas.refreshView();
            }
        } else if (e.getType() == R.string.notify_syncStart) {
            loadingBarShow();
            NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "正在同步"));
        } else if (e.getType() == R.string.notify_syncEnd) {
            loadingBarCancel();
            if (!TextUtils.isEmpty(uploadedRoleUuid)) {
                uploadRoleImage(uploadedRoleUuid);
                uploadedRoleUuid = "";
                return;
            }
            // 结束后，需要重新加载同步后的文件
            if (!loading && draftSynced) {
                draftSynced = false;
                NotifyBus.get().post(new BusEvent(R.string.notify_draft_load_data_start, ""));
                new Thread(this::loadDraftAfterSync).start();
            }
        } else if (e.getType() == R.string.notify_uploadRoleImgDone) {
            loadingBarCancel();
            onRoleImageUploaded((Map) e.getData());
            canvas.refreshView();
        } else if (e.getType() == R.string.notify_uploadRoleImgErr) {
            loadingBarCancel();
            BookDatabase.getInstance().showToast("上传图片失败", BookDatabase.TOAST_ERROR);
        }
    }

    /** 显示自动保存的提示 */
    private void showAutoSaveInfo() {
        // 如果正在显示，那么就什么也不干
        if (infoTV.getVisibility() == View.VISIBLE) return;

        infoTV.setVisibility(View.VISIBLE);
        String format = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));
        infoTV.setText("每" + DraftConfig.autoSaveMinutes + "分钟自动保存 " + format);
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            private void hideInfo() {
                if (infoTV != null)
                    infoTV.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                infoTV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(this::hideInfo, 15000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        infoTV.startAnimation(anim);
    }

    /**
     * Reads the image path and role uuid from the event map, stores the path on the role, and
     * refreshes every canvas element that refers to it.
     */
    private void onRoleImageUploaded(Map map) {
        String head_img = (String) map.get("head_img");
        String roleUUID = (String) map.get("role_uuid");
        roles role = (roles) BookDatabase.getInstance().findByUuid(roleUUID);
        role.setHead_img(head_img);
        BookDatabase.getInstance().update(role, false);
        updateModelRefs(rootShell, role);
        uploadedRoleUuid = "";
        BookDatabase.getInstance().showToast("上传图片成功", BookDatabase.TOAST_INFO);
    }

    /**
     * Uploads only if the local file named after the role uuid exists in the outline image
     * directory; the role uuid and image go as multipart form fields.
     */
    private void uploadRoleImage(String roleUuid) {
        if (TextUtils.isEmpty(roleUuid)) return;

        String roleImageDir = Activity_outline.getImageDir() + roleUuid + ".jpg";
        File img = new File(roleImageDir);
        if (img.exists()) {
            loadingBarShow();
            NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "正在上传图片"));
            RequestBody role_uuid = RequestBody.create(roleUuid, MediaType.parse("multipart/form-data"));
            MultipartBody.Part image = MultipartBody.Part.createFormData("role_img", img.getName(), RequestBody.create(img, MediaType.parse("image/*")));
            BookDatabase.getInstance().uploadRoleImage(role_uuid, image);
        }
    }

    private void loadDraftAfterSync() {
        loadRootDraft(rootUUID);
    }

    private void loadRootDraftAsync() {
        loadRootDraft(rootUUID);
    }

    private void updateInfoText(String info) {
        drafInfoTextView.setText(info);
    }

    /**
     * The event map carries the preview bitmap under "bmp" and the shell it belongs to under
     * "shellInfo".
     */
    private void onPreviewGenerated(Map<String, Object> map) {
        updatePreview((Bitmap) map.get("bmp"));
        updateLevelList((DraftShell) map.get("shellInfo"));
    }

    /** 按当前 shell 的层级刷新层级列表 */
    private void updateLevelList(DraftShell shell) {
        int level = 0;
        for (; shell.hasParent(); shell = shell.getParentShell()) {
            if (shell.isChildCanvas())
                level++;
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i <= level; i++) {
            list.add(0);
        }
        if (list.size() == 1) {
            list.clear();
        }
        previewAdapter.setLevels(list);
        previewAdapter.notifyDataSetChanged();
        if (!list.isEmpty()) {
            previewLevel.setSelection(list.size() - 1);
        }
    }

    /** 在预览图上标出当前可见区域 */
    private void updatePreview(Bitmap bitmap) {
        previewImg.setImageBitmap(bitmap);
        CGPoint topLeft = canvas.toCanvasPoint(new CGPoint(0.0F, 0.0F));
        CGPoint bottomRight = canvas.toCanvasPoint(new CGPoint(canvas.getWidth(), canvas.getHeight()));
        RectF visible = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        // 画布坐标范围为 -50000 ~ 50000，映射到 0 ~ 1
        float leftRatio = (visible.left + 50000.0F) / 100000.0F;
        float topRatio = (visible.top + 50000.0F) / 100000.0F;
        float rightRatio = (visible.right + 50000.0F) / 100000.0F;
        float bottomRatio = (visible.bottom + 50000.0F) / 100000.0F;
        int previewSize = TOOLS.dip2px(getBaseContext(), 100.0F);
        float size = previewSize;
        float x = Math.max(0.0F, leftRatio * size);
        float y = Math.max(0.0F, topRatio * size);
        float right = Math.min(size, rightRatio * size);
        float bottom = Math.min(size, bottomRatio * size);
        int width = Math.round(right - x);
        int height = Math.round(bottom - y);
        int minSize = TOOLS.dip2px(getBaseContext(), 5.0F);
        int widthRatio = width / previewSize;
        float alpha;
        // Areas narrower than 5 dp are drawn as a fixed-size, fully opaque rounded marker centered
        // on the tiny area; larger areas are a rounded rectangle at 0.54 alpha. Example: with 300
        // px preview and 15 px minimum, a 3 px wide area uses the marker.
        if (width < minSize) {
            float half = minSize / 2.0F;
            x = x + width / 2.0F - half;
            y = y + height / 2.0F - half;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getColor(R.color.CELLSELECTED));
            drawable.setStroke(minSize / 4, getColor(R.color.TEXT));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(half);
            previewRect.setBackground(drawable);
            alpha = 1.0F;
            height = minSize;
            width = height;
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getColor(R.color.TEXT));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(width / 12.0F);
            previewRect.setBackground(drawable);
            alpha = 0.54F;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewRect.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        previewRect.setLayoutParams(layoutParams);
        previewRect.setX(x);
        previewRect.setY(y);
        previewRect.setAlpha(alpha);
    }

    /** 三指单击：切换到下一个工具并播放提示音 */
    private void playToolSound() {
        if (!DraftConfig.soundEnabled) return;

        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }

        if (currentTool.equals(DraftTool.PEN)) {
            setEraserTool();
            MediaPlayer mp = MediaPlayer.create(this, R.raw.pen_click);
            mp.setVolume(0.6F, 0.6F);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } else if (currentTool.equals(DraftTool.ERASER)) {
            setSelectorTool();
            MediaPlayer mp = MediaPlayer.create(this, R.raw.pen_click);
            mp.setVolume(0.6F, 0.6F);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } else if (currentTool.equals(DraftTool.SELECTOR)) {
            setPenTool();
            MediaPlayer mp = MediaPlayer.create(this, R.raw.pen_2);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    /**
     * 多选元素的菜单
     * - 复制 PASTE_COPY
     * - 剪切 PASTE_CUT
     * - 删除
     * - 颜色
     * - 截图
     *
     * @param pt
     */
    private void propCellSelectedMenu(CGPoint pt) {
        shellMenu.addItem(getBaseContext(), "复制", 70, false, 0);
        shellMenu.addItem(getBaseContext(), "剪切", 70, false, 1);
        shellMenu.addItem(getBaseContext(), "删除", 70, false, 2);
        shellMenu.addItem(getBaseContext(), "颜色", 70, false, 3);
        shellMenu.addItem(getBaseContext(), "截图", 70, false, 4);
        shellMenu.setOnItemClick(i1 -> onEditMenuSelected(i1));
    }

    /**
     * 单个锚点或草稿元素的菜单
     * - 复制 PASTE_COPY
     * - 剪切 PASTE_CUT
     * - 删除
     * - 修改 锚点名称
     *
     * @param e
     */
    private void propSingleSelectedMenu(CGPoint e) {
        shellMenu.addItem(getBaseContext(), "复制", 70, false, 0);
        shellMenu.addItem(getBaseContext(), "剪切", 70, false, 1);
        shellMenu.addItem(getBaseContext(), "删除", 70, false, 2);
        shellMenu.addItem(getBaseContext(), "修改", 70, false, 3);
        shellMenu.setOnItemClick(i1 -> onSingleSelectedMenuSelected(i1));
    }

    /**
     * - 复制 PASTE_COPY
     * - 剪切 PASTE_CUT
     * - 离场
     * - 修改/编辑
     *
     * @param e
     */
    private void propSingleBasicModelSelectedMenu(CGPoint e) {
        shellMenu.addItem(getBaseContext(), "复制", 70, false, 0);
        shellMenu.addItem(getBaseContext(), "剪切", 70, false, 1);
        shellMenu.addItem(getBaseContext(), "离场", 70, false, 2);
        shellMenu.addItem(getBaseContext(), "修改", 70, false, 3);
        shellMenu.setOnItemClick(i1 -> onBasicMenuSelected(i1));
    }

    /**
     * 单个子草稿的菜单
     * - 剪切 PASTE_CUT
     * - 离场
     * - 修改（名称）
     * - 克隆
     *
     * @param e
     */
    private void propSingleShellElementMenu(CGPoint e) {
        shellMenu.addItem(getBaseContext(), "剪切", 70, false, 0);
        shellMenu.addItem(getBaseContext(), "离场", 70, false, 1);
        shellMenu.addItem(getBaseContext(), "修改", 70, false, 2);
        shellMenu.addItem(getBaseContext(), "⊕ 克隆", 90, false, 3);
        shellMenu.setOnItemClick(i1 -> onShellElementMenuSelected(i1));
    }

    /**
     * Each branch acts on the current selection; the menu is dismissed 50 ms later so the click
     * completes first.
     */
    private void onShellElementMenuSelected(int idx) {
        if (idx == 0) {
            canvas.copySelection(PasteMode.PASTE_CUT);
        } else if (idx == 1) {
            canvas.deleteSelection();
        } else if (idx == 2) {
            renameSelectedShell();
        } else if (idx == 3) {
            canvas.duplicateSelection();
        }

        canvas.postDelayed(this::dismissShellElementMenu, 50);
    }

    private void onSingleSelectedMenuSelected(int idx) {
        if (idx == 0) {
            canvas.copySelection(PasteMode.PASTE_COPY);
        } else if (idx == 1) {
            canvas.copySelection(PasteMode.PASTE_CUT);
        } else if (idx == 2) {
            canvas.deleteSelection();
        } else if (idx == 3) {
            renameSelectedAnchor();
        }

        canvas.postDelayed(this::dismissSingleSelectedMenu, 50);
    }

    /**
     * Editing only happens when exactly one element is selected and it is a model element.
     */
    private void onBasicMenuSelected(int idx) {
        if (idx == 0) {
            canvas.copySelection(PasteMode.PASTE_COPY);
        } else if (idx == 1) {
            canvas.copySelection(PasteMode.PASTE_CUT);
        } else if (idx == 2) {
            canvas.deleteSelection();
        } else if (idx == 3 && canvas.getNowSelect_OneEle() != null
                && canvas.getNowSelect_OneEle() instanceof DraftModelElement) {
            editModelElement((DraftModelElement) canvas.getNowSelect_OneEle());
        }

        canvas.postDelayed(this::dismissBasicModelMenu, 50);
    }

    private void dismissShellElementMenu() {
        shellMenu.dismiss();
    }

    private void dismissSingleSelectedMenu() {
        shellMenu.dismiss();
    }

    private void dismissBasicModelMenu() {
        shellMenu.dismiss();
    }

    /**
     * Only acts when the single selection is an anchor. Renaming marks the current shell uuid
     * dirty so the next saveAllShells writes the change.
     */
    public void renameSelectedAnchor() {
        DraftElement draftEle = canvas.getNowSelect_OneEle();
        if (!(draftEle instanceof DraftAnchor)) return;

        DraftAnchor draftAnchor = (DraftAnchor) draftEle;
        inputFragment = new PopInputFragment();
        Bundle data = new Bundle();
        data.putString("intro", "修改锚点名称");
        data.putString("title", draftAnchor.getTitle());
        data.putString("titleHintStr", "锚点名称");
        data.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(data);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCallback(new PopInputFragment.InputCallback() {
            @Override
            public void onInput(String title, String blief) {
                if (!TextUtils.isEmpty(title)) {
                    draftAnchor.setTitle(title);
                    canvas.dirtyShellIds.add(canvas.currentShell.getUuid());
                    inputFragment.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请输入新名称", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Only acts when the single selection is a shell; onShellRenamed applies the result.
     */
    public void renameSelectedShell() {
        DraftElement draftEle = canvas.getNowSelect_OneEle();
        if (!(draftEle instanceof DraftShell)) return;

        DraftShell draftShell = (DraftShell) draftEle;
        inputFragment = new PopInputFragment();
        Bundle data = new Bundle();
        data.putString("intro", "修改名称");
        data.putString("title", draftShell.getTitle());
        data.putString("titleHintStr", "请输入新名称");
        data.putBoolean("setInputBriefGone", true);
        inputFragment.setArguments(data);
        inputFragment.show(getSupportFragmentManager(), null);
        inputFragment.setCallback((title, brief) -> onShellRenamed(draftShell, title, brief));
    }

    /**
     * Marks the renamed shell itself dirty, flags it for refresh and rebuilds the selection bitmap
     * so the new title is visible without reselecting.
     */
    private void onShellRenamed(DraftShell draftShell, String title, String brief) {
        if (!TextUtils.isEmpty(title)) {
            draftShell.setTitle(title);
            canvas.dirtyShellIds.add(draftShell.getUuid());
            draftShell.needRefresh = true;
            canvas.updateSelectionBitmap();
            canvas.refreshView();
            inputFragment.dismiss();
        } else {
            Toasty.error(getBaseContext(), "请输入新名称", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("drawpad", "=============");
    }

    /**
     * The touch listener is installed on every resume, and the orientation is left to the system.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        canvas.setOnTouchListener(touchListener);
    }

    /**
     * Both timers are cancelled and released so neither fires into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (predictTimer != null) {
            predictTimer.cancel();
            predictTimer = null;
        }
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
    }

    /**
     * Closes the activity with the same drop-to-top transition used after the exit save.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.drop_to_top);
    }

    /**
     * Saves after a 1 s delay on the UI thread, then tells the canvas its new width and height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_save_data_start, ""));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canvas.saveAllShells();
                NotifyBus.get().post(new BusEvent(R.string.notify_draft_save_data_done, ""));
                canvas.onSurfaceSized(canvas.getWidth(), canvas.getHeight());
            }
        }, 1000);
        Log.d("drawpad", "屏幕旋转 Activity_draft");
    }

    //#region test

    /**
     * 生成测试元素
     *
     * @param v 点击事件
     */
    private void onAddTestClick(View v) {
        loadingBarShow();
        v.post(new Runnable() {
            @Override
            public void run() {
                canvas.testAddElements(generateTestElements(2));
                loadingBarCancel();
            }
        });
    }

    /**
     * Builds testCount elements, each a random walk of testPointCount points. The first point is
     * anywhere in the view (type 1) or inside a centered circle of radius height / 3 (type 2).
     * Each step moves by nextInt(dp10) - dp10/2: with dp10 = 30 that is -15 to 14 px. Points are
     * then filtered to the viewport.
     */
    final List<DraftGeneratedElement> generateTestElements(int type) {
        List<DraftGeneratedElement> tag = new ArrayList<>();
        int dp10 = TOOLS.dip2px(getBaseContext(), 10);
        for (int i = 0; i < testCount; i++) {
            // Math.random() is in [0, 1), so this yields a size in (0.1, 10], scaled by the canvas
            // scale below.
            float dpSize = (float) (Math.random() * (0.1 - 10) + 10);

            float scale = canvas.getCanvasScale();
            float test_size = dpSize * scale;

            List<CGPoint> eleTestPoints = new ArrayList<>();
            for (int i1 = 0; i1 < testPointCount; i1++) {
                if (i1 == 0) {
                    // type 1 随机点
                    if (type == 1) {
                        float x_point = new Random().nextInt(canvas.getWidth());
                        float y_point = new Random().nextInt(canvas.getHeight());
                        eleTestPoints.add(new CGPoint(x_point, y_point));
                    }
                    // type 2 圆内随机点
                    else if (type == 2) {
                        float radius = canvas.getHeight() / 3f;
                        float x = canvas.getWidth() / 2f;
                        float y = canvas.getHeight() / 2f;
                        double[] next = randomPointInCircle(radius, x, y);
                        float x_res = (float) next[0];
                        float y_res = (float) next[1];
                        eleTestPoints.add(new CGPoint(x_res, y_res));
                    }
                } else {
                    float x = new Random().nextInt(dp10) + (-dp10 / 2) + eleTestPoints.get(i1 - 1).x;
                    float y = new Random().nextInt(dp10) + (-dp10 / 2) + eleTestPoints.get(i1 - 1).y;
                    eleTestPoints.add(new CGPoint(x, y));
                }
            }

            DraftGeneratedElement shape = new DraftGeneratedElement(
                    canvas.currentShell,
                    DraftConfig.penSize,
                    DraftConfig.colorChoices()[new Random().nextInt(DraftConfig.colorChoices().length)],
                    test_size,
                    canvas.filterPointsInViewport(eleTestPoints));

            shape.index = tag.size();
            tag.add(shape);
            NotifyBus.get().post(new BusEvent(R.string.notify_loading_bar_msg, "生成 " + i + " / " + testCount));
        }
        return tag;
    }

    /**
     * Returns a point at a random angle whose distance from the center follows sqrt. Example: a
     * random value of 0.25 puts the point at half the radius.
     */
    public double[] randomPointInCircle(float radius, float centerX, float centerY) {
        double angle = Math.random() * 2 * Math.PI;
        // Use Math.sqrt to ensure uniform distribution within the circle
        double distance = Math.sqrt(Math.random()) * radius;
        double x = centerX + distance * Math.cos(angle);
        double y = centerY + distance * Math.sin(angle);
        return new double[]{x, y};
    }

    //#endregion

    //#region menu

    private void showMoreMenu(View view) {
        if (moreMenu == null) {
            moreMenu = new PopMoreMenu(this);
        }

        // 在按钮下方展示，对齐屏幕右侧
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int y = location[1] + view.getHeight();
        int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int menuWidth = DraftFindMenu.getMenuWidth(getBaseContext());
        int x = screenWidth - menuWidth - TOOLS.dip2px(getBaseContext(), 20);
        moreMenu.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

        moreMenu.setOnColorPicked(this::onColorPicked);
        moreMenu.setOnFindPicked(this::onFindMenuPicked);
        moreMenu.setOnPenSizePicked(this::onPenSizePicked);
    }

    private void onPenSizePicked(int idx) {
        setPenSize(idx);
    }

    /**
     * Persists the new size; the overlays pick it up unless the selector is active, since the
     * selector uses its own width.
     */
    private void setPenSize(int size) {
        DraftConfig.penSize = size;
        DraftConfig.save(getBaseContext());
        // 选择笔时不改变当前笔样式
        if (currentTool != DraftTool.SELECTOR)
            applyPenStyle(DraftConfig.penSize, Color.parseColor(DraftConfig.penColor));
    }

    /**
     * Only the find item acts; the more menu closes 300 ms later in either case.
     */
    private void onFindMenuPicked(PopMoreMenu.MoreMenuItem e) {
        if (e.equals(PopMoreMenu.MoreMenuItem.BTN_FIND))
            showFindMenu();

        dropMenuBtn.postDelayed(this::dismissMoreMenu, 300);
    }

    private void dismissMoreMenu() {
        moreMenu.dismiss();
    }

    /**
     * If the edit menu's color item set recolorSelection, the color goes to the selection once and
     * the flag is cleared; otherwise it becomes the pen color and the pen is activated.
     */
    private void onColorPicked(String color) {
        if (recolorSelection) {
            recolorSelection = false;
            canvas.changeSelectionColor(color);
        } else {
            DraftConfig.penColor = color;
            setPenTool();
        }
        dropMenuBtn.postDelayed(() -> moreMenu.dismiss(), 300);
    }

    /**
     * Created once; later shows pass the current rootShell and refresh, since the root can move up
     * after a parent is created. Picking a result opens its shell and focuses it.
     */
    private void showFindMenu() {
        if (findMenu == null)
            findMenu = new DraftFindMenu(this, rootShell);
        else {
            findMenu.setShell(rootShell);
            findMenu.refresh();
        }

        // 在按钮下方展示，对齐屏幕右侧
        int[] location = new int[2];
        dropMenuBtn.getLocationInWindow(location);
        int y = location[1] + dropMenuBtn.getHeight();
        int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int menuWidth = DraftFindMenu.getMenuWidth(getBaseContext());
        int x = screenWidth - menuWidth - TOOLS.dip2px(getBaseContext(), 20);
        findMenu.showAtLocation(dropMenuBtn, Gravity.NO_GRAVITY, x, y);

        findMenu.setOnPick(this::openElementShell);
    }

    /**
     * Flips gridVisible (a toast appears only when the grid becomes visible), saves, asks the
     * canvas to redraw through the bus, and rebuilds the menu so its label matches.
     */
    private void toggleGrid() {
        if (DraftConfig.gridVisible = !DraftConfig.gridVisible) {
            BookDatabase.getInstance().showToast("显示网格", BookDatabase.TOAST_INFO);
        }
        DraftConfig.save(getBaseContext());
        NotifyBus.get().post(new BusEvent(R.string.notify_draft_refresh_page, ""));
        initMoreMenu();
    }

    /**
     * Opens the role dialog; its callback passes title, intro, chosen image and delete flag to
     * createRoleWithImage.
     */
    private void createRoleAt(String book_uuid, CGPoint point) {
        roleFragment = new PopInputFragment_For_Role();
        Bundle data = new Bundle();
        data.putString("titleHintStr", "新建设定，请输入标题…");
        roleFragment.setArguments(data);
        roleFragment.show(getSupportFragmentManager(), null);
        roleFragment.setRoleCallback((title, intro, roleImageBitmap, isDelete) -> {
            createRoleWithImage(book_uuid, point, title, intro, roleImageBitmap, isDelete);
        });
    }

    //#endregion
    private void editRole(DraftModelElement me) {
        roles role = (roles) me.getModel();
        roleFragment = new PopInputFragment_For_Role();
        Bundle data = new Bundle();
        data.putString("uuid", role.getUuid());
        data.putString("title", role.getTitle());
        data.putString("brief", role.getBrief());
        data.putString("head_img", role.getHead_img());
        data.putString("titleHintStr", "修改设定，请输入标题…");
        roleFragment.setArguments(data);
        roleFragment.show(getSupportFragmentManager(), null);
        updateModelRefs(rootShell, role);
        roleFragment.setRoleCallback((title, brief, roleImageBitmap, isDelete) -> {
            applyRoleEdit(role, me, title, brief, roleImageBitmap, isDelete);
        });
        roleFragment.setCloseListener(new PopInputFragment_For_Role.CloseListener() {
            @Override
            public void onClose() {
                canvas.refreshView();
            }
        });
    }

    /**
     * An empty title keeps the dialog open. Deleting clears head_img and removes the local file
     * before the update. A new image is saved locally and uploaded right away, then the element is
     * marked dirty and the canvas redrawn.
     */
    private void applyRoleEdit(roles role, DraftModelElement me, String title, String brief, Bitmap roleImageBitmap, boolean isDelete) {
        if (!TextUtils.isEmpty(title)) {
            role.setTitle(title);
            role.setBrief(brief);
            if (isDelete) {
                role.setHead_img("");
                Activity_outline.deleteRoleImage(role.getUuid());
            }
            BookDatabase.getInstance().update(role, false);
            updateModelRefs(rootShell, role);
            if (roleImageBitmap != null) {
                Activity_outline.saveRoleImage(roleImageBitmap, role.getUuid());
                uploadRoleImage(role.getUuid());
            }
            me.markDirty();
            canvas.refreshView();
            roleFragment.dismiss();
        } else {
            Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Results with request code 0 and RESULT_OK are passed to the role dialog, but only while it
     * is visible.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 0) {
            if (roleFragment != null && roleFragment.isVisible()) {
                roleFragment.handleActivityResult(data);
            }
        }
    }

    /**
     * 编辑物块
     *
     * @param me
     */
    private void editModelElement(DraftModelElement me) {
        basicModel model = me.getModel();
        PopInputFragment pop = new PopInputFragment();
        Bundle data = new Bundle();

        if (model instanceof roles) {
            editRole(me);
            return;
        } else if (model instanceof articles) {
            data.putString("intro", "- 编辑文章");
        } else if (model instanceof book_volumes) {
            data.putString("intro", "- 编辑卷");
        } else if (model instanceof inspirations) {
            editInspirationModel(me);
            return;
        } else if (model instanceof book_maps) {
            Intent intent = new Intent(Activity_draft.this, Activity_map.class);
            intent.putExtra("map_uuid", model.getUuid());
            intent.putExtra("book_uuid", ((book_maps) model).getBook_uuid());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
            updateModelRefs(rootShell, model);
            return;
        } else {
            BookDatabase.getInstance().showToast("编辑数据有误", BookDatabase.TOAST_ERROR);
            return;
        }

        data.putString("title", model.getTitle());
        data.putString("brief", model.getBrief());
        pop.setArguments(data);
        pop.show(getSupportFragmentManager(), null);
        pop.setCallback(new PopInputFragment.InputCallback() {
            @Override
            public void onInput(String title, String brief) {
                if (model instanceof inspirations) {
                    if (TextUtils.isEmpty(brief)) {
                        BookDatabase.getInstance().showToast("请填写内容", BookDatabase.TOAST_ERROR);
                        return;
                    }
                }
                if (TextUtils.isEmpty(title) && !(model instanceof inspirations)) {
                    BookDatabase.getInstance().showToast("请填写标题", BookDatabase.TOAST_ERROR);
                    return;
                }
                // Only writes and refreshes references when title or brief actually changed.
                if (!title.equals(model.getTitle()) ||
                        !brief.equals(model.getBrief())) {
                    model.setTitle(title);
                    model.setBrief(brief);
                    BookDatabase.getInstance().update(model, false);
                    updateModelRefs(rootShell, model);
                    canvas.refreshView();
                }
                pop.dismiss();
            }
        });
    }

    /**
     * Edits only an inspiration's brief and category; an empty brief keeps the dialog open, and
     * nothing is written unless one of them changed.
     */
    private void editInspirationModel(DraftModelElement me) {
        inspirations i = (inspirations) me.getModel();
        PopInputFragment_WithClassifyView pop = new PopInputFragment_WithClassifyView();
        Bundle data = new Bundle();
        data.putInt("menuType", 1);
        data.putString("bookUUID", i.getBook_uuid());
        data.putString("brief", i.getBrief());
        data.putString("defaultSelectTag", i.getParent_uuid());
        pop.setArguments(data);
        pop.show(getSupportFragmentManager(), null);
        pop.setCallback(new PopInputFragment_WithClassifyView.ClassifyCallback() {
            @Override
            public void onInput(@NonNull String title, @NonNull String blief, @NonNull String p_uuid) {
                if (TextUtils.isEmpty(blief)) {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
                    return;
                }

                if (!blief.equals(i.getBrief()) ||
                        !p_uuid.equals(i.getParent_uuid())) {
                    i.setBrief(blief);
                    i.setParent_uuid(p_uuid);
                    me.markDirty();
                    BookDatabase.getInstance().update(i, false);
                    updateModelRefs(rootShell, i);
                    canvas.refreshView();
                }
                pop.dismiss();
            }
        });
    }

    /**
     * 更新所有的 物块 引用，一般是编辑之后，更新之后需要调用一次
     *
     * @param model
     */
    public void updateModelRefs(DraftShell draftShell, basicModel model) {
        for (DraftModelElement draftModelElement : collectModelsByUuid(draftShell, model.getUuid(), true, new HashSet<>())) {
            if (draftModelElement != null) {
                bitmapCache.remove(draftModelElement.getModel().getUuid());
                draftModelElement.setModel(model);
                draftModelElement.dirty = true;
            }
        }
        if (canvas.hasSelection()) {
            canvas.updateSelectionBitmap();
        }
    }

    /**
     * An empty title keeps the dialog open. With an image, the role uuid is remembered and the
     * image saved locally; the upload waits for the next notify_syncEnd. The role is placed as a
     * black shape either way.
     */
    private void createRoleWithImage(String book_uuid, CGPoint point, String title, String intro, Bitmap roleImageBitmap, boolean isDelete) {
        if (!TextUtils.isEmpty(title)) {
            roles r = roles.initWithBook_uuid(book_uuid, null);
            r.setTitle(title);
            r.setBrief(intro);
            // 保存图像，同步结束后上传
            if (roleImageBitmap != null) {
                uploadedRoleUuid = r.getUuid();
                Activity_outline.saveRoleImage(roleImageBitmap, r.getUuid());
                BookDatabase.getInstance().insert(r, true);
            } else {
                BookDatabase.getInstance().insert(r, false);
            }
            canvas.addShape(point, r, "#000000");
            roleFragment.dismiss();
        } else {
            Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Restores the saved tool; an ordinal that matches no tool falls back to the pen.
     */
    private void applyDefaultTool() {
        if (DraftConfig.currentToolOrdinal == DraftTool.PEN.ordinal()) {
            setPenTool();
        } else if (DraftConfig.currentToolOrdinal == DraftTool.ERASER.ordinal()) {
            setEraserTool();
        } else if (DraftConfig.currentToolOrdinal == DraftTool.SELECTOR.ordinal()) {
            setSelectorTool();
        } else {
            setPenTool();
        }
    }

    /**
     * Copy shows its toast only when the flag is set and copying succeeded. The color item sets
     * recolorSelection and clicks the drop menu button, so the next picked color recolors the
     * selection.
     */
    private void onEditMenuSelected(int idx) {
        if (idx == 0) {
            boolean bl = canvas.copySelection(PasteMode.PASTE_COPY);
            if (BookDatabase.getInstance().getFlag("Activity_draft_popEditEleMenu_copy") && bl)
                Toasty.success(getBaseContext(), "长按粘贴", Toast.LENGTH_SHORT).show();
        } else if (idx == 1) {
            canvas.copySelection(PasteMode.PASTE_CUT);
            if (BookDatabase.getInstance().getFlag("Activity_draft_popEditEleMenu_cut"))
                Toasty.success(getBaseContext(), "长按粘贴", Toast.LENGTH_SHORT).show();
        } else if (idx == 2) {
            canvas.deleteSelection();
        } else if (idx == 3) {
            recolorSelection = true;
            dropMenuBtn.performClick();
        } else if (idx == 4) {
            canvas.saveScreenshot();
        }

        canvas.postDelayed(this::dismissElementMenu, 50);
    }

    private void dismissElementMenu() {
        shellMenu.dismiss();
    }

    /**
     * Back at the root shell asks to exit. Elsewhere the first back zooms fully out and sets
     * atRoot; the next back returns a child canvas to its parent or asks to exit. It returns false
     * without consuming when the canvas or shell is missing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (canvas != null && canvas.currentShell != null) {
                // 在根 shell 页面时，返回即退出画板
                if (canvas.currentShell.equals(rootShell)) {
                    confirmExit();
                    return true;
                }
                else if (!atRoot) {
                    canvas.zoomOutToMin();
                    atRoot = true;
                    return true;
                }
                else {
                    if (canvas.currentShell.isChildCanvas()) {
                        if (createMenu != null && createMenu.isShowing())
                            createMenu.dismiss();
                        canvas.backToParent(canvas.currentShell);
                        atRoot = false;
                        return true;
                    } else {
                        confirmExit();
                        return true;
                    }
                }
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The commit button runs saveAndExit, so leaving always goes through the full save; cancel
     * only closes the dialog.
     */
    private void confirmExit() {
        exitConfirm = new ConfirmPopup(Activity_draft.this, v -> {
            int i = v.getId();
            switch (i) {
                case R.id.pop_commit_cancel:
                    exitConfirm.dismiss();
                    break;
                case R.id.pop_commit_commit:
                    saveAndExit();
                    exitConfirm.dismiss();
                    break;
            }
        });
        exitConfirm.setTitle("退出？");
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        exitConfirm.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Any settings change redraws the canvas so it applies at once.
     */
    private void openDraftSettings() {
        PopDraftSetting draftSetting = new PopDraftSetting();
        draftSetting.show(getSupportFragmentManager(), null);
        draftSetting.setCallback(new PopDraftSetting.SettingCallback() {
            @Override
            public void onChanged() {
                canvas.refreshView();
            }
        });
    }
}
