/*
 * Runs the hand-drawn draft editor, in which touches on the main DraftSurfaceView go through a
 * per-gesture state machine. That state machine turns them into pen or eraser strokes, canvas pans
 * and pinches, moves and scales of the selection, and long-press or tap menus, while two
 * transparent GL overlay views show the live stroke and a predicted tail. Popup menus built here
 * call canvas operations such as copy, cut, delete and paste, or open dialogs that insert or
 * update models through DataSyncManager and then repoint every canvas element that references the
 * changed model. Loading, saving, sync and upload progress travel as RxBus MessageEvents into
 * getMsgDone, which starts the draft load once the surface reports it is prepared and drives the
 * loading bar. Tool, pen size and colours live in the static DraftToolSettings and are saved on
 * each change, and an auto-save countdown restarts itself after every save.
 */
package com.cyvivan.apk.activity.write.draft.draw;
import com.kw.rxbus.RxBus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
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


import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopCreateMenu;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_For_Role;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.view.RadiuImageView;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftElement;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftShape;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftStroke;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.ModelDraftElement;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import com.cyvivan.apk.activity.write.draft.draw.helper.PathSimplifier;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.DraftFindPopup;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.DraftPopMenu;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.DraftToolPopup;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.MarkInfoPopup;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.PopDraftSetting;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftGLFrontView;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.activity.write.draft.draw.view.gl_cache_image_view.GLCacheImageSurfaceView;
import com.cyvivan.apk.activity.write.draft.rich_txt.Activity_draft_Rt;
import com.cyvivan.apk.activity.write.map.Activity_map;
import com.cyvivan.apk.activity.write.map.mapFun.PopSelectBasicModel;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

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

import app.motion.MotionPredictor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import res.DrawableUtil;

/**
 * 手稿主编辑界面 — 支持钢笔/橡皮擦/选择器工具、元素拖拽缩放、网格显示、撤销/重做、自动保存
 */
public class Activity_draft extends Activity_base {
    /** 在别处打开的富文本稿 uuid，返回本页后刷新画布中引用它的元素 */
    private String pendingRtUuid;
    // ================= 视图绑定 =================
    @BindView(R.id.draft_canvas)                DraftSurfaceView canvas;         // 主画布
    /**
     * Both overlay views are made translucent and stacked above the canvas in
     * setupTransparentSurface. Pen segments are drawn into canvasFont and predicted segments into
     * canvasPredict. penTimer wipes both 100 ms after the last pen stroke is committed.
     */
    @BindView(R.id.draft_canvas_perd)           DraftGLFrontView canvasPredict;  // 预测线层
    @BindView(R.id.draft_canvas_font)           DraftGLFrontView canvasFont;     // 笔迹预览层
    @BindView(R.id.draft_btn_undo)              Button undoBtn;                 // 撤销按钮
    @BindView(R.id.draft_btn_redo)              Button redoBtn;                 // 重做按钮
    @BindView(R.id.draft_btn_tool_pen)          Button toolPenBtn;              // 钢笔工具
    @BindView(R.id.draft_btn_tool_eraser)       Button toolEraserBtn;           // 橡皮擦工具
    @BindView(R.id.draft_btn_tool_selector)     Button toolSelectorBtn;         // 选择器工具
    @BindView(R.id.map_zoomAddBtn)              Button zoomAddBtn;             // 放大按钮
    @BindView(R.id.map_zoomSubBtn)              Button zoomSubBtn;             // 缩小按钮
    @BindView(R.id.draft_sync_flag)             TextView syncFlag;             // 同步状态
    @BindView(R.id.draft_preview_rect)          View previewRect;               // 预览框
    @BindView(R.id.draft_preview_lock)          ImageView locker;               // 预览锁定图标
    @BindView(R.id.draft_preview_content)       RelativeLayout previewContent;  // 预览容器
    @BindView(R.id.draft_btn_drop_menu)         AppCompatImageButton dropMenuBtn; // 菜单按钮
    /**
     * Handed to the canvas through setCacheBitmapImageView in setUpViewAndData, before any draft
     * is loaded.
     */
    @BindView(R.id.draft_gl_cache_imageView)    GLCacheImageSurfaceView cacheBitmapCent; // 缓存图层
    @BindView(R.id.draft_btn_tool3_ll)          LinearLayout toolBGLL;          // 工具栏背景
    /**
     * Shows one numbered row per nesting level of the current shell, as filled by
     * updatePreviewLevels. The deepest row uses the selected background.
     */
    @BindView(R.id.draft_preview_level_lv)      ListView previewLevel;          // 层级预览
    @BindView(R.id.draft_preview_image_view)    RadiuImageView previewImg;      // 预览图
    @BindView(R.id.draft_info_tv)               TextView infoTV;                // 信息提示
    @BindView(R.id.draft_preview_zoom_info)     TextView drafInfoTextView;      // 画布信息

    // ================= 保存 =================
    private boolean saveDone = false;

    // ================= 预览 =================
    private LevelPreviewAdapter levelAdapter;

    // ================= 对话框 (持有引用以便 dismiss) =================
    private PopInputFragment inputDialog;
    /**
     * Kept as a field so that onActivityResult can pass a picked image into the open dialog and so
     * that onRoleEdited and onRoleDialogDone can dismiss it.
     */
    PopInputFragment_For_Role roleDialog;

    // ================= 辅助对象 =================
    public ConfirmPopup confirmPopup;
    /**
     * Only one anchor title popup exists at a time, because showAnchorMenu dismisses the previous
     * one before it builds another.
     */
    private MarkInfoPopup titlePopup;
    private PopCreateMenu createMenuPopup;     // 创建菜单弹窗
    /** 同步结束后需要上传头像的设定 uuid */
    private String pendingRoleUuid;

    // ================= 运动预测 =================
    private MotionPredictor motionPredictor;

    // ================= 状态枚举 =================
    public enum EleMenuType {
        /**
         * The value comes from canvas.getSingleClickEleMenuType, and showSelectionMenu picks the
         * item set and click handler from it. For SEL_NONE no items or listener are added, but the
         * popup is still shown.
         */
        SEL_NONE,
        SEL_NORMAL,
        SEL_ONLY_ONE_DRAFT_SHELL,  // 单选，手稿 shell
        SEL_ONE_MARK_OR_DRAFT_MODEL, // 单选，锚点
        SEL_ONLY_ONE_BASIC_MODEL, // 单选 书籍模型  等
    }
    /**
     * The ordinal is stored in DraftToolSettings.lastUseTool and mapped back in applyToolMode, so
     * reordering these constants changes which tool a saved setting restores.
     */
    public enum ToolMode { PEN, ERASER, SELECTOR }
    /**
     * Passed to canvas.copyToClipboard by the menu handlers. PASTE_COPY comes from the copy items
     * and PASTE_CUT from the cut items.
     */
    public enum PasteType {
        PASTE_NONE,
        PASTE_COPY,     // 复制到粘贴板
        PASTE_CUT       // 移动到粘贴板
    }
    /**
     * On ACTION_DOWN the canvas sets the starting state through detectTouchAction. ACTION_MOVE
     * promotes click states into drag, zoom or long-click states, and ACTION_UP or ACTION_CANCEL
     * commits the work for whatever state the gesture ended in.
     */
    public enum TouchState {
        NONE,
        /**
         * Set when any one pointer of a multi-touch gesture lifts. From then on moves do nothing,
         * and the final ACTION_UP reads maxPointers to treat the gesture as a two-finger or
         * three-finger tap.
         */
        FINGER_RELEASE,   // 多点触碰手指离开
        FINGER_CLICK,      // 单击
        FINGER_DRAG,      // 拖动
        FINGER_LONG_CLICK, // 长按
        FINGER_DOUBLE_CLICK, // 双击
        FINGER_ZOOM,      // 两个手指缩放
        FINGER_ZOOM_ELE,
        /**
         * The FINGER_CLICK_DRAG_ELE and FINGER_CLICK_ZOOM_ELE states turn into these two once one
         * move step exceeds 2 px. Without that, ACTION_UP treats them as taps.
         */
        FINGER_DRAG_ELE,
        FINGER_CLICK_ZOOM_ELE,
        FINGER_CLICK_DRAG_ELE,
        FINGER_2P_CLICK,
        FINGER_3P_CLICK,
        FINGER_2P_DOUBLE_CLICK,

        /**
         * The PEN_ states return early in ACTION_MOVE, so they never reach the finger-state
         * promotion. PEN_DRAG_ELE and PEN_ZOOM_ELE act only after dragSlopTime has passed since
         * the press.
         */
        PEN_DRAW,
        PEN_CLICK,
        PEN_DRAG_ELE,
        PEN_ZOOM_ELE,
    }

    // ================= 触摸状态 =================
    private Pair<Long, CGPoint> lastTap = new Pair<>(0L, new CGPoint(0f, 0f));
    /**
     * Set once, on the first mouse press. Nothing here hides the zoom buttons again.
     */
    private boolean zoomButtonsShown = false;
    private DraftFindPopup draftNavPopup; // 手稿导航
    /**
     * Created on first use in showDropMenu and reused after that. Its three listeners are set
     * again each time it is shown.
     */
    DraftToolPopup drafMenuPopup;
    /**
     * Rebuilt on every long press over empty canvas. showEleMenu checks isShowing on it so that a
     * second long press does not stack popups.
     */
    DraftPopMenu addPastePopup;      // 添加/粘贴菜单
    DraftPopMenu shellMenuPopup;

    /** 根稿 */
    private DraftItem currentShell;
    private String rootUuid;         // uuid

    /**
     * Normalised to an empty string when the intent has no targetUUID. An empty value changes the
     * flag passed to the DraftItem constructor, and a non-empty one makes loadDraft zoom to that
     * shell.
     */
    private String targetUuid;
    /**
     * Set by the colour item of the selection menu. The next colour pick then recolours the
     * selection instead of changing the pen colour, and the flag is cleared by that pick.
     */
    boolean pickingForPreview = false;  // 取色器是否用于修改选中元素颜色
    /**
     * Set to true after the first back press zooms out, or when the canvas asks to create a
     * parent. Any finger move resets it, so the next back press zooms out again first.
     */
    Boolean atRootFlag = false; // 返回键已按过一次

    // ================= 绘制状态 =================
    private ToolMode toolMode = ToolMode.PEN;
    /**
     * Read in the FINGER_ZOOM branch of the touch listener and toggled by tapping the preview box.
     * It starts as true, so pinch zoom works until the user toggles it.
     */
    private boolean locked = true; // 为 true 时允许双指缩放
    /**
     * Guards loadDraft against running twice at once. getMsgDone also reads it before starting
     * another load thread. It is set and cleared on the worker thread that runs loadDraft.
     */
    boolean loading = false;

    // ================= 画布矩阵 =================
    private Matrix canvasMatrix = new Matrix();

    // ================= 预览缓存 =================
    public static Map<String, Bitmap> previewBitmapCache = new HashMap<>();
    /**
     * Holds the create-element menu so that showSecondaryMenu can refuse to open a second copy and
     * onPause can dismiss it.
     */
    private DraftPopMenu canvasMenuPopup;        // 新建元素菜单
    // ================= 菜单状态 =================
    private DraftPopMenu eleMenuPopup;
    // ================= 测试数据 =================
    int testElementCount = 1000;
    int testPointCount = 100;
    // ================= 笔绘制定时器 =================
    boolean penTimerRunning = false;
    /**
     * Created in a field initializer, so its handler belongs to the thread that builds the
     * activity. Each finished pen stroke restarts the 100 ms countdown, so the overlays keep
     * showing the live stroke until 100 ms after the last commit and are then wiped.
     */
    CountDownTimer penTimer = new CountDownTimer(100L, 10L) {
        @Override
        public void onTick(long millis) {}
        @Override
        public void onFinish() {
            penTimerRunning = false;
            canvasFont.clear();
            canvasPredict.clear();
        }
    };
    // ================= 自动保存定时器 =================
    CountDownTimer autoSaveTimer;

    /**
     * Builds a fresh timer on every call instead of reusing one. onFinish runs the save on a new
     * thread and then restarts whatever timer the autoSaveTimer field holds, so the cycle repeats
     * until onDestroy cancels the timer and sets the field to null.
     */
    private CountDownTimer newAutoSaveTimer() {
        return new CountDownTimer(DraftToolSettings.autoSaveInterval * 60L * 1000L, 1000L) {
        @Override
        public void onTick(long millis) {

        }

        // The countdown length is autoSaveMinutes × 60 000 ms, read each time the timer is built,
        // so 5 minutes gives a 300 000 ms cycle; the 1 s tick does nothing.
        @Override
        public void onFinish() {
            // When the canvas is gone, the method returns before calling autoSaveTimer.start(), so
            // the auto-save cycle stops here.
            if (canvas == null) {
                return;
            }
            // The save runs off the main thread so that a large draft does not block the UI. The
            // restart on the next step does not wait for the save to finish.
            Thread t = new Thread(() -> onAutoSave());
            t.start();
            autoSaveTimer.start();
        }
        private void onAutoSave() {
            // Posts notify_draft_auto_save_data_done only after saveMainDraft returns. getMsgDone
            // handles that event by fading in the auto-save time label.
            canvas.saveMainDraft();
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_auto_save_data_done, ""));
        }
        };
    }


    /**
     * Attached to the canvas in every onResume. Its fields hold the state of one gesture and are
     * reset on each ACTION_DOWN, except zoomPoints, which is overwritten when a pinch starts.
     */
    private final View.OnTouchListener canvasTouchListener = new View.OnTouchListener() {
        // Pen drags, pen scales and finger pinches take effect only after the finger has been down
        // for 100 ms. A pen press released before then counts as a tap: a drag tap opens the
        // selection menu and a scale tap straightens the selection.
        private static final int dragSlopTime = 100;   // 拖动/缩放生效前的最短按压时间

        private TouchState state = TouchState.NONE;
        // Created with the looper of the thread that builds the listener, which is the thread that
        // constructs the activity. It only schedules and cancels longPressRunnable.
        final Handler handler = new Handler();
        final Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                onLongPress();
            }
        };
        // Holds the largest pointer count seen in the current gesture. ACTION_UP reads it to tell
        // a two-finger tap from a three-finger tap.
        private int maxPointers = 0;
        // Holds the two finger positions from the previous pinch event. It is replaced after every
        // onPinch call, so each call receives only the change since the last event.
        private CGPoint[] zoomPoints = new CGPoint[]{new CGPoint(0f, 0f), new CGPoint(0f, 0f)};
        // Collects every down and move point of the gesture. onPathFinished simplifies this list
        // and commits it when a pen stroke ends.
        private List<CGPoint> touchPath;
        // Updated in place on every event, and read by the long-press runnable. That is why
        // callers that keep the point for later make a copy of it.
        private CGPoint lastPoint = new CGPoint(0f, 0f);
        private final int longPressMs = 400;   // 长按判定阈值

        // Fires 400 ms after ACTION_DOWN only if no move event, second pointer or release cancels
        // it first. Any ACTION_MOVE removes it, and a still finger that still produces moves is
        // caught instead by the FINGER_LONG_CLICK promotion in ACTION_MOVE.
        private void onLongPress() {
            // 长按手势 - 弹出元素菜单
            showEleMenu(lastPoint);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false here leaves the event unconsumed while the canvas view is gone.
            if (canvas == null) return false;

            // Touches are ignored while the canvas is animating. Events from a gesture that began
            // during the animation are then handled with whatever state was left in these fields.
            if (canvas.animating) {
                return false;
            }

            // 运动预测
            if (DraftToolSettings.isPalmRejectEnabled) {
                // The predictor is fed only when palm rejection is enabled. drawPathSegment asks
                // for a prediction only under the same flag, so the predictor never runs without
                // input.
                motionPredictor.addEvent(event);
            }

            // Masking strips the pointer index from the action, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match whichever finger triggered them.
            int act = event.getAction() & MotionEvent.ACTION_MASK;
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    // The canvas asks the tool type of the pointer that caused the action, so the
                    // zoom buttons appear only for a mouse press.
                    showZoomButtonsIfMouse(event);

                    lastPoint.setXY(event.getX(), event.getY());
                    maxPointers = 1;
                    // A new list is started on each press, so onPathFinished never receives points
                    // from an earlier stroke.
                    touchPath = new ArrayList<>();
                    touchPath.add(new CGPoint(event.getX(), event.getY()));
                    // 按下时由画布判定触摸状态
                    state = canvas.detectTouchAction(lastPoint, isStylusEvent(event), isMouseEvent(event));

                    // Schedules the long press. The ACTION_MOVE, ACTION_POINTER_DOWN,
                    // ACTION_POINTER_UP and ACTION_UP branches each remove it again.
                    handler.postDelayed(longPressRunnable, longPressMs);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:  //多点触摸
                    // 多点手势 - 停止长按计时
                    handler.removeCallbacks(longPressRunnable);

                    // 记录最大触点数量
                    maxPointers = Math.max(maxPointers, event.getPointerCount());

                    // With exactly two fingers the gesture becomes a canvas pinch, unless an
                    // element drag or scale is already running or a finger has already lifted. A
                    // third finger sets NONE, so later moves do nothing until release.
                    if (event.getPointerCount() == 2) {
                        if (state != TouchState.FINGER_RELEASE && state != TouchState.FINGER_DRAG_ELE
                                && state != TouchState.FINGER_ZOOM_ELE) {
                            state = TouchState.FINGER_ZOOM;
                        }
                    } else {
                        state = TouchState.NONE;
                    }

                    // 记录二指初始位置
                    if (state == TouchState.FINGER_ZOOM) {
                        // Stores the baseline positions for the pinch. FINGER_ZOOM is only entered
                        // with exactly two pointers, so getX(1) is valid here.
                        zoomPoints[0] = new CGPoint(event.getX(0), event.getY(0));
                        zoomPoints[1] = new CGPoint(event.getX(1), event.getY(1));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any move resets the back-key state, so the next back press zooms to minimum
                    // again instead of leaving the shell.
                    atRootFlag = false;

                    // 移动时取消长按
                    handler.removeCallbacks(longPressRunnable);
                    // Copies the previous position before lastPoint is overwritten, because
                    // lastPoint is a single mutable object that the drawing and panning calls also
                    // receive.
                    CGPoint larsPoint = new CGPoint(lastPoint.getX(), lastPoint.getY());
                    lastPoint.setXY(event.getX(), event.getY());
                    touchPath.add(new CGPoint(event.getX(), event.getY()));
                    // Pen states return before the promotion logic below, so a stylus stroke never
                    // turns into a pan or a long click.
                    if (state == TouchState.PEN_DRAW) {
                        // 画线
                        drawPathSegment(larsPoint, lastPoint, toolMode);
                        return true;
                    } else if (state == TouchState.PEN_DRAG_ELE) {
                        // The slop check uses time since the press, not distance. Moves in the
                        // first 100 ms are dropped, and the selection then jumps by the step of
                        // the first later event.
                        if (event.getEventTime() - event.getDownTime() > dragSlopTime) {
                            canvas.panSelection(larsPoint, lastPoint);
                        }
                        return true;
                    } else if (state == TouchState.PEN_ZOOM_ELE) {
                        if (event.getEventTime() - event.getDownTime() > dragSlopTime) {
                            canvas.onPinchSelection(larsPoint, lastPoint);
                        }
                        return true;
                    }

                    // Counts the time since the first finger went down, for the whole gesture. It
                    // drives both the long-click promotion and the pinch slop below.
                    long durationOfLongPress = event.getEventTime() - event.getDownTime();
                    // The 2 px test compares consecutive move events, not the distance from the
                    // press point. For example, a finger creeping 1.5 px per event stays
                    // FINGER_CLICK and becomes FINGER_LONG_CLICK once 400 ms have passed.
                    if (TOOLS.getDisFrom2Point(larsPoint, lastPoint) > 2) {
                        if (state == TouchState.FINGER_CLICK) {
                            state = TouchState.FINGER_DRAG;
                            // With finger drawing enabled, a finger drag becomes PEN_DRAW. The
                            // segment of this event is not drawn, because the PEN_DRAW branch
                            // above was already passed; drawing starts with the next move.
                            if (DraftToolSettings.isUseFingerDraw) {
                                state = TouchState.PEN_DRAW;
                            }
                        } else if (state == TouchState.FINGER_CLICK_DRAG_ELE) {
                            state = TouchState.FINGER_DRAG_ELE;
                        } else if (state == TouchState.FINGER_CLICK_ZOOM_ELE) {
                            state = TouchState.FINGER_ZOOM_ELE;
                        }
                    } else {
                        // Promotes the click to a long click only once the press has lasted longer
                        // than longPressMs without a step over 2 px.
                        if (durationOfLongPress > longPressMs) {
                            if (state == TouchState.FINGER_CLICK) {
                                state = TouchState.FINGER_LONG_CLICK;
                            }
                        }
                    }

                    if (state == TouchState.FINGER_DRAG_ELE) {
                        canvas.panSelection(larsPoint, lastPoint);
                        return true;
                    } else if (state == TouchState.FINGER_ZOOM_ELE) {
                        canvas.onPinchSelection(larsPoint, lastPoint);
                        return true;
                    } else if (state == TouchState.FINGER_DRAG) {
                        canvas.onPan(larsPoint, lastPoint);
                        return true;
                    } else if (state == TouchState.FINGER_ZOOM) {
                        // Pinching needs both the lock flag set and 100 ms since the press. When
                        // the flag is off, a warning appears only while shouldShowTip still allows
                        // the "_isEnableZoom" tip, and the event is consumed either way.
                        if (locked && durationOfLongPress > dragSlopTime) {
                            CGPoint[] zoomPoints2 = new CGPoint[]{new CGPoint(event.getX(0), event.getY(0)), new CGPoint(event.getX(1), event.getY(1))};
                            canvas.onPinch(zoomPoints, zoomPoints2);
                            zoomPoints = zoomPoints2;
                        } else {
                            if (!locked && DataSyncManager.getInstance().shouldShowTip("_isEnableZoom")) {
                                DataSyncManager.getInstance().showMsg("请解锁", DataSyncManager.MSG_WARNING);
                            }
                        }
                        return true;
                    } else if (state == TouchState.FINGER_LONG_CLICK) {
                        // showEleMenu runs on every move event while the state is
                        // FINGER_LONG_CLICK. Its checks for popups that are already showing keep
                        // it from opening a second menu.
                        showEleMenu(lastPoint);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Marks that a finger has lifted. ACTION_UP then uses maxPointers instead of
                    // the earlier drag or zoom state, and a lifted pinch ends without commitMove
                    // or commitScale.
                    state = TouchState.FINGER_RELEASE;
                    handler.removeCallbacks(longPressRunnable);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture goes through the same commit logic as a release, so a stroke
                // interrupted by the system is still committed.
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    long durationTime = event.getEventTime() - event.getDownTime();
                    if (state == TouchState.PEN_DRAW) {
                        // 提交整条笔迹
                        onPathFinished(touchPath, toolMode);
                    } else if (state == TouchState.PEN_DRAG_ELE) {
                        if (durationTime > dragSlopTime) {
                            canvas.commitMove();
                        } else {
                            // 短按则弹出元素菜单
                            state = TouchState.PEN_CLICK;
                            // The state change to PEN_CLICK has no lasting effect, because the
                            // state is reset to NONE at the end of this branch. The tap then opens
                            // the selection menu at the lift point.
                            showSelectionMenu(lastPoint);
                        }
                    } else if (state == TouchState.PEN_ZOOM_ELE) {
                        if (durationTime > dragSlopTime) {
                            canvas.commitScale();
                        } else {
                            // A short tap on a selection's scale handle straightens the selection
                            // instead of committing a scale.
                            canvas.straightenSelection();
                        }
                    } else if (state == TouchState.FINGER_CLICK_DRAG_ELE) {
                        showSelectionMenu(lastPoint);
                    } else if (state == TouchState.FINGER_CLICK) {
                        onFingerClick(lastPoint);
                    } else if (state == TouchState.FINGER_CLICK_ZOOM_ELE) {
                        canvas.straightenSelection();
                    } else if (state == TouchState.FINGER_DRAG) {
                        // A finished single-finger pan ends with startNewDraft on the canvas, just
                        // as a finished pinch ends with resetZoomAndDraft.
                        canvas.startNewDraft();
                    } else if (state == TouchState.FINGER_DRAG_ELE) {
                        canvas.commitMove();
                    } else if (state == TouchState.FINGER_ZOOM_ELE) {
                        canvas.commitScale();
                    } else if (state == TouchState.FINGER_ZOOM) {
                        canvas.resetZoomAndDraft();
                    } else if (state == TouchState.FINGER_RELEASE) {
                        // 手指抬起
                        if (maxPointers == 2) {
                            // 双指轻点两次：撤销/重做
                            if (durationTime < 200) {
                                undoOrRedoByPref(lastPoint);
                            }

                            // 结束双指缩放
                            if (durationTime > dragSlopTime) {
                                // The two checks overlap. A two-finger gesture lasting 150 ms both
                                // tries the double-tap action and calls resetZoomAndDraft, while
                                // one lasting 80 ms only tries the tap.
                                canvas.resetZoomAndDraft();
                            }
                        } else if (maxPointers == 3) {
                            // 三指轻点：切换工具
                            if (durationTime < 200) {
                                // A three-finger tap under 200 ms cycles the tool through
                                // playToolSound.
                                playToolSound();
                            }
                        }
                    }
                    // Resets the state so the next gesture starts clean. The next ACTION_DOWN also
                    // sets a new state from the canvas.
                    state = TouchState.NONE;
                    break;
            }
            return true;
        }
    };

    /**
     * Checks the tool type of the pointer that triggered the action, which is index 0 for
     * ACTION_DOWN. The boxed Boolean is passed straight to canvas.detectTouchAction.
     */
    private Boolean isStylusEvent(MotionEvent event) {
        if (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private Boolean isMouseEvent(MotionEvent event) {
        if (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_MOUSE) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /** 使用鼠标时显示缩放按钮 */
    private void showZoomButtonsIfMouse(MotionEvent event) {
        if (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_MOUSE && !zoomButtonsShown) {
            zoomAddBtn.setVisibility(View.VISIBLE);
            zoomSubBtn.setVisibility(View.VISIBLE);
            zoomButtonsShown = true;
        }
    }

    /**
     * Uses SystemClock.uptimeMillis at call time, not the event time. Every call stores the
     * current tap, so with taps at 0, 200 and 400 ms in one spot the second and third both count
     * as double taps.
     */
    private boolean isDoubleTap(CGPoint nowPoint) {
        // 获取当前时间
        long nowTime = SystemClock.uptimeMillis();
        // 当前交互
        Pair<Long, CGPoint> now = new Pair<>(nowTime, nowPoint);
        // 上次记录的交互
        long t = lastTap.first;

        // 首次交互时直接保存当前状态就结束了
        if (t == 0) {
            // The first call only records the tap, because uptime is never 0 once the device is
            // running.
            lastTap = now;
            return false;
        }
        Boolean isDoubleTap = false;
        // 与上一次点击的时间差
        long td = now.first - lastTap.first;
        // 与上一次点击的距离
        float d = TOOLS.getDisFrom2Point(now.second, lastTap.second);

        // Both limits are strict. A second tap 249 ms later and 49 px away counts, while one 250
        // ms later does not.
        if (td < 250 && d < 50) {
            isDoubleTap = true;
        }
        // 保存当前点击
        lastTap = now;

        return isDoubleTap;
    }

    /**
     * Setting 0 clicks undo and setting 1 clicks redo; any other value does nothing. performClick
     * runs the same handler as a real button tap, including the pressed background flash.
     */
    private void undoOrRedoByPref(CGPoint clickPoint) {
        if (isDoubleTap(clickPoint)) {
            // 判断是否属于双击
            long doubleTapPref = DraftToolSettings.doubleAction;
            if (doubleTapPref == 0) {
                undoBtn.performClick();
            } else if (doubleTapPref == 1) {
                redoBtn.performClick();
            }
        }
    }

    /** 单指双击空白处时按偏好触发重做或撤销 */
    private void redoOrUndoByPref(CGPoint clickPoint) {
        // Uses the reverse mapping of undoOrRedoByPref: with setting 0 a single-finger double tap
        // redoes, while a two-finger double tap undoes.
        long pref = DraftToolSettings.doubleAction;
        if (pref == 0) {
            redoBtn.performClick();
        } else if (pref == 1) {
            undoBtn.performClick();
        }
    }

    /**
     * Falls back to a scale of 1 when the canvas is gone, so callers still get a usable width.
     */
    private float getPenScale(){
        if (canvas ==null) return 1;
        // The on-screen preview width follows the surface density (view pixels per buffer
        // pixel): at density 1 a width of 3 is drawn 5.7 px wide, and at density 2 it is 11.4 px.
        return canvas.density * 1.9f;
    }

    /**
     * When the colour item of the selection menu started this pick, the colour goes to the
     * selected elements. Otherwise it becomes the default pen colour, and setPenMode switches to
     * the pen and repaints its round button. Either way the tool popup closes 300 ms later.
     */
    private void onPenColorPicked(String color) {
        if (pickingForPreview) {
            pickingForPreview = false;
            canvas.setSelectedColor(color);
        } else {
            DraftToolSettings.defaultPenColor = color;
            setPenMode();
        }
        dropMenuBtn.postDelayed(() -> dismissDraftMenu(), 300);
    }

    private void onPenWidthPick(int item) {
        setPenWidth(item);
    }

    /**
     * Does nothing unless DraftToolSettings.isAutoSaveEnabled is true. Otherwise it clears any
     * selection and cycles PEN to ERASER to SELECTOR to PEN. Each MediaPlayer releases itself when
     * playback completes, so no player is kept in a field.
     */
    private void playToolSound() {
        if (!DraftToolSettings.isAutoSaveEnabled) {
            return;
        }
        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }
        // 依次切换工具并播放音效
        if (toolMode.equals(ToolMode.PEN)) {
            setEraserMode();
            MediaPlayer player1 = MediaPlayer.create(this, R.raw.pen_click);
            player1.setVolume(0.6f, 0.6f);
            player1.setOnCompletionListener(mp -> mp.release());
            player1.start();
        } else if (toolMode.equals(ToolMode.ERASER)) {
            setSelectorMode();
            MediaPlayer player1 = MediaPlayer.create(this, R.raw.pen_click);
            player1.setVolume(0.6f, 0.6f);
            player1.setOnCompletionListener(mp -> mp.release());
            player1.start();
        } else if (toolMode.equals(ToolMode.SELECTOR)) {
            // Returning to the pen plays a different sound, at default volume, than the other two
            // steps.
            setPenMode();
            MediaPlayer player2 = MediaPlayer.create(this, R.raw.pen_2);
            player2.setOnCompletionListener(mp -> mp.release());
            player2.start();
        }
    }

    /**
     * The item ids match those added for SEL_NORMAL in showSelectionMenu. The copy toast needs
     * both a successful copy and an allowed tip, while the cut toast ignores the result. The
     * colour item sets pickingForPreview and then opens the tool popup through the menu button.
     */
    private void onEleMenuClick(int item) {
        if (item == 0) {
            // 复制元素
            boolean success = canvas.copyToClipboard(PasteType.PASTE_COPY);
            if (DataSyncManager.getInstance().shouldShowTip("Activity_draft_popEditEleMenu_copy")) {
                if (success) {
                    Toasty.success(getBaseContext(), "长按粘贴", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item == 1) {
            // 剪切元素
            canvas.copyToClipboard(PasteType.PASTE_CUT);
            if (DataSyncManager.getInstance().shouldShowTip("Activity_draft_popEditEleMenu_cut")) {
                Toasty.success(getBaseContext(), "长按粘贴", Toast.LENGTH_SHORT).show();
            }
        } else if (item == 2) {
            // 删除元素
            canvas.deleteSelected();
        } else if (item == 3) {
            // 修改颜色
            pickingForPreview = true;
            dropMenuBtn.performClick();
        } else if (item == 4) {
            // 元素保存到图片
            canvas.saveSelectionImage();
        }
        // Waits 50 ms before dismissing, so the popup is closed after the click handling above has
        // finished.
        canvas.postDelayed(() -> dismissEleMenu(), 50);
    }

    /**
     * Handles the menu for a single selected draft shell, whose ids are 0 cut, 1 delete, 2 rename
     * and 3 duplicate.
     */
    private void onShellMenuClick(int item) {
        if (item == 0) {
            // 剪切
            canvas.copyToClipboard(PasteType.PASTE_CUT);
        } else if (item == 1) {
            // 删除元素
            canvas.deleteSelected();
        } else if (item == 2) {
            // 重命名
            showRenameShell();
        } else if (item == 3) {
            canvas.duplicateSelected();
        }
        canvas.postDelayed(() -> dismissEleMenuAgain(), 50);
    }

    /**
     * Handles the menu for a single basic-model element. Item 2 deletes it and item 3 opens the
     * editor only when the selection is a ModelDraftElement.
     */
    private void onSingleEleMenuClick(int item) {
        if (item == 0) {
            // 复制
            canvas.copyToClipboard(PasteType.PASTE_COPY);
        } else if (item == 1) {
            // 剪切
            canvas.copyToClipboard(PasteType.PASTE_CUT);
        } else if (item == 2) {
            // 删除元素
            canvas.deleteSelected();
        } else if (item == 3) {
            if (canvas.getNowSelect_OneEle() != null && canvas.getNowSelect_OneEle() instanceof ModelDraftElement) {
                editBasicModel((ModelDraftElement) canvas.getNowSelect_OneEle());
            }
        }
        canvas.postDelayed(() -> dismissSingleMenu(), 50);
    }

    /**
     * Handles the menu for a single anchor or draft model. Item 3 goes to editElementName, which
     * returns at once unless the selection is a DraftShape.
     */
    private void onStrokeMenuClick(int item) {
        if (item == 0) {
            // 复制
            canvas.copyToClipboard(PasteType.PASTE_COPY);
        } else if (item == 1) {
            // 移动到粘贴板
            canvas.copyToClipboard(PasteType.PASTE_CUT);
        } else if (item == 2) {
            // 删除元素
            canvas.deleteSelected();
        } else if (item == 3) {
            editElementName();
        }
        canvas.postDelayed(() -> dismissPasteMenu(), 50);
    }

    /**
     * Item 0 reads the on-screen position of the add/paste popup before dismissing it, so the
     * create menu opens at the same spot. Pasting with an empty clipboard shows a warning and
     * returns before the delayed dismiss, leaving the popup open.
     */
    private void onSelectionMenuClick(CGPoint clickPoint, int item) {
        if (item == 0) {
            // 添加：弹出新建元素菜单
            CGPoint mark = addPastePopup.getContentLocation();
            addPastePopup.dismiss();
            showSecondaryMenu(clickPoint, mark);
        } else if (item == 1) {
            if (canvas.clipboard.isEmpty()) {
                DataSyncManager.getInstance().showMsg("粘贴板没有东西", DataSyncManager.MSG_WARNING);
                return;
            }

            canvas.pasteAt(clickPoint);
        }
        canvas.postDelayed(() -> addPastePopup.dismiss(), 50);
    }

    /**
     * The dialog is rebuilt on each call. Its confirm button starts saveAndExit, whose completion
     * event later finishes the activity through onBackPressed.
     */
    public void showExitConfirm() {
        confirmPopup = new ConfirmPopup(this, new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.pop_commit_cancel) {
                    confirmPopup.dismiss();
                } else if (v.getId() == R.id.pop_commit_commit) {
                    saveAndExit();
                    confirmPopup.dismiss();
                }
            }
        });
        confirmPopup.setTitle("退出？");
        ViewGroup sp = (ViewGroup) getWindow().getDecorView();
        confirmPopup.showAtLocation(sp, Gravity.CENTER, 0, 0);
    }

    /** 沿父级一直找到最顶层的画布 */
    public static DraftItem findLeafShell(DraftItem rootShell) {
        DraftItem leaf = rootShell;
        while (leaf.hasParent()) {
            leaf = leaf.getShell();
        }
        return leaf;
    }

    /**
     * Adds every ModelDraftElement whose model uuid equals targetUuid into cache, which is shared
     * across the recursion. The Set keeps each element once. For example, a role placed in the
     * root and in one child shell yields both elements.
     */
    public static Set<ModelDraftElement> collectBlocksByUuid(DraftItem rootShell,
                                                             String targetUuid,
                                                             boolean wideSearch,
                                                             @NonNull Set<ModelDraftElement> cache) {
        // 采集当前画布中引用该数据的元素
        for (DraftElement de : rootShell.elements) {
            if (de instanceof ModelDraftElement) {
                ModelDraftElement mb = (ModelDraftElement) de;
                if (mb.getModel().getUuid().equals(targetUuid)) {
                    cache.add(mb);
                }
            }
        }
        if (!wideSearch) {
            // With wideSearch false the return value is null, so callers must read the results
            // from the set they passed in.
            return null;
        }
        // 递归采集子画布
        for (String key : rootShell.children.keySet()) {
            DraftItem ds = rootShell.children.get(key);
            if (ds != null) {
                // The recursive call returns the same cache object, so addAll here adds nothing
                // new. The matches were already added inside the call.
                Set<ModelDraftElement> outMs = collectBlocksByUuid(ds, targetUuid, true, cache);
                cache.addAll(outMs);
            }
        }
        return cache;
    }

    /**
     * At each level, direct children are checked by key before the search descends depth-first
     * into each child. The first match wins, and null is returned when nothing matches or
     * deepSearch is false and no direct child matches.
     */
    public static DraftItem findChildShell(DraftItem current, String uuid, boolean deepSearch) {
        // 查询当前页面
        if (current.children.containsKey(uuid)) {
            return current.children.get(uuid);
        }

        if (!deepSearch) {
            return null;
        }

        // 深层查询
        for (String key : current.children.keySet()) {
            DraftItem nextShell = current.children.get(key);
            DraftItem ret = findChildShell(nextShell, uuid, true);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Shows the loading bar, then posts the generation to the view's queue so the bar can draw
     * before the work blocks the UI thread. It uses placement 2, the circle layout.
     */
    private void onAddTestClick(View v) {
        loadingBarShow();
        // 等待进度条显示
        v.post(() -> {
            generateTestElements(2);
            loadingBarCancel();
        });
    }

    /**
     * Also called from toggleGrid to rebuild the more menu, because the grid item's label is fixed
     * when the builder is created. Each call makes a new DroppyMenuPopup for the same button and
     * reattaches every click listener.
     */
    public void bindListenersAll() {
        dropMenuBtn.setOnClickListener(v -> onDropMenuClick(v));
        undoBtn.setOnClickListener(v -> onUndoClick(v));
        redoBtn.setOnClickListener(v -> onRedoClick(v));

        // 更多菜单
        AppCompatImageButton more_handler = (AppCompatImageButton) findViewById(R.id.draft_more_btn);
        more_handler.setImageResource(R.drawable.ic_more_horiz_black_36dp);
        more_handler.setAlpha(0.87f);
        more_handler.setColorFilter(getResources().getColor(R.color.TEXT));
        // Reads the current grid setting, so DraftToolSettings.load must run before the first
        // call.
        String item2Name = DraftToolSettings.isShowGridBG.booleanValue() ? "隐藏网格" : "显示网格";
        DroppyMenuPopup.Builder more = new DroppyMenuPopup.Builder(this, more_handler);
        more.addMenuItem(new DroppyMenuItem("设置画布"))
                .addMenuItem(new DroppyMenuItem(item2Name))
                .addMenuItem(new DroppyMenuItem("截取屏幕"))
                .addMenuItem(new DroppyMenuItem("画布中心"))
                .addMenuItem(new DroppyMenuItem("刷新同步"))
                .addMenuItem(new DroppyMenuItem("保存退出"))
                .setYOffset(TOOLS.dip2px(this, 122f))
                .setXOffset(-TOOLS.dip2px(this, 25f));
        // The position i follows the order of addMenuItem above, and onDraftMenuItem relies on
        // that order.
        more.setOnClick((view, i) -> onDraftMenuItem(view, i));
        more.build();
        previewContent.setOnClickListener((view) -> onPreviewLockClick(view));
        toolBGLL.setOnClickListener((view) -> onToolBgClick(view));
        toolPenBtn.setOnClickListener((view) -> onPenClick(view));
        toolEraserBtn.setOnClickListener((view) -> onEraserClick(view));
        toolSelectorBtn.setOnClickListener((view) -> onSelectorClick(view));
        zoomAddBtn.setOnClickListener((view) -> onZoomInClick(view));
        zoomSubBtn.setOnClickListener((view) -> onZoomOutClick(view));
    }

    /**
     * When locked is true, pinch zoom is allowed and the icon is faint at alpha 0.18. When it is
     * false, pinching only shows a tip and the icon is drawn at alpha 0.87.
     */
    private void onPreviewLockClick(View view) {
        locked = !locked;
        if (locked) {
            locker.setImageDrawable(DrawableUtil.getDrawable(getBaseContext(), R.drawable.icon_lock_2));
            locker.setAlpha(0.18F);
            DataSyncManager.getInstance().showMsg("解锁", DataSyncManager.MSG_SUCCESS);
        } else {
            locker.setImageDrawable(DrawableUtil.getDrawable(getBaseContext(), R.drawable.icon_lock));
            locker.setAlpha(0.87F);
            DataSyncManager.getInstance().showMsg("禁止缩放", DataSyncManager.MSG_INFO);
        }
    }

    /**
     * Setting any click listener makes the tool bar background clickable, so taps on it are
     * consumed there.
     */
    private static void onToolBgClick(View view) {
    }

    /**
     * Indices follow the more menu: 0 canvas settings, 1 grid toggle, 2 screen capture, 3 centre
     * view, 4 save and sync, 5 save and exit.
     */
    private void onDraftMenuItem(View v, int i) {
        if (i == 0) {
            showDraftMenu();
        } else if (i == 1) {
            toggleGrid();
        } else if (i == 2) {
            canvas.saveViewImage();
        } else if (i == 3) {
            canvas.centerWorld(DraftSurfaceView.TouchMode.MOVE_NORMAL);
        } else if (i == 4) {
            saveDraftAsync();
        } else if (i == 5) {
            saveAndExit();
        }
    }

    /**
     * Renames only anchors (DraftShape). An empty title shows an error and keeps the dialog open.
     * A valid title marks the shell shown on the canvas as dirty, which is where the anchor lives.
     */
    public void editElementName() {
        DraftElement de = this.canvas.getNowSelect_OneEle();
        if (!(de instanceof DraftShape)) {
            return;
        }
        DraftShape draftShape = (DraftShape) de;
        inputDialog = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "修改锚点名称");
        bundle.putString("title", draftShape.getTitle());
        // 锚点没有简介，隐藏简介输入框
        bundle.putString("titleHintStr", "锚点名称");
        bundle.putBoolean("setInputBriefGone", true);
        inputDialog.setArguments(bundle);
        inputDialog.show(getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String updatedTitle, String updatedBrief) {
                if (TextUtils.isEmpty(updatedTitle)) {
                    Toasty.error(getBaseContext(), "请输入新名称", Toast.LENGTH_SHORT, true).show();
                } else {
                    draftShape.setTitle(updatedTitle);
                    canvas.dirtyShellIds.add(canvas.currentShell.getUuid());
                    inputDialog.dismiss();
                }
            }
        });
    }

    /**
     * Finds every element in parentShell and its descendants that references targetBm, drops its
     * cached preview, swaps in the new model object and marks the element dirty. If something is
     * selected, the selection cache is rebuilt so its frame reflects the new content.
     */
    public void refreshModelRefs(DraftItem parentShell, basicModel targetBm) {
        // 收集 - 所有引用该数据的元素
        Set<ModelDraftElement> ms = collectBlocksByUuid(parentShell, targetBm.getUuid(), true, new HashSet<>());
        for (ModelDraftElement mb : ms) {
            // Skips null entries in the collected set before touching their model.
            if (mb == null) continue;
            previewBitmapCache.remove(mb.getModel().getUuid());
            // 替换为最新数据
            mb.setModel(targetBm);
            mb.dirty = true;
        }
        // 刷新选中状态
        if (canvas.hasSelection()) {
            canvas.updateSelectionCache();
        }
    }

    private void onZoomOutClick(View v) {
        zoomByButton(v);
    }

    private void onZoomInClick(View v) {
        zoomByButton(v);
    }

    /**
     * Both zoom buttons share this method and tell themselves apart by view identity. The factors
     * 1.5 and 0.5 go to canvas.zoomBy.
     */
    private void zoomByButton(View v) {
        if (v.equals(zoomAddBtn)) {
            // 放大
            canvas.zoomBy(1.5f);
        } else if (v.equals(zoomSubBtn)) {
            // 缩小
            canvas.zoomBy(0.5f);
        }
    }

    /**
     * Dims the button at once and shows the popup 10 ms later. The button's alpha is restored only
     * after the popup has been shown.
     */
    private void onDropMenuClick(View v) {
        dropMenuBtn.setAlpha(0.1f);
        dropMenuBtn.postDelayed(() -> showDropMenuDelayed(), 10);
    }

    private void showDropMenuDelayed() {
        showDropMenu(dropMenuBtn);
        dropMenuBtn.setAlpha(1f);
    }

    /**
     * Clears the selection before undo so that the selection frame does not point at changed
     * content. The pressed background shows for 100 ms, then updateUndoRedoButtons restores it
     * from the canvas's undo and redo state.
     */
    private void onUndoClick(View v) {
        if (canvas.hasSelection()) {
            canvas.clearSelection();
        }
        canvas.undo();
        canvas.refreshView();
        undoBtn.setBackground(getDrawable(R.drawable.radius_draft_undo_btn_press));
        undoBtn.postDelayed(() -> refreshUndo(), 100);
    }

    private void refreshUndo() {
        updateUndoRedoButtons();
    }

    private void onRedoClick(View v) {
        if (canvas.hasSelection()) {
            canvas.clearSelection();
        }
        canvas.redo();
        canvas.refreshView();
        redoBtn.setBackground(getDrawable(R.drawable.radius_draft_undo_btn_press));
        redoBtn.postDelayed(() -> refreshRedo(), 100);
    }

    private void refreshRedo() {
        updateUndoRedoButtons();
    }

    private void onPenClick(View v) {
        setPenMode();
    }

    /**
     * The order is: switch mode, repaint the tool buttons, drop any selection, set overlay colour
     * and width from the saved pen settings, then save the tool choice. Color.parseColor throws
     * IllegalArgumentException if defaultPenColor is not a valid colour string.
     */
    private void setPenMode() {
        toolMode = ToolMode.PEN;
        applyPenStyle(toolMode);
        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }
        applyPenStyleColor(DraftToolSettings.penSize, Color.parseColor(DraftToolSettings.defaultPenColor));
        DraftToolSettings.lastUseTool = toolMode.ordinal();
        DraftToolSettings.save(getBaseContext());
    }

    private void onEraserClick(View v) {
        setEraserMode();
    }

    /**
     * The overlays are painted in the background colour, while their width stays as the previous
     * tool set it. drawPathSegment draws nothing on the overlays in eraser mode.
     */
    private void setEraserMode() {
        toolMode = ToolMode.ERASER;
        applyPenStyle(toolMode);
        if (canvas.hasSelection()) {
            canvas.clearSelection();
            canvas.refreshView();
        }
        canvasFont.setPenColor(getColor(R.color.BG));
        canvasPredict.setPenColor(getColor(R.color.BG));
        DraftToolSettings.lastUseTool = toolMode.ordinal();
        DraftToolSettings.save(getBaseContext());
    }

    private void onSelectorClick(View v) {
        setSelectorMode();
    }

    /**
     * Unlike the pen and eraser modes, this keeps any current selection. The overlay colour comes
     * from the accent colour setting.
     */
    private void setSelectorMode() {
        toolMode = ToolMode.SELECTOR;
        applyPenStyle(toolMode);
        // Dividing by canvas.density cancels the density inside getPenScale, so the selector line
        // stays selectorWidth × 1.9 px on any surface, for example 2 → 3.8 px.
        applyPenStyleColor(DraftToolSettings.defaultShapeStrokeWidth / canvas.density, Color.parseColor(DraftToolSettings.defaultAccentColor));
        DraftToolSettings.lastUseTool = toolMode.ordinal();
        DraftToolSettings.save(getBaseContext());
    }

    /**
     * The second argument is a full colour int, as produced by Color.parseColor or getColor. The
     * same width and colour are applied to both overlays, so the live and predicted segments
     * match.
     */
    private void applyPenStyleColor(float width, int alpha) {
        float penScale = getPenScale();
        width *= penScale;
        canvasFont.setPenColor(alpha);
        canvasFont.setPenSize(width);
        canvasPredict.setPenColor(alpha);
        canvasPredict.setPenSize(width);
    }

    /**
     * Clears all three button backgrounds first, so exactly one tool button is highlighted. The
     * pen button is filled with a circle in the current pen colour.
     */
    private void applyPenStyle(ToolMode toolMode2) {
        toolPenBtn.setBackgroundColor(0);
        toolEraserBtn.setBackgroundColor(0);
        toolSelectorBtn.setBackgroundColor(0);
        // 钢笔按钮用当前笔色的圆形作背景
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.getPaint().setColor(Color.parseColor(DraftToolSettings.defaultPenColor));
        if (toolMode2.equals(ToolMode.PEN)) {
            toolPenBtn.setBackground(sd);
        } else if (toolMode2.equals(ToolMode.ERASER)) {
            toolEraserBtn.setBackground(getDrawable(R.drawable.radius_draft_tools_btn_eraser));
        } else if (toolMode2.equals(ToolMode.SELECTOR)) {
            toolSelectorBtn.setBackground(getDrawable(R.drawable.radius_draft_tools_btn_selector));
        }
    }

    /**
     * The new width is always saved. While the selector is active the overlays keep the selector
     * width, and the new pen width takes effect at the next setPenMode.
     */
    private void setPenWidth(int widthPX) {
        DraftToolSettings.penSize = widthPX;
        DraftToolSettings.save(getBaseContext());
        if (toolMode != ToolMode.SELECTOR) {
            applyPenStyleColor(DraftToolSettings.penSize, Color.parseColor(DraftToolSettings.defaultPenColor));
        }
    }

    /**
     * Anchors the popup just below the button, with x equal to screen width minus the
     * DraftFindPopup width minus 20 dp. For example, a 1080 px screen, a 600 px popup and 60 px
     * for 20 dp give x = 420.
     */
    private void showDropMenu(View v) {
        if (drafMenuPopup == null) {
            drafMenuPopup = new DraftToolPopup(this);
        }
        // 下拉菜单锚定在按钮下方
        int[] location = new int[2];
        v.getLocationInWindow(location);
        int y = location[1];
        y += v.getHeight();
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        int x = dm.widthPixels;
        x -= DraftFindPopup.getPopupWidth(getBaseContext());
        x -= TOOLS.dip2px(getBaseContext(), 20f);
        drafMenuPopup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);

        // The listeners are set after showing and are replaced on every call, because the popup
        // instance is reused.
        drafMenuPopup.setOnColorPickListener((color) -> onPenColorPicked(color));
        drafMenuPopup.setOnButtonClickListener(item -> onDraftMenuPick(item));
        drafMenuPopup.setOnWidthPickListener((item) -> onPenWidthPick(item));
    }

    private void dismissDraftMenu() {
        drafMenuPopup.dismiss();
    }

    /**
     * Flips and saves the grid flag. A message appears only when the grid is turned on. The posted
     * refresh event comes back through getMsgDone to redraw the canvas.
     */
    private void toggleGrid() {
        DraftToolSettings.isShowGridBG = !DraftToolSettings.isShowGridBG;
        if (DraftToolSettings.isShowGridBG) {
            DataSyncManager.getInstance().showMsg("显示网格", DataSyncManager.MSG_SUCCESS);
        }
        DraftToolSettings.save(getBaseContext());
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_refresh_page, ""));

        // 重建菜单以更新网格菜单项文字
        bindListenersAll();
    }

    /**
     * Only the find button has an action here; it opens the shell navigation popup. The tool popup
     * closes 300 ms later for any button.
     */
    private void onDraftMenuPick(DraftToolPopup.ToolButton idx) {
        if (idx.equals(DraftToolPopup.ToolButton.BTN_FIND)) {
            bindListeners();
        }
        dropMenuBtn.postDelayed(() -> dismissDraftMenu(), 300);
    }

    /**
     * Renames only when the single selection is a draft shell. The dialog reference is kept so
     * that renameShell can dismiss it.
     */
    public void showRenameShell() {
        DraftElement de = this.canvas.getNowSelect_OneEle();
        if (!(de instanceof DraftItem)) {
            return;
        }
        DraftItem shell = (DraftItem) de;
        inputDialog = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "修改名称");
        bundle.putString("title", shell.getTitle());
        bundle.putString("titleHintStr", "请输入新名称");
        bundle.putBoolean("setInputBriefGone", true);
        inputDialog.setArguments(bundle);
        inputDialog.show(getSupportFragmentManager(), null);
        inputDialog.setCommitListener((updatedTitle, updatedBrief) -> renameShell(shell, updatedTitle, updatedBrief));
    }

    /**
     * An empty title keeps the dialog open. A valid title marks the shell dirty both through
     * dirtyShellIds and its own flag, and rebuilds the selection cache so the selection frame
     * shows the new title.
     */
    private void renameShell(DraftItem shell3, String updateTitle, String updateBrief) {
        if (TextUtils.isEmpty(updateTitle)) {
            Toasty.error(getBaseContext(), "请输入新名称", Toast.LENGTH_SHORT, true).show();
        } else {
            shell3.setDraftTitle(updateTitle);
            canvas.dirtyShellIds.add(shell3.getUuid());
            shell3.dirty = true;
            canvas.updateSelectionCache();
            canvas.refreshView();
            inputDialog.dismiss();
        }
    }

    /**
     * A new settings fragment is shown on each call. Committing it only redraws the canvas.
     */
    private void showDraftMenu() {
        PopDraftSetting popDraftSetting = new PopDraftSetting();
        popDraftSetting.show(getSupportFragmentManager(), null);
        popDraftSetting.setCommitListener(new PopDraftSetting.OnCommitListener() {
            @Override
            public void onCommit() {
                canvas.refreshView();
            }
        });
    }

    /**
     * A non-empty title creates a book_drafts record in the root shell's book, copying the root
     * draft's draft_index. It is inserted with the false flag and placed as a child shell at the
     * press point. An empty title keeps the dialog open.
     */
    public void createSketch(CGPoint placePoint) {
        inputDialog = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "新建手写稿");
        bundle.putString("titleHintStr", "请输名称…");
        bundle.putBoolean("setInputBriefGone", true);
        inputDialog.setArguments(bundle);
        inputDialog.show(getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String updatedTitle, String updatedBrief) {
                if (!TextUtils.isEmpty(updatedTitle)) {
                    book_drafts sketch = book_drafts.initWithBook_uuid(currentShell.getBookUuid());
                    sketch.setTitle(updatedTitle);
                    sketch.setDraft_index(currentShell.getDraft().getDraft_index());
                    DataSyncManager.getInstance().insert(sketch, false);
                    canvas.addDraftShell(placePoint, sketch);
                    canvas.refreshView();
                    inputDialog.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请输入子稿名称", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Picks an editor by model type. Rich-text drafts open their own screen and are refreshed in
     * onResume, roles and inspirations have their own dialogs, and maps open the map screen.
     * Articles and volumes share the generic dialog below, and any other type shows a warning.
     */
    public void editBasicModel(ModelDraftElement me) {
        basicModel bm = me.getModel();
        if (bm instanceof book_draft_rts) {
            // 富文本稿在单独页面编辑，返回后 onResume 会刷新
            pendingRtUuid = bm.getUuid();
            Intent intent = new Intent(this, Activity_draft_Rt.class);
            intent.putExtra("draftUUID_Rt", bm.getUuid());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
            return;
        }
        // The generic dialog and its arguments are created before the type checks but are used
        // only for the article and volume branches.
        PopInputFragment dialog = new PopInputFragment();
        Bundle args = new Bundle();
        if (bm instanceof roles) {
            editRole(me);
            return;
        } else if (bm instanceof articles) {
            args.putString("intro", "- 编辑文章");
        } else if (bm instanceof book_volumes) {
            args.putString("intro", "- 编辑卷");
        } else if (bm instanceof inspirations) {
            editInspiration(me);
            return;
        } else if (bm instanceof book_maps) {
            // 开启地图界面
            Intent intent2 = new Intent(this, Activity_map.class);
            intent2.putExtra("map_uuid", bm.getUuid());
            intent2.putExtra("book_uuid", ((book_maps) bm).getBook_uuid());
            startActivity(intent2);
            overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
            // The references are refreshed right after the map screen starts, using the model
            // object as it is now.
            refreshModelRefs(currentShell, bm);
            return;
        }
        else {
            // 未识别的类型
            DataSyncManager.getInstance().showMsg("编辑数据有误", DataSyncManager.MSG_WARNING);
            return;
        }
        // Fills the dialog with the current title and brief so the user edits the existing text.
        args.putString("title", bm.getTitle());
        args.putString("brief", bm.getBrief());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
        dialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String updatedTitle, String updatedBrief) {
                if (bm instanceof inspirations && TextUtils.isEmpty(updatedBrief)) {
                    DataSyncManager.getInstance().showMsg("请填写内容", DataSyncManager.MSG_WARNING);
                    return;
                } else if (TextUtils.isEmpty(updatedTitle) && !(bm instanceof inspirations)) {
                    DataSyncManager.getInstance().showMsg("请填写标题", DataSyncManager.MSG_WARNING);
                    return;
                }
                // The record is written, references refreshed and the canvas redrawn only if the
                // title or brief changed. The dialog closes in both cases.
                if (!updatedTitle.equals(bm.getTitle()) || !updatedBrief.equals(bm.getBrief())) {
                    bm.setTitle(updatedTitle);
                    bm.setBrief(updatedBrief);
                    DataSyncManager.getInstance().update(bm, false);
                    refreshModelRefs(currentShell, bm);
                    canvas.refreshView();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The classify dialog edits the brief and the parent_uuid, using menuType 1 and the current
     * values as defaults. An empty brief shows an error and keeps the dialog open. On a change,
     * me.refresh runs before the update and the reference refresh.
     */
    private void editInspiration(ModelDraftElement me) {
        inspirations bm = (inspirations) me.getModel();
        PopInputFragment_WithClassifyView dialog = new PopInputFragment_WithClassifyView();
        Bundle args = new Bundle();
        args.putInt("menuType", 1);
        args.putString("bookUUID", bm.getBook_uuid());
        args.putString("brief", bm.getBrief());
        args.putString("defaultSelectTag", bm.getParent_uuid());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
        dialog.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
            @Override
            public void onCommit(@NonNull String tableName, @NonNull String brief, @NonNull String uuid) {
                if (!TextUtils.isEmpty(brief)) {
                    if (!brief.equals(bm.getBrief()) || !uuid.equals(bm.getParent_uuid())) {
                        bm.setBrief(brief);
                        bm.setParent_uuid(uuid);
                        me.refresh();
                        DataSyncManager.getInstance().update(bm, false);
                        refreshModelRefs(currentShell, bm);
                        canvas.refreshView();
                    }
                    dialog.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * 从富文本稿页面返回后，刷新画布中引用该稿的元素
     */
    private void loadPendingRt() {
        if (TextUtils.isEmpty(pendingRtUuid)) {
            return;
        }
        String targetRtUuid = pendingRtUuid;
        pendingRtUuid = null;
        Object raw = DataSyncManager.getInstance().getModelByUuid(targetRtUuid);
        if (!(raw instanceof book_draft_rts)) {
            return;
        }
        if (currentShell != null && canvas != null) {
            refreshModelRefs(currentShell, (book_draft_rts) raw);
            canvas.refreshView();
        }
    }

    /**
     * Each of the three buttons acts and then closes the popup. Create starts a new element of the
     * type, and select opens a picker for existing records.
     */
    private void onCreateMenuClick(String type, CGPoint clickPoint, View v) {
        switch (v.getId()) {
            case R.id.pop_sl_create_cancel:
                createMenuPopup.dismiss();
                break;
            case R.id.pop_sl_create_new:
                createNewElement(type, clickPoint);
                createMenuPopup.dismiss();
                break;
            case R.id.pop_sl_create_select:
                showBasicModelPicker(type, clickPoint);
                createMenuPopup.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A new popup is built on each call and centred in the window. The listener keeps type and
     * clickPoint for the button handler.
     */
    private void showCreateMenu(String zhType, String type, CGPoint clickPoint) {
        createMenuPopup = new PopCreateMenu(this, (v) -> onCreateMenuClick(type, clickPoint, v));
        ViewGroup sp = (ViewGroup) getWindow().getDecorView();
        createMenuPopup.setTitle("新建" + zhType);
        createMenuPopup.showAtLocation(sp, Gravity.CENTER, 0, 0);
    }

    /**
     * Compares type with resource strings. Drafts, inspirations and roles have dedicated flows,
     * maps are refused, and the literal "book_draft_rts" marks rich text. Other types come from
     * Activity_map.getModelByType, and a null result returns silently.
     */
    private void createNewElement(String type, CGPoint clickPoint) {
        // =============== 新建手稿 ===============
        if (type.equals(getResources().getString(R.string.HT_TLTB06_BookDrafts))) {
            this.createSketch(clickPoint);
            return;
        }
        // =============== 新建灵感 ===============
        if (type.equals(getResources().getString(R.string.HT_TLTB03_Inspirations))) {
            this.createInspiration(canvas.currentShell.getBookUuid(), clickPoint);
            return;
        }
        // =============== 新建设定 ===============
        if (type.equals(getResources().getString(R.string.HT_TLTB02_Roles))) {
            this.createRole(canvas.currentShell.getBookUuid(), clickPoint);
            return;
        }
        // =============== 地图暂不支持 ===============
        if (type.equals(getResources().getString(R.string.HT_TLTB05_BookMaps))) {
            DataSyncManager.getInstance().showMsg("暂不支持在此窗口新建地图", DataSyncManager.MSG_WARNING);
            return;
        }
        // =============== 其余类型使用通用输入框 ===============
        boolean inRt = "book_draft_rts".equals(type);
        basicModel bm = inRt
                ? book_draft_rts.initWithBook_uuid(currentShell.getBookUuid())
                : Activity_map.getModelByType(getBaseContext(), type, currentShell.getBookUuid());
        if (bm == null) {
            return;
        }
        String typeName = TOOLS.getModelCNName(bm, 2);
        // When showTitle is true, the title field is hidden and the brief becomes required in the
        // commit checks.
        Boolean showTitle = type.equals(getString(R.string.HT_TLTB03_Inspirations));
        inputDialog = new PopInputFragment();
        Bundle args = new Bundle();
        args.putString("intro", "在当前位置新建 " + typeName);
        // Rich-text records hide the brief field and never get a brief.
        args.putBoolean("setInputBriefGone", inRt);
        if (inRt) {
            args.putString("titleHintStr", "请输入标题…");
        }
        if (showTitle) {
            args.putBoolean("setInputTitleGone", true);
        }
        inputDialog.setArguments(args);
        inputDialog.show(getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String updatedTitle, String updatedBrief) {
                // The checks run in order: both fields empty; a required brief missing; a required
                // title missing. For example, an article with title "A" and an empty brief passes
                // and is saved with an empty brief.
                if (TextUtils.isEmpty(updatedTitle) && TextUtils.isEmpty(updatedBrief)) {
                    Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
                } else if (showTitle && TextUtils.isEmpty(updatedBrief)) {
                    DataSyncManager.getInstance().showMsg("请填写内容", DataSyncManager.MSG_WARNING);
                    return;
                } else if (TextUtils.isEmpty(updatedTitle) && showTitle == false) {
                    DataSyncManager.getInstance().showMsg("请填写标题", 2);
                    return;
                } else {
                    bm.setTitle(updatedTitle);
                    if (inRt == false) {
                        bm.setBrief(updatedBrief);
                    }
                    DataSyncManager.getInstance().insert(bm, false);
                    // New elements are placed with colour "#000000", while existing records chosen
                    // in the picker use "#212121".
                    canvas.addBasicModel(clickPoint, bm, "#000000");
                    canvas.refreshView();
                    inputDialog.dismiss();
                }
            }
        });
    }

    /**
     * The role dialog is seeded with uuid, title, brief and head_img. refreshModelRefs runs as
     * soon as the dialog opens, before any edit. Dismissing the dialog always redraws the canvas.
     */
    private void editRole(ModelDraftElement me) {
        roles bm = (roles) me.getModel();
        roleDialog = new PopInputFragment_For_Role();
        Bundle args = new Bundle();
        args.putString("uuid", bm.getUuid());
        args.putString("title", bm.getTitle());
        args.putString("brief", bm.getBrief());
        args.putString("head_img", bm.getHead_img());
        args.putString("titleHintStr", "修改设定，请输入标题…");
        roleDialog.setArguments(args);
        roleDialog.show(getSupportFragmentManager(), null);
        refreshModelRefs(currentShell, bm);
        roleDialog.setSubmitListener((updateTitle, updatedBrief, roleBitmap, deleted) -> onRoleEdited(bm, me, updateTitle, updatedBrief, roleBitmap, deleted));
        roleDialog.setDismissListener(new PopInputFragment_For_Role.DismissListener() {
            @Override
            public void onDismissed() {
                canvas.refreshView();
            }
        });
    }

    /**
     * The title is required. Deleting the image clears head_img and the local preview file before
     * the update. A newly picked bitmap is then saved locally and uploaded at once, so deleting
     * and picking in one submit leaves the new image.
     */
    private void onRoleEdited(roles bm, ModelDraftElement me, String updateTitle, String updatedBrief, Bitmap roleBitmap, boolean deleted) {
        if (TextUtils.isEmpty(updateTitle)) {
            Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
        } else {
            bm.setTitle(updateTitle);
            bm.setBrief(updatedBrief);
            if (deleted) {
                bm.setHead_img("");
                Activity_outline.deletePreviewImage(bm.getUuid());
            }
            DataSyncManager.getInstance().update(bm, false);
            refreshModelRefs(currentShell, bm);
            if (roleBitmap != null) {
                Activity_outline.savePreviewBitmap(roleBitmap, bm.getUuid());
                uploadRoleImage(bm.getUuid());
            }
            me.refresh();
            canvas.refreshView();
            roleDialog.dismiss();
        }
    }

    /**
     * Creation waits for the dialog's submit callback, which passes the book uuid and press point
     * on to onRoleDialogDone.
     */
    private void createRole(String book_uuid, CGPoint clickPoint) {
        // 弹出一个带图片设置 名称简介的窗口
        roleDialog = new PopInputFragment_For_Role();
        Bundle args = new Bundle();
        args.putString("titleHintStr", "新建设定，请输入标题…");
        roleDialog.setArguments(args);
        roleDialog.show(getSupportFragmentManager(), null);
        roleDialog.setSubmitListener((updateTitle, updatedBrief, roleBitmap, deleted) -> onRoleDialogDone(book_uuid, clickPoint, updateTitle, updatedBrief, roleBitmap, deleted));
    }

    /**
     * A non-empty title creates the role and places it at the press point. With a picked image,
     * the role is inserted with the true flag and its uuid is stored in pendingRoleUuid.
     * getMsgDone uploads that image when notify_syncEnd arrives.
     */
    private void onRoleDialogDone(String bookUuid, CGPoint placePoint, String title, String brief, Bitmap roleBitmap, boolean deleted) {
        if (!TextUtils.isEmpty(title)) {
            roles role = roles.initWithBook_uuid(bookUuid, null);
            role.setTitle(title);
            role.setBrief(brief);
            if (roleBitmap != null) {
                pendingRoleUuid = role.getUuid();
                Activity_outline.savePreviewBitmap(roleBitmap, role.getUuid());
                DataSyncManager.getInstance().insert(role, true);
            } else {
                DataSyncManager.getInstance().insert(role, false);
            }
            canvas.addBasicModel(placePoint, role, "#000000");
            roleDialog.dismiss();
        } else {
            Toasty.error(getBaseContext(), "请填写标题", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Uploads nothing, and shows no loading bar, when the uuid is empty or no local preview
     * "<uuid>.jpg" exists. The request sends the uuid as one body and the file under the form
     * field "role_img". The result comes back as the notify_uploadRoleImgDone or
     * notify_uploadRoleImgErr event.
     */
    private void uploadRoleImage(String userDesignRoleUuid) {
        if (TextUtils.isEmpty(userDesignRoleUuid)) {
            return;
        }
        String f = Activity_outline.getPreviewDir() + userDesignRoleUuid + ".jpg";
        File file = new File(f);
        if (!file.exists()) {
            return;
        }
        loadingBarShow();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "正在上传图片"));

        RequestBody requestBody = RequestBody.create(userDesignRoleUuid, MediaType.parse("multipart/form-data"));
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("role_img", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
        DataSyncManager.getInstance().uploadRoleImg(requestBody, fileToUpload);
    }

    /**
     * Non-VIP users are stopped only when more than 100 inspirations already exist. With 100
     * existing the check passes and a 101st can be created; with 101 it is refused.
     */
    private void createInspiration(String book_uuid, CGPoint clickPoint) {
        // 非会员灵感条数上限
        List<inspirations> ins = DataSyncManager.getInstance().getInspirations(book_uuid, null);
        if (!DataSyncManager.getInstance().isVip() && ins.size() > 100L) {
            DataSyncManager.getInstance().showMsg("条数已超100条" + getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.MSG_WARNING);
            return;
        }
        // 弹出带分类选择的输入窗口
        PopInputFragment_WithClassifyView dialog = new PopInputFragment_WithClassifyView();
        Bundle args = new Bundle();
        args.putString("bookUUID", book_uuid);
        args.putInt("menuType", 1);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
        dialog.setOnCommitListener(new PopInputFragment_WithClassifyView.OnCommitListener() {
            @Override
            public void onCommit(@NonNull String tableName, @NonNull String brief, @NonNull String uuid) {
                // An empty brief keeps the dialog open. Otherwise a new inspiration gets the brief
                // and the chosen parent uuid, is inserted, and is placed at the press point.
                if (!TextUtils.isEmpty(brief)) {
                    inspirations m = inspirations.initWithBook_uuid(book_uuid);
                    m.setBrief(brief);
                    m.setParent_uuid(uuid);
                    DataSyncManager.getInstance().insert(m, false);
                    canvas.addBasicModel(clickPoint, m, "#000000");
                    dialog.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * The picker is limited to the current type and book. The uuids of the root shell and all its
     * descendants are then put into the same Bundle object as ignoreUUIDListStr.
     */
    private void showBasicModelPicker(String type, CGPoint placePoint) {
        PopSelectBasicModel xx = new PopSelectBasicModel();
        Bundle args = new Bundle();
        args.putString("selectType", type);
        args.putString("bookUUID", currentShell.getBookUuid());
        xx.setArguments(args);
        xx.show(getSupportFragmentManager(), null);
        // 已在画布层级中的手稿不可再选
        Set<String> idSet = new HashSet<>();
        for (DraftItem shell : collectShells(currentShell, new HashSet<>())) {
            idSet.add(shell.getUuid());
        }
        args.putString("ignoreUUIDListStr", TOOLS.setToStr(idSet));
        xx.setOnModelSelectedListener((bm) -> onModelSelected(placePoint, xx, bm));
    }

    /**
     * Adds shells in pre-order into one shared set and returns it. Each recursive addAll therefore
     * adds the set to itself.
     */
    private Set<DraftItem> collectShells(DraftItem shell, @NonNull HashSet<DraftItem> cache) {
        cache.add(shell);
        for (String key : shell.children.keySet()) {
            cache.addAll(collectShells(shell.children.get(key), cache));
        }
        return cache;
    }

    /**
     * A picked draft becomes a child shell, and any other record becomes a model element. The
     * picker closes afterwards.
     */
    private void onModelSelected(CGPoint placePoint, PopSelectBasicModel pop, basicModel bm2) {
        // 手稿作为子画布加入，其余作为普通元素加入
        if (bm2 instanceof book_drafts) {
            canvas.addDraftShell(placePoint, (book_drafts) bm2);
        } else {
            canvas.addBasicModel(placePoint, bm2, "#212121");
        }
        pop.dismiss();
    }

    /**
     * Anchor names must be 1 to 19 characters. A 20-character name is rejected and the dialog
     * stays open. On success the new anchor's title popup is shown.
     */
    private void createAnchor(CGPoint placePoint) {
        inputDialog = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "使用锚点快速定位内容");
        bundle.putString("titleHintStr", "锚点名称…");
        bundle.putBoolean("setInputBriefGone", true);
        inputDialog.setArguments(bundle);
        inputDialog.show(getSupportFragmentManager(), null);
        inputDialog.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String updatedTitle, String updatedBrief) {
                if (!TextUtils.isEmpty(updatedTitle)) {
                    if (updatedTitle.length() < 20) {
                        DraftShape ms = canvas.addMarker(placePoint, updatedTitle, "#000000");
                        showAnchorMenu(ms);
                        inputDialog.dismiss();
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
     * The old popup is dismissed before the null check, so a null anchor still closes any open
     * title. The new popup appears 20 dp above the top centre of the anchor's rect mapped to
     * screen coordinates.
     */
    private void showAnchorMenu(DraftShape ms) {
        if (titlePopup != null && titlePopup.isShowing()) {
            titlePopup.dismiss();
        }
        if (ms == null) {
            return;
        }
        titlePopup = new MarkInfoPopup(this);
        titlePopup.setMarkText(ms.getTitle());
        // 定义弹出位置
        RectF rf = canvas.mapRect(ms.getRect());
        CGPoint point = new CGPoint(rf.centerX(), rf.top - TOOLS.dip2px(getBaseContext(), 20f));
        titlePopup.showAt(canvas, point);
    }

    /**
     * Index 0 holds the undo state and index 1 the redo state. Each button shows the "has data"
     * background or none.
     */
    private void updateUndoRedoButtons() {
        Boolean[] undoRedoState = canvas.getUndo_reDo_State();
        if (undoRedoState[0]) {
            undoBtn.setBackground(DrawableUtil.getDrawable(getBaseContext(), R.drawable.radius_draft_undo_redo_btn_has_data));
        } else {
            undoBtn.setBackgroundColor(0);
        }

        if (undoRedoState[1]) {
            redoBtn.setBackground(DrawableUtil.getDrawable(getBaseContext(), R.drawable.radius_draft_undo_redo_btn_has_data));
        } else {
            redoBtn.setBackgroundColor(0);
        }
    }

    /** 长按：命中元素则选中并弹出元素菜单，否则弹出添加/粘贴菜单 */
    private void showEleMenu(CGPoint clickPoint) {
        if (canvasMenuPopup != null && canvasMenuPopup.isShowing()) {
            return;
        }
        // Copied because clickPoint is usually the touch listener's lastPoint, which keeps
        // changing after the popup opens. The paste location must stay at the press point.
        CGPoint downClickPoint = new CGPoint(clickPoint.x, clickPoint.y);
        if (addPastePopup != null && addPastePopup.isShowing()) {
            return;
        }
        if (eleMenuPopup != null && eleMenuPopup.isShowing()) {
            return;
        }
        DraftElement de = this.canvas.findElementAt(clickPoint);
        if (de != null) {
            // 选择一个元素
            if (canvas.hasSelection()){
                canvas.clearSelection();
            }
            canvas.selectElements(new ArrayList<>(Collections.singletonList(de)));
            showSelectionMenu(clickPoint);
            canvas.refreshView();
            return;
        }

        addPastePopup = new DraftPopMenu(this);
        addPastePopup.addItem(getBaseContext(), "添加", 100, false, 0);
        addPastePopup.addItem(getBaseContext(), "粘贴", 100, false, 1);
        canvas.getSelectedRectF();
        CGPoint p = new CGPoint(clickPoint.getX(), clickPoint.getY() - TOOLS.dip2px(getBaseContext(), 40f));
        addPastePopup.showClampedAt(canvas, p, findViewById(R.id.draft_more_btn));
        addPastePopup.setListener((item) -> onSelectionMenuClick(downClickPoint, item));
    }

    /**
     * Refuses to open while a create menu is already showing. The point is copied so the element
     * is created where the long press happened, while the menu itself is placed at mark.
     */
    private void showSecondaryMenu(CGPoint downClickPoint, CGPoint mark) {
        if (canvasMenuPopup != null && canvasMenuPopup.isShowing()) {
            return;
        }
        CGPoint clickPoint2 = new CGPoint(downClickPoint.x, downClickPoint.y);
        canvasMenuPopup = new DraftPopMenu(this);
        canvasMenuPopup.setListener((item) -> onCreateMenuPick(clickPoint2, item));
        canvasMenuPopup.showWithOverlay(canvas, mark, findViewById(R.id.draft_more_btn));
    }

    /**
     * Item 0 creates an anchor. Items 1 to 7 index two parallel seven-entry arrays at item - 1, so
     * menu ids must stay within 0 to 7. For example, item 3 maps to index 2, the "book_draft_rts"
     * rich-text type.
     */
    private void onCreateMenuPick(CGPoint downClickPoint, int item) {
        if (item == 0) {
            createAnchor(downClickPoint);
            return;
        }
        String[] typeNames = {"设定", "章节", "文档", "内稿", "灵感", "分卷", "地图"};
        String[] types = {getString(R.string.HT_TLTB02_Roles), getString(R.string.HT_TLTB01_Articles), "book_draft_rts",
                getString(R.string.HT_TLTB06_BookDrafts), getString(R.string.HT_TLTB03_Inspirations),
                getString(R.string.HT_TLTB04_BookVolumes), getString(R.string.HT_TLTB05_BookMaps)};
        int index = item - 1;
        showCreateMenu(typeNames[index], types[index], downClickPoint);
    }

    /** 单指单击 */
    private void onFingerClick(CGPoint clickPoint) {
        // Copied because the point passed in is the touch listener's shared lastPoint.
        CGPoint point = clickPoint.copy();
        if (canvas.hasSelection()) {
            if (canvas.isPointInSelection(point)) {
                showSelectionMenu(point);
                return;
            }
            canvas.clearSelection();
            canvas.refreshView();
        }
        DraftElement de = canvas.findElementAt(clickPoint);
        if (de != null) {
            if (de instanceof DraftShape) {
                showAnchorMenu((DraftShape) de);
            } else if (de instanceof DraftItem) {
                DraftItem shell = (DraftItem) de;
                shell.dirty = true;
                canvas.enterShell(shell);
            } else if (de instanceof ModelDraftElement) {
                editBasicModel((ModelDraftElement) de);
            }
        } else if (isDoubleTap(point)) {
            redoOrUndoByPref(point);
        }
    }

    /** 笔绘制过程中绘制最新一段 */
    private void drawPathSegment(CGPoint from, CGPoint to, ToolMode mode) {
        canvas.onToolDown(to, mode);
        penTimer.cancel();
        float[] segment = new float[0];
        if (mode == ToolMode.PEN) {
            segment = DrawGeometry.penSegment(from, to, DraftToolSettings.penSize);
        } else if (mode == ToolMode.SELECTOR) {
            segment = DrawGeometry.selectorSegment(from, to, DraftToolSettings.defaultShapeStrokeWidth);
        } else if (mode == ToolMode.ERASER) {
            return;
        }
        canvasFont.drawSegment(segment);
        if (DraftToolSettings.isPalmRejectEnabled) {
            MotionEvent predicted = motionPredictor.predictEvent();
            canvasPredict.clear();
            if (predicted != null) {
                float[] predictedSegment = DrawGeometry.penSegment(to,
                        new CGPoint(predicted.getX(), predicted.getY()), DraftToolSettings.penSize);
                canvasPredict.drawSegment(predictedSegment);
            }
        }
    }

    /** 笔抬起后提交整条笔迹 */
    private void onPathFinished(List<CGPoint> points, ToolMode mode) {
        List<CGPoint> simplified = PathSimplifier.simplify(points, 1.0, true);
        canvas.onToolFinished(simplified, mode);
        if (mode == ToolMode.PEN) {
            if (!penTimerRunning) {
                penTimerRunning = true;
                penTimer.start();
            } else {
                penTimer.cancel();
                penTimer.start();
            }
        } else if (mode == ToolMode.SELECTOR) {
            canvasFont.clear();
            canvasPredict.clear();
        } else if (mode == ToolMode.ERASER) {
            canvasFont.clear();
            canvasPredict.clear();
        }
    }

    /** 根据选中内容弹出元素菜单 */
    private void showSelectionMenu(CGPoint clickPoint) {
        // 菜单已显示时不重复弹出
        if (eleMenuPopup != null && eleMenuPopup.isShowing()) {
            return;
        }

        EleMenuType mode = this.canvas.getSingleClickEleMenuType();
        this.eleMenuPopup = new DraftPopMenu(this);
        RectF rf = canvas.getSelectedRectF();
        CGPoint p = new CGPoint(clickPoint.getX(), rf.top - TOOLS.dip2px(getBaseContext(), 20f));
        if (mode == EleMenuType.SEL_NORMAL) {
            this.eleMenuPopup.addItem(getBaseContext(), "复制", 70, false, 0);
            this.eleMenuPopup.addItem(getBaseContext(), "剪切", 70, false, 1);
            this.eleMenuPopup.addItem(getBaseContext(), "删除", 70, false, 2);
            this.eleMenuPopup.addItem(getBaseContext(), "颜色", 70, false, 3);
            this.eleMenuPopup.addItem(getBaseContext(), "截图", 70, false, 4);
            this.eleMenuPopup.setListener((item) -> onEleMenuClick(item));
        } else if (mode == EleMenuType.SEL_ONLY_ONE_DRAFT_SHELL) {
            this.eleMenuPopup.addItem(getBaseContext(), "剪切", 70, false, 0);
            this.eleMenuPopup.addItem(getBaseContext(), "离场", 70, false, 1);
            this.eleMenuPopup.addItem(getBaseContext(), "修改", 70, false, 2);
            this.eleMenuPopup.addItem(getBaseContext(), "⊕ 克隆", 90, false, 3);
            this.eleMenuPopup.setListener((item) -> onShellMenuClick(item));
        } else if (mode == EleMenuType.SEL_ONE_MARK_OR_DRAFT_MODEL) {
            this.eleMenuPopup.addItem(getBaseContext(), "复制", 70, false, 0);
            this.eleMenuPopup.addItem(getBaseContext(), "剪切", 70, false, 1);
            this.eleMenuPopup.addItem(getBaseContext(), "删除", 70, false, 2);
            this.eleMenuPopup.addItem(getBaseContext(), "修改", 70, false, 3);
            this.eleMenuPopup.setListener((item) -> onStrokeMenuClick(item));
        } else if (mode == EleMenuType.SEL_ONLY_ONE_BASIC_MODEL) {
            this.eleMenuPopup.addItem(getBaseContext(), "复制", 70, false, 0);
            this.eleMenuPopup.addItem(getBaseContext(), "剪切", 70, false, 1);
            this.eleMenuPopup.addItem(getBaseContext(), "离场", 70, false, 2);
            this.eleMenuPopup.addItem(getBaseContext(), "修改", 70, false, 3);
            this.eleMenuPopup.setListener((item) -> onSingleEleMenuClick(item));
        }
        this.eleMenuPopup.showAt(this.canvas, p);
    }

    /**
     * Each of the four helpers closes the shared eleMenuPopup, whichever menu set it currently
     * holds.
     */
    private void dismissEleMenu() {
        this.eleMenuPopup.dismiss();
    }

    private void dismissEleMenuAgain() {
        this.eleMenuPopup.dismiss();
    }

    private void dismissPasteMenu() {
        this.eleMenuPopup.dismiss();
    }

    private void dismissSingleMenu() {
        this.eleMenuPopup.dismiss();
    }

    /** 保存并退出 */
    private void saveAndExit() {
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_exit_page_save_start, ""));
        Thread t = new Thread(() -> saveDraftPreview());
        t.start();
    }

    /**
     * 保存位置、预览图与画布数据，完成后通知退出
     */
    private void saveDraftPreview() {
        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "保存位置…"));
        saveViewMatrix();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "保存预览图…"));
        // 以背景色铺底生成预览图
        Bitmap bitmap = Bitmap.createBitmap(this.canvas.cacheBitmap.getWidth(), this.canvas.cacheBitmap.getHeight(), this.canvas.cacheBitmap.getConfig());
        Canvas tempCanvas = new Canvas(bitmap);
        tempCanvas.drawColor(Color.parseColor(DraftToolSettings.defaultBackgroundColor));
        tempCanvas.drawBitmap(this.canvas.cacheBitmap, 0, 0, null);
        String jpgUuid = this.canvas.currentShell.getUuid();
        DrawGeometry.saveBitmap(jpgUuid, DraftSurfaceView.CaptureScope.NOW_SCREEN, bitmap, getBaseContext(), Bitmap.CompressFormat.JPEG);
        bitmap.recycle();
        // 保存数据
        this.canvas.saveMainDraft();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_exit_page_save_done, ""));
    }

    /**
     * 保存画布矩阵，用于下次打开时恢复视图
     */
    private void saveViewMatrix() {
        String matrixStr = DrawGeometry.matrixToString(this.canvas.canvasMatrix);
        DataSyncManager.getInstance().setSetting(getString(R.string.HT_APPSetting_draft_canvas_last_matrix) + this.canvas.currentShell.getUuid(), matrixStr);
    }

    /**
     * super.onBackPressed already finishes the activity. The added call sets the slide-out
     * transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.move_right_to_left);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_save_data_start, ""));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canvas.saveMainDraft();
                RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_save_data_done, ""));
                canvas.onSurfaceSized(canvas.getWidth(), canvas.getHeight());
            }
        }, 1000);
        Log.d("hantu", "屏幕旋转 Activity_draft");
    }

    /**
     * For example, a random value of 0.25 gives r = 0.5 × radius, at a random angle around (cx,
     * cy).
     */
    public double[] randomPointInCircle(float radius,
                                        float cx, float cy) {
        // 生成 0 到 2*Math.PI 之间的随机角度
        double theta = Math.random() * 2.0 * Math.PI;

        // 采用平方根进行均匀分布
        double r = Math.sqrt(Math.random()) * radius;

        return new double[] { cx + Math.cos(theta) * r, cy + Math.sin(theta) * r };
    }

    /**
     * Runs on a worker thread started from getMsgDone. It builds the root DraftItem, restores a
     * saved matrix if it parses as valid, hands the shell to the canvas, and posts the timer and
     * tool setup to the UI thread.
     */
    private void loadDraft(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            finish();
        }
        if (loading) {
            return;
        }
        loading = true;

        // 根稿数据
        book_drafts draft = (book_drafts) DataSyncManager.getInstance().getModelByUuid(uuid);

        if (draft == null) {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
            loading = false;
            return;
        }
        // 清空缓存的预览
        previewBitmapCache.clear();
        this.currentShell = new DraftItem(getBaseContext(), draft, canvas.density, TextUtils.isEmpty(targetUuid), new HashSet());

        // 获取持久化的 matrix 用于恢复
        String matrixStr = DataSyncManager.getInstance().getSetting(getString(R.string.HT_APPSetting_draft_canvas_last_matrix) + this.currentShell.getUuid());

        // A missing or invalid saved matrix leaves the canvas matrix as it is.
        if (!TextUtils.isEmpty(matrixStr)) {
            Matrix phoneMatrix = DrawGeometry.parseMatrix(matrixStr);
            // 异常矩阵不恢复
            if (!DrawGeometry.isInvalidMatrix(phoneMatrix)) {
                canvas.canvasMatrix = phoneMatrix;
            }
        }
        canvas.setNowShell_And_UpdatePanZoom(this.currentShell);
        // Posted to the view's thread because this method runs off the main thread, and the tool
        // setup that follows changes views.
        canvas.post(() -> startAutoSaveTimer());
        // 定位目标元素
        if (!TextUtils.isEmpty(targetUuid)) {
            canvas.zoomToShell(targetUuid);
        }
        // ===================== 恢复上次使用的工具 =====================
        canvas.post(() -> applyToolMode());
        // 手稿加载完成
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
        // A missing draft posts load-done and clears loading before returning above, so the bar
        // closes and later loads are still allowed.
        loading = false;
    }

    /**
     * Maps the saved ordinal back to a tool. Any value that is not a known ordinal falls back to
     * the pen.
     */
    private void applyToolMode() {
        if (DraftToolSettings.lastUseTool == ToolMode.PEN.ordinal()) {
            setPenMode();
        } else if (DraftToolSettings.lastUseTool == ToolMode.ERASER.ordinal()) {
            setEraserMode();
        } else if (DraftToolSettings.lastUseTool == ToolMode.SELECTOR.ordinal()) {
            setSelectorMode();
        } else {
            setPenMode();
        }
    }

    /**
     * 使 SurfaceView 叠加在上层并支持透明
     */
    private void setupTransparentSurface(SurfaceView surfaceView) {
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * 重新加载根稿
     */
    private void refreshOrRestore() {
        loadDraft(rootUuid);
    }

    private void refreshOrRestore2() {
        loadDraft(rootUuid);
    }

    @Override
    public void getMsgDone(MessageEvent msg) {
        if (msg.getCode() == R.string.notify_draft_surface_view_prepared_done) {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));
            if (!this.loading) {
                // The load runs off the main thread and only when no load is in progress. The
                // load-start event posted just before this shows the bar.
                new Thread(() -> refreshOrRestore()).start();
            }
        } else if (msg.getCode() == R.string.notify_draft_save_data_start) {
            loadingBarShow();
            RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "保存中…"));
        } else if (msg.getCode() == R.string.notify_draft_save_data_done) {
            loadingBarCancel();
        } else if (msg.getCode() == R.string.notify_draft_load_data_start) {
            RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "加载中,请稍等…"));
            loadingBarShow();
        } else if (msg.getCode() == R.string.notify_draft_load_data_done) {
            loadingBarCancel();
        } else if (msg.getCode() == R.string.notify_draft_gen_draft_preview_done) {
            // The payload is a map holding the preview under "bmp" and the shell under
            // "shellInfo".
            Map<String, Object> data = (Map<String, Object>) msg.getData();
            onPreviewGenerated(data);
        } else if (msg.getCode() == R.string.notify_draft_canvas_info) {
            String infoText = (String) msg.getData();
            setInfoText(infoText);
        } else if (msg.getCode() == R.string.notify_draft_undo_btn_update_stlye) {
            updateUndoRedoButtons();
        } else if (msg.getCode() == R.string.notify_draft_ask_create_new_parent) {
            // The back-key flag is set before the edge menu opens, so a following back press can
            // leave the shell without zooming out again.
            atRootFlag = true;
            showEleMenuDetail();
        } else if (msg.getCode() == R.string.notify_draft_create_parent_done) {
            // The new parent becomes the root: rootUuid takes the event's uuid and currentShell
            // moves up one level. The back-key root check and later reloads use the new root.
            rootUuid = (String) msg.getData();
            currentShell = currentShell.getShell();
        } else if (msg.getCode() == R.string.notify_draft_refresh_page) {
            canvas.refreshView();
        } else if (msg.getCode() == R.string.notify_draft_exit_page_save_start) {
            loadingBarShow();
        } else if (msg.getCode() == R.string.notify_draft_exit_page_save_done) {
            loadingBarCancel();
            // Finishes the screen only after saveDraftPreview reports that its save is done.
            onBackPressed();
        } else if (msg.getCode() == R.string.notify_draft_auto_save_data_done) {
            showAutoSaveInfo();
        } else if (msg.getCode() == R.string.notify_draft_edit_ele_zoom_err) {
            if (canvas.hasSelection()) {
                canvas.clearSelection();
                canvas.refreshView();
            }
        } else if (msg.getCode() == R.string.notify_syncStart) {
            loadingBarShow();
            RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "正在同步"));
        } else if (msg.getCode() == R.string.notify_syncEnd) {
            loadingBarCancel();
            // A pending role image is uploaded once, and the reload is skipped for this sync-end
            // event.
            if (!TextUtils.isEmpty(pendingRoleUuid)) {
                uploadRoleImage(pendingRoleUuid);
                pendingRoleUuid = "";
                return;
            }
            // Reloads only after a save made by saveDraftData, and only when no load is running.
            // saveDone is cleared first, so later sync ends do not reload.
            if (!loading && saveDone) {
                saveDone = false;
                RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));
                new Thread(() -> refreshOrRestore2()).start();
            }
        } else if (msg.getCode() == R.string.notify_uploadRoleImgDone) {
            loadingBarCancel();
            // The payload map carries "storage_url" and "owner_uuid", which onRoleImageUploaded
            // reads.
            Map<String, String> data = (Map<String, String>) msg.getData();
            this.onRoleImageUploaded(data);
            canvas.refreshView();
        } else if (msg.getCode() == R.string.notify_uploadRoleImgErr) {
            loadingBarCancel();
            DataSyncManager.getInstance().showMsg("上传图片失败", DataSyncManager.MSG_WARNING);
        }
    }

    /**
     * Looks up the role by owner_uuid, stores the uploaded URL as its head_img and saves it. It
     * then refreshes every canvas element that references the role, and clears the pending upload
     * uuid.
     */
    private void onRoleImageUploaded(Map<String, String> data) {
        String fileUrl = data.get("storage_url");
        String dbUuid = data.get("owner_uuid");
        roles role = (roles) DataSyncManager.getInstance().getModelByUuid(dbUuid);
        role.setHead_img(fileUrl);
        DataSyncManager.getInstance().update(role, false);
        refreshModelRefs(currentShell, role);
        pendingRoleUuid = "";
        DataSyncManager.getInstance().showMsg("上传图片成功", DataSyncManager.MSG_SUCCESS);
    }

    private void setInfoText(String text) {
        drafInfoTextView.setText(text);
    }

    /**
     * 保存整个手稿画布数据，并发起同步
     */
    private void saveDraftData() {
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_save_data_start, ""));
        saveViewMatrix();
        canvas.saveMainDraft();
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_save_data_done, ""));
        saveDone = true;
        DataSyncManager.getInstance().startSync();
    }

    private void saveDraftAsync() {
        Thread t = new Thread(() -> saveDraftData());
        t.start();
    }

    /**
     * Skipped while the label is already visible, so overlapping auto-saves show one label. For
     * example, an interval of 5 saved at 14:03:20 shows the interval and that time. The label
     * fades in over 500 ms and hides 15 s after the fade ends.
     */
    private void showAutoSaveInfo() {
        if (infoTV.getVisibility() == View.VISIBLE) {
            // 防止重叠显示
            return;
        }
        infoTV.setVisibility(View.VISIBLE);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        String time = formatter.format(date);
        infoTV.setText("每" + DraftToolSettings.autoSaveInterval + "分钟自动保存 " + time);

        // 设置动画
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);  // 动画时长（单位：毫秒）
        // 动画结束 15 秒后隐藏
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoTV.setVisibility(View.VISIBLE);  // 动画开始时显示 View
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(() -> hideInfo(), 15 * 1000);
            }

            private void hideInfo() {
                if (infoTV != null) {
                    infoTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // 启动动画
        infoTV.startAnimation(animation);
    }

    /** 预览图生成后更新预览框与层级 */
    private void onPreviewGenerated(Map<String, Object> data) {
        Bitmap preview = (Bitmap) data.get("bmp");
        DraftItem shell = (DraftItem) data.get("shellInfo");
        updatePreviewRect(preview);
        updatePreviewLevels(shell);
    }

    /**
     * Walks up from the shell, counting each step where the shell is a child, and builds that many
     * rows plus one. For example, two child steps give three rows numbered 1 to 3, the last
     * highlighted. A single row is cleared, so the root shows no list.
     */
    private void updatePreviewLevels(DraftItem shell) {
        int k = 0;
        DraftItem sd = shell;
        while (sd.hasParent()) {
            if (sd.isChild()) {
                k += 1;
            }
            sd = sd.getShell();
        }
        List<Integer> items = new ArrayList<>();
        for (int m = 0; m <= k; m++) {
            items.add(0);
        }
        if (items.size() == 1) {
            items.clear();
        }
        this.levelAdapter.setLevels(items);
        this.levelAdapter.notifyDataSetChanged();
        if (!items.isEmpty()){
            previewLevel.setSelection(items.size() - 1);
        }
    }

    /**
     * Builds random strokes for load testing. The width is Math.random() × (0.1 − 10) + 10, so it
     * lies in (0.1, 10], times the canvas scale. placement 1 starts each stroke anywhere on
     * screen, and 2 starts it in a circle of radius height/3 at the centre.
     */
    final List<DraftStroke> generateTestElements(int placement) {
        List<DraftStroke> nodes = new ArrayList<>();
        int k = TOOLS.dip2px(getBaseContext(), 10f);
        for (int i = 0; i < testElementCount; i++) {
            double min = 10;
            float f = (float) (Math.random() * (0.1 - min) + min) * canvas.getCanvasScale();
            List<CGPoint> points = new ArrayList<>();
            for (int j = 0; j < testPointCount; j++) {
                if (j == 0) {
                    if (placement == 1) {
                        float sx = new Random().nextInt(canvas.getWidth());
                        float sy = new Random().nextInt(canvas.getHeight());
                        points.add(new CGPoint(sx, sy));
                    } else if (placement == 2) {
                        double[] bp = randomPointInCircle(canvas.getHeight() / 3f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                        float sx = (float) bp[0];
                        float sy = (float) bp[1];
                        points.add(new CGPoint(sx, sy));
                    }
                } else {
                    // Each point moves from the previous one by a random step in [−k/2, k − 1 −
                    // k/2]. For k = 30 px the step lies in [−15, 14]. placement must be 1 or 2, so
                    // that a first point exists for get(j - 1).
                    int half = k / 2;
                    float sx = points.get(j - 1).x + (new Random().nextInt(k) - half);
                    float sy = points.get(j - 1).y + (new Random().nextInt(k) - half);
                    points.add(new CGPoint(sx, sy));
                }
            }
            DraftStroke stroke = new DraftStroke(canvas.currentShell, DraftToolSettings.penSize, DraftToolSettings.presetPenColors()[new Random().nextInt(DraftToolSettings.presetPenColors().length)], f, canvas.filterInViewport(points));
            stroke.index = nodes.size();
            nodes.add(stroke);
            // Posts one progress message per stroke, so the loading bar text counts up to
            // testElementCount.
            RxBus.getInstance().post(new MessageEvent(R.string.notify_loading_bar_msg, "生成 " + i + " / " + testElementCount));
        }
        return nodes;
    }

    /**
     * 更新预览框
     */
    private void updatePreviewRect(Bitmap preview) {
        this.previewImg.setImageBitmap(preview);

        CGPoint c0 = canvas.screenToWorld(new CGPoint(0f, 0f));
        CGPoint c1 = canvas.screenToWorld(new CGPoint(canvas.getWidth(), canvas.getHeight()));
        // 当前屏幕在画布坐标系中的区域
        RectF rectF = new RectF(c0.x, c0.y, c1.x, c1.y);

        int cf_16 = 50000; // 画布坐标半宽

        float offsetXRatio = (rectF.left + cf_16) / (cf_16 * 2);
        float offsetYRatio = (rectF.top + cf_16) / (cf_16 * 2);
        float rightRatio = (rectF.right + cf_16) / (cf_16 * 2);
        float bottomRatio = (rectF.bottom + cf_16) / (cf_16 * 2);

        int maxSizePx = TOOLS.dip2px(getBaseContext(), 100f); // 100dp的预览尺寸
        float maxSize = maxSizePx;

        // 根据相对值设置矩形位置和尺寸
        float offsetX = Math.max(0f, offsetXRatio * maxSize);
        float offsetY = Math.max(0f, offsetYRatio * maxSize);
        float right = Math.min(maxSize, rightRatio * maxSize);
        float bottom = Math.min(maxSize, bottomRatio * maxSize);

        int w0 = Math.round(right - offsetX);
        int h0 = Math.round(bottom - offsetY);

        int size5dp = TOOLS.dip2px(getBaseContext(), 5f);
        int sizeRatio = w0 / maxSizePx;
        float scaleRatio;

        // Below 5 dp the box is replaced by a fully opaque 5 dp rounded square centred on the
        // view. Otherwise a rounded box is drawn at alpha 0.54, with a corner radius of one
        // twelfth of its width.
        if (w0 < size5dp) {
            // 可视区域太小时，用一个小圆点标出位置
            float offset1 = size5dp / 2f;

            offsetX = offsetX + w0 / 2f - offset1;
            offsetY = offsetY + h0 / 2f - offset1;

            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor(R.color.CELLSELECTED));
            background.setStroke(size5dp / 4, getColor(R.color.TEXT));
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(offset1);
            previewRect.setBackground(background);

            scaleRatio = 1.0f;
            h0 = size5dp;
            w0 = h0;
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor(R.color.TEXT));
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(w0 / 12f);
            previewRect.setBackground(background);

            scaleRatio = 0.54f;
        }

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) previewRect.getLayoutParams();
        params1.width = w0;
        params1.height = h0;
        previewRect.setLayoutParams(params1);
        previewRect.setX(offsetX);
        previewRect.setY(offsetY);
        previewRect.setAlpha(scaleRatio);
    }

    /**
     * 在菜单按钮下方弹出手稿导航
     */
    private void bindListeners() {
        if (this.draftNavPopup == null) {
            this.draftNavPopup = new DraftFindPopup(this, currentShell);
        } else {
            this.draftNavPopup.loadItems(currentShell);
            this.draftNavPopup.refreshList();
        }
        // 求出控件左上角屏幕坐标
        int[] location = new int[2];
        dropMenuBtn.getLocationInWindow(location);
        int y = location[1];

        y += dropMenuBtn.getHeight();
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        int x = dm.widthPixels;
        x -= DraftFindPopup.getPopupWidth(getBaseContext());
        x -= TOOLS.dip2px(getBaseContext(), 20f);
        this.draftNavPopup.showAtLocation(dropMenuBtn, Gravity.NO_GRAVITY, x, y);

        this.draftNavPopup.setSelectListener((ele) -> openShellElement(ele));
    }

    /**
     * An element in the shell already on screen is simply zoomed to. An element in another shell
     * is loaded on a worker thread, bracketed by load events that show and hide the bar.
     */
    private void openShellElement(DraftElement element) {
        DraftItem shell = element.getShell();
        if (shell == null) {
            return;
        }
        if (shell.equals(canvas.currentShell)) {
            canvas.zoomFocusElement(element);
            return;
        }
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_start, ""));
        new Thread(() -> loadShellAsync(shell, element)).start();
    }

    /**
     * Loads the shell's strokes only when isStrokeEmpty reports false. The matrix is reset to
     * identity before the shell is applied, so the previous shell's view does not carry over.
     */
    private void loadShellAsync(DraftItem shell, DraftElement element) {
        if (!shell.isStrokeEmpty()) {
            shell.loadStrokes();
        }
        canvas.canvasMatrix = new Matrix();
        canvas.setNowShell_And_UpdatePanZoom(shell);
        canvas.zoomFocusElement(element);
        RxBus.getInstance().post(new MessageEvent(R.string.notify_draft_load_data_done, ""));
    }

    /**
     * Cancels any running timer before replacing it, so only one auto-save cycle is counted down
     * at a time.
     */
    private void startAutoSaveTimer() {
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
        }
        autoSaveTimer = newAutoSaveTimer();
        autoSaveTimer.start();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_draft_main);
        mBinder = ButterKnife.bind(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        DraftToolSettings.load(getBaseContext());
        setupTransparentSurface(canvas);
        setupTransparentSurface(canvasFont);
        setupTransparentSurface(canvasPredict);

        motionPredictor = MotionPredictor.create(canvas);

        // Starts with five placeholder rows until the first preview event replaces them through
        // updatePreviewLevels.
        this.levelAdapter = new LevelPreviewAdapter(getBaseContext(), new ArrayList<>(Arrays.asList(0, 0, 1, 0, 0)));
        this.previewLevel.setAdapter(levelAdapter);
        bindListenersAll();

        // ===================== 初始化数据 =====================
        this.rootUuid = getIntent().getStringExtra("rootUUID");
        if (TextUtils.isEmpty(this.rootUuid)) {
            Toasty.error(getBaseContext(), "没有提供根视图 rootUUID", Toast.LENGTH_SHORT, true).show();
            finish();
        }
        this.canvas.setCacheBitmapImageView(cacheBitmapCent);
        this.targetUuid = getIntent().getStringExtra("targetUUID");
        if (TextUtils.isEmpty(this.targetUuid)) {
            this.targetUuid = "";
        }

        setupTestButton();
    }

    /**
     * The button is hidden, but its label shows the stroke count and its click generates strokes
     * through onAddTestClick.
     */
    private void setupTestButton() {
        // 测试用按钮，默认隐藏
        Button btn = (Button) findViewById(R.id.add_dataBtn);
        btn.setVisibility(View.GONE);
        btn.setText("添加测试元素:" + this.testElementCount);
        btn.setOnClickListener((view) -> onAddTestClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("hantu", "=============");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (roleDialog != null && roleDialog.isVisible()) {
                    roleDialog.applyPickedImage(data);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (canvasMenuPopup != null) {
            canvasMenuPopup.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (penTimer != null) {
            penTimer.cancel();
            penTimer = null;
        }
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.canvas.setOnTouchListener(canvasTouchListener);
        // 从富文本稿等页面返回时刷新
        loadPendingRt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.canvas != null) {
                if (this.canvas.currentShell != null) {
                    if (this.canvas.currentShell.equals(currentShell)) {
                        showExitConfirm();
                        return true;
                    }
                    if (!atRootFlag) {
                        this.canvas.zoomToMinimum();
                        atRootFlag = true;
                        return true;
                    }
                    // 返回上一层画布
                    if (this.canvas.currentShell.isChild()) {
                        if (shellMenuPopup != null && shellMenuPopup.isShowing()) {
                            shellMenuPopup.dismiss();
                        }
                        canvas.enterParent(this.canvas.currentShell);
                        atRootFlag = false;
                        return true;
                    }
                    showExitConfirm();
                    return true;
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decodes the placeholder, copies it into a mutable RGB_565 bitmap and resizes it to a square
     * previewMaxWidth on each side.
     */
    public static Bitmap loadPlaceholderPreview() {
        Resources res = DataSyncManager.getInstance().context.getResources();
        Bitmap placeholder = BitmapFactory.decodeResource(res, R.drawable.draft_no_preview);
        placeholder = placeholder.copy(Bitmap.Config.RGB_565, true);
        int sz = DraftToolSettings.previewMaxWidth;
        return TOOLS.bitmapResize(placeholder, sz, sz);
    }

    /**
     * Returns null on a miss, so callers must handle a missing preview.
     */
    public static Bitmap getCachedPreview(String uuid) {
        if (previewBitmapCache.containsKey(uuid)) {
            Bitmap cached = previewBitmapCache.get(uuid);
            return cached;
        }
        return null;
    }

    /** 画布边缘的返回上级/拓展画布菜单 */
    private void showEleMenuDetail() {
        if (shellMenuPopup != null && shellMenuPopup.isShowing()) {
            return;
        }
        boolean back = canvas.currentShell.isChild();
        String s_ReturnUpperlevel = "点击拓展画布";
        if (back) {
            s_ReturnUpperlevel = "返回上级";
        }
        shellMenuPopup = new DraftPopMenu(this);
        shellMenuPopup.addItem(getBaseContext(), s_ReturnUpperlevel, 200, false, 0);
        CGPoint point = new CGPoint(canvas.getWidth() / 2f, canvas.getHeight() * 0.9f);
        shellMenuPopup.showAt(canvas, point);
        shellMenuPopup.setListener((item) -> onShellMenuPick(back, item));
    }

    /**
     * The decision made when the menu opened is passed in, so the action matches the label: enter
     * the parent, or begin creating a parent.
     */
    private void onShellMenuPick(boolean back, int menuItem) {
        if (menuItem == 0) {
            if (back) {
                canvas.enterParent(canvas.currentShell);
            } else {
                canvas.beginCreateParent();
            }
        }
        canvas.postDelayed(() -> shellMenuPopup.dismiss(), 50);
    }

    /**
     * Only the number of entries matters: each row shows its position plus one, and the last row
     * gets the selected background. The Integer values themselves are not displayed.
     */
    private static class LevelPreviewAdapter extends BaseAdapter {
        List<Integer> levelItems;
        LayoutInflater inflater;

        public LevelPreviewAdapter(Context context, List<Integer> nodes) {
            this.levelItems = nodes;
            this.inflater = LayoutInflater.from(context);
        }

        public void setLevels(List<Integer> levels) {
            this.levelItems = levels;
        }

        @Override
        public int getCount() {
            return levelItems.size();
        }

        @Override
        public Object getItem(int position) {
            return levelItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Integer.hashCode returns the value itself, so with the all-zero lists built in
            // updatePreviewLevels every row has id 0.
            return levelItems.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewRoot;
            LevelViewHolder holder;
            // Reuses convertView and its tagged holder when one is given, so findViewById runs
            // only for newly inflated rows.
            if (convertView == null) {
                holder = new LevelViewHolder();
                viewRoot = inflater.inflate(R.layout.cell_draft_level_preview, null);
                holder.levelBg = (LinearLayout) viewRoot.findViewById(R.id.draft_preview_level_bg);
                holder.levelText = (TextView) viewRoot.findViewById(R.id.draft_preview_level_selected);
                viewRoot.setTag(holder);
            } else {
                holder = (LevelViewHolder) convertView.getTag();
                viewRoot = convertView;
            }
            if (position == levelItems.size() - 1) {
                holder.levelBg.setBackground(ContextCompat.getDrawable(viewRoot.getContext(), R.drawable.radius_draft_cell_level_selected));
            } else {
                holder.levelBg.setBackground(ContextCompat.getDrawable(viewRoot.getContext(), R.drawable.radius_draft_cell_level_nor));
            }
            holder.levelText.setText(String.valueOf(position + 1));

            return viewRoot;
        }

        class LevelViewHolder {
            public LinearLayout levelBg;
            public TextView levelText;
        }
    }
}
