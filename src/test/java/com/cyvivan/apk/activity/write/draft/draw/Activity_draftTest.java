/*
 * Exercises the handwritten canvas screen end to end under Robolectric with native graphics. Each
 * test stores a book and a fresh canvas row, then opens the activity with the intent extras the
 * note list uses. It fires the surface-changed callback through the canvas shadow and waits until
 * a shell and a cache bitmap exist. Gestures are built as MotionEvents with explicit tool types
 * and timestamps and sent straight to the canvas view. Popups are driven with a frame-bounded
 * loop, because a selected element keeps reposting its redraw. Results are checked on the live
 * shell, on the stored row (read after clearing the DAO session) and on the stored tool-settings
 * JSON.
 */
package com.cyvivan.apk.activity.write.draft.draw;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_For_Role;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.ModelDraftElement;
import com.cyvivan.apk.activity.write.draft.draw.pop_menu.PopDraftSetting;
import com.cyvivan.apk.activity.write.map.mapFun.PopSelectBasicModel;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftItem;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftShape;
import com.cyvivan.apk.activity.write.draft.draw.helper.DraftToolSettings;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;

import com.alibaba.fastjson.JSON;
import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.draft.draw.draft_model.DraftStroke;
import com.cyvivan.apk.activity.write.draft.draw.helper.DrawGeometry;
import com.cyvivan.apk.activity.write.draft.draw.view.DraftSurfaceView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.utils.CGPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The handwritten canvas as the note list opens it (rootUUID = the draft, targetUUID = ""), driven
 * by the MotionEvents a stylus or finger gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_draftTest {

    /**
     * Used directly only by the test that stores a second canvas of its own.
     */
    private String bookUuid;
    /**
     * A fresh canvas row per test; its uuid is the rootUUID every open call passes.
     */
    private book_drafts draft;

    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("测试书");
        // Stored with insertModel rather than insertAndSync; only the sync test needs a server
        // round trip, and it starts one from the menu.
        DataSyncManager.getInstance().insertModel(book, false);
        bookUuid = book.getUuid();
        // As the note list's "＋新手写" stores a new canvas.
        draft = book_drafts.initWithBook_uuid(bookUuid);
        draft.setTitle("第一张草图");
        DataSyncManager.getInstance().insertModel(draft, false);
    }

    /** The tool settings are static: each test starts from the pen with the default look. */
    @After
    public void restoreToolSettings() {
        // DraftToolSettings fields are static, so a width, grid or finger setting picked in one
        // test would otherwise carry into the next test's canvas.
        DraftToolSettings.lastUseTool = Activity_draft.ToolMode.PEN.ordinal();
        DraftToolSettings.isShowGridBG = false;
        DraftToolSettings.penSize = 3;
        DraftToolSettings.defaultPenColor = "#212121";
        DraftToolSettings.isUseFingerDraw = false;
    }

    @Test
    public void penStrokeIsSavedOnExitAndReadBackOnReopen() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        // A stylus stroke that runs 240 px across and 60 px down through the middle of the canvas.
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f + 60, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(1, page.canvas.currentShell.strokes.size());
        List<CGPoint> drawn = page.canvas.currentShell.strokes.get(0).getPoints();

        saveAndExit(page);

        // Read through getModelByUuid after the page has finished, so it reflects what the save
        // wrote.
        book_drafts stored = (book_drafts) DataSyncManager.getInstance().getModelByUuid(draft.getUuid());
        List<DraftStroke> parsed = new ArrayList<>();
        // stroke_data is JSON holding a list of strokes; loadAll fills parsed with one DraftStroke
        // per entry.
        DraftStroke.loadAll(null, JSON.parseObject(stored.getStroke_data(), List.class), parsed);
        assertEquals(1, parsed.size());
        // The list's thumbnail of the canvas.
        assertNotNull(DrawGeometry.loadBitmap(draft.getUuid(), DraftSurfaceView.CaptureScope.NOW_SCREEN,
                RuntimeEnvironment.getApplication(), Bitmap.CompressFormat.JPEG));

        // A second activity on the same row must rebuild the stroke from storage, with the same
        // point count and the same last point to within 0.01 px.
        Activity_draft again = open(draft.getUuid());
        assertEquals(1, again.canvas.currentShell.strokes.size());
        List<CGPoint> read = again.canvas.currentShell.strokes.get(0).getPoints();
        assertEquals(drawn.size(), read.size());
        CGPoint last = drawn.get(drawn.size() - 1);
        assertEquals(last.x, read.get(read.size() - 1).x, 0.01f);
        assertEquals(last.y, read.get(read.size() - 1).y, 0.01f);
    }


    @Test
    public void eraserWipesTheStrokeItCrosses() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        // A horizontal stroke, then an eraser drag from 80 px above to 80 px below the middle, so
        // the two paths cross at the centre.
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(1, page.canvas.currentShell.strokes.size());

        page.toolEraserBtn.performClick();
        drag(page, w / 2f, h / 2f - 80, w / 2f, h / 2f + 80, MotionEvent.TOOL_TYPE_STYLUS);

        assertEquals(0, page.canvas.currentShell.strokes.size());
    }

    @Test
    public void undoTakesTheStrokeBackAndRedoRestoresIt() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f, MotionEvent.TOOL_TYPE_STYLUS);

        page.undoBtn.performClick();
        // Undo and redo take effect through the main looper, so it is drained before each count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page.canvas.currentShell.strokes.size());

        page.redoBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.canvas.currentShell.strokes.size());
    }

    @Test
    public void selectorLassoSelectsTheStrokeInside() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        // An 80 px stroke (from 40 px left of centre to 40 px right) lies wholly inside the
        // radius-100 loop drawn next, so the lasso encloses every point.
        drag(page, w / 2f - 40, h / 2f, w / 2f + 40, h / 2f, MotionEvent.TOOL_TYPE_STYLUS);

        page.toolSelectorBtn.performClick();
        lasso(page, w / 2f, h / 2f, 100);

        assertTrue(page.canvas.hasSelection());
    }

    @Test
    public void penWidthPickedInTheToolMenuIsUsedForTheNextStroke() {
        Activity_draft page = open(draft.getUuid());
        page.dropMenuBtn.performClick();
        // The drop menu is shown after a short delay, so 50 ms pass before the popup is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        click(latestPopup(), "8");

        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f, MotionEvent.TOOL_TYPE_STYLUS);

        // The width picked from the menu becomes the stroke's width and is also written to the
        // stored tool settings, checked as the compact JSON text "penSize":8.
        assertEquals(8f, page.canvas.currentShell.strokes.get(0).getStrokeWidth(), 0.001f);
        assertTrue(storedToolSettings().contains("\"penSize\":8"));
    }

    @Test
    public void gridIsShownFromTheMoreMenuAndKept() {
        Activity_draft page = open(draft.getUuid());
        page.findViewById(R.id.draft_more_btn).performClick();
        click(latestPopup(), "显示网格");

        assertTrue(DraftToolSettings.isShowGridBG);
        assertTrue(storedToolSettings().contains("\"isShowGridBG\":true"));
    }

    @Test
    public void anchorIsPlacedFromTheLongPressMenuAndListedByFind() {
        Activity_draft page = open(draft.getUuid());
        // The anchor is placed through the long-press menu, a name dialog and commit.
        placeAnchor(page, "井口");

        List<DraftShape> anchors = new ArrayList<>();
        for (Object e : page.canvas.currentShell.elements) {
            if (e instanceof DraftShape) anchors.add((DraftShape) e);
        }
        assertEquals(1, anchors.size());
        assertEquals("井口", anchors.get(0).getTitle());

        page.dropMenuBtn.performClick();
        frames(50);
        click(latestPopup(), "查找元素");
        ListView found = latestPopup().getContentView().findViewById(R.id.pop_draft_find_model_lv);
        // The find popup lists the canvas elements; one anchor means one row.
        assertEquals(1, found.getAdapter().getCount());
    }

    @Test
    public void anAnchorNamedWithQuotesIsStoredSoItCanBeReadBack() {
        Activity_draft page = open(draft.getUuid());
        // The name holds double quotes, which the stored JSON must escape to read back.
        placeAnchor(page, "\"井\"口");
        // Selection is cleared before leaving so the exit runs with no selected element.
        page.canvas.clearSelection();
        saveAndExit(page);

        // read as DraftItem reads the marks when the canvas opens
        Map<?, ?> other = JSON.parseObject(storedDraft().getOther_data(), Map.class);
        // The mark list is stored as a JSON string inside the other_data map, so it is parsed a
        // second time; the quotes must survive both levels.
        List<?> marks = JSON.parseObject((String) other.get(DraftItem.KEY_MARK_LIST), List.class);
        assertEquals(1, marks.size());
        assertEquals("\"井\"口", DraftShape.fromList(null, (List<Object>) marks.get(0)).getTitle());
    }

    @Test
    public void anAnchorWithoutNameIsRefused() {
        Activity_draft page = open(draft.getUuid());
        longPress(page, page.canvas.getWidth() / 2f, page.canvas.getHeight() / 2f);
        click(latestPopup(), "添加");
        click(latestPopup(), "锚");
        // Commit is pressed without typing a name into the dialog.
        inputDialog(page).getView().findViewById(R.id.pop_input_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请输入锚点名称", ShadowToast.getTextOfLatestToast());
        // No DraftShape may be added when the name is refused.
        for (Object e : page.canvas.currentShell.elements) {
            assertFalse(e instanceof DraftShape);
        }
    }

    @Test
    public void saveAndSyncSendsTheStrokes() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f, MotionEvent.TOOL_TYPE_STYLUS);

        // The shell is kept by reference so the wait below can tell when the canvas has loaded a
        // new one.
        Object shown = page.canvas.currentShell;
        page.findViewById(R.id.draft_more_btn).performClick();
        click(latestPopup(), "刷新同步");
        // The sync runs off the test thread; this polls until the row is clean, has a USN above 0
        // and holds stroke data.
        AppTestSupport.waitFor(() -> {
            book_drafts row = storedDraft();
            return row.getIs_dirty() == 0 && row.getUSN() > 0 && !TextUtils.isEmpty(row.getStroke_data());
        });
        // After the sync the canvas reads the draft again.
        AppTestSupport.waitFor(() -> page.canvas.currentShell != shown && !page.loading);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.canvas.currentShell.strokes.size());

        List<DraftStroke> parsed = new ArrayList<>();
        DraftStroke.loadAll(null, JSON.parseObject(storedDraft().getStroke_data(), List.class), parsed);
        assertEquals(1, parsed.size());
    }

    @Test
    public void fingerDrawingTurnedOnInTheSettingsDrawsWithAFinger() {
        Activity_draft page = open(draft.getUuid());
        page.findViewById(R.id.draft_more_btn).performClick();
        click(latestPopup(), "设置画布");
        PopDraftSetting settings = dialogOf(page, PopDraftSetting.class);
        // The switch toggles finger drawing; the commit button stores the setting, checked as
        // "isUseFingerDraw":true.
        settings.getView().findViewById(R.id.draft_setting_sw_finger_drag).performClick();
        settings.getView().findViewById(R.id.draft_setting_commit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedToolSettings().contains("\"isUseFingerDraw\":true"));

        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        // The same stroke as in the pen tests, but reported with the finger tool type.
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f, MotionEvent.TOOL_TYPE_FINGER);

        assertEquals(1, page.canvas.currentShell.strokes.size());
    }

    @Test
    public void existingRoleIsPlacedFromThePicker() {
        // The role is stored before the canvas opens, so the picker lists it as its first row.
        roles role = roles.initWithBook_uuid(draft.getBook_uuid(), "");
        role.setTitle("井边老人");
        DataSyncManager.getInstance().insertModel(role, false);
        Activity_draft page = open(draft.getUuid());

        longPress(page, page.canvas.getWidth() / 2f, page.canvas.getHeight() / 2f);
        click(latestPopup(), "添加");
        click(latestPopup(), "设");
        latestPopup().getContentView().findViewById(R.id.pop_sl_create_select).performClick();
        frames(100);
        PopSelectBasicModel picker = dialogOf(page, PopSelectBasicModel.class);
        ListView rows = picker.getView().findViewById(R.id.pop_sl_select_model_lv);
        // performItemClick selects row 0 and the commit button places the selection on the canvas.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        picker.getView().findViewById(R.id.pop_sl_select_model_commit).performClick();
        frames(100);

        List<String> placed = new ArrayList<>();
        for (Object e : page.canvas.currentShell.elements) {
            if (e instanceof ModelDraftElement) placed.add(((ModelDraftElement) e).getModel().getUuid());
        }
        // Exactly one placed model element, and it must be the stored role, matched by uuid.
        assertEquals(java.util.Collections.singletonList(role.getUuid()), placed);
    }

    @Test
    public void roleAvatarNeedsVip() {
        Activity_draft page = open(draft.getUuid());
        longPress(page, page.canvas.getWidth() / 2f, page.canvas.getHeight() / 2f);
        click(latestPopup(), "添加");
        click(latestPopup(), "设");
        latestPopup().getContentView().findViewById(R.id.pop_sl_create_new).performClick();
        frames(100);

        // Tapping the avatar field of the new-role dialog is what must be refused for this user.
        dialogOf(page, PopInputFragment_For_Role.class).getView().findViewById(R.id.pop_input_for_role_head_image).performClick();

        assertEquals(page.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreThan100InspirationsStopANonVipUserAddingOne() {
        // The loop runs from 0 to 100 inclusive, storing 101 inspirations, one more than the
        // hundred the toast names.
        for (int i = 0; i <= 100; i++) {
            inspirations idea = inspirations.initWithBook_uuid(draft.getBook_uuid());
            idea.setBrief("灵感" + i);
            DataSyncManager.getInstance().insertModel(idea, false);
        }
        Activity_draft page = open(draft.getUuid());
        longPress(page, page.canvas.getWidth() / 2f, page.canvas.getHeight() / 2f);
        click(latestPopup(), "添加");
        click(latestPopup(), "感");
        latestPopup().getContentView().findViewById(R.id.pop_sl_create_new).performClick();
        frames(100);

        assertEquals("条数已超100条" + page.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        // The classify dialog for a new inspiration must not have been opened.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof PopInputFragment_WithClassifyView);
        }
    }

    @Test
    public void pinchZoomsUntilTheZoomLockIsSet() {
        Activity_draft page = open(draft.getUuid());
        float cx = page.canvas.getWidth() / 2f, cy = page.canvas.getHeight() / 2f;
        float before = page.canvas.getCanvasScale();
        // Fingers spread from 40 px to 120 px apart around the centre, which must raise the scale.
        pinch(page, cx, cy, 40, 120);
        float zoomed = page.canvas.getCanvasScale();
        assertTrue(zoomed > before);

        // Tapping previewContent toggles the zoom lock and announces it with a toast.
        page.previewContent.performClick();
        assertEquals("禁止缩放", ShadowToast.getTextOfLatestToast());
        pinch(page, cx, cy, 40, 120);

        // With the lock set, the same pinch must leave the scale exactly where the first pinch
        // left it, to within 0.0001.
        assertEquals(zoomed, page.canvas.getCanvasScale(), 0.0001f);
    }

    @Test
    public void aMissingDraftClosesTheLoadingBar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_draft.class);
        intent.putExtra("rootUUID", "no-such-draft");
        intent.putExtra("targetUUID", "");
        // Built by hand instead of with open, because open waits for a shell that a missing row
        // never produces.
        Activity_draft page = Robolectric.buildActivity(Activity_draft.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCanvasSurfaceView surface = Shadow.extract(page.canvas);
        // The surface-changed callback is fired through the shadow with the view's own size, just
        // as open does.
        surface.getBitmapHolder().emitSurfaceChanged(page.canvas.getWidth(), page.canvas.getHeight());
        shadowOf(Looper.getMainLooper()).idle();

        // Loading must end and the latest dialog, the loading bar, must be closed, even though no
        // shell was made.
        AppTestSupport.waitFor(() -> !page.loading && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(page.canvas.currentShell);
    }

    @Test
    public void aDraftWithoutStrokeDataOpensAndShowsItsShell() {
        book_drafts synced = book_drafts.initWithBook_uuid(bookUuid);
        synced.setTitle("同步来的草图");
        // A null stroke_data stands for a row with no strokes at all.
        synced.setStroke_data(null);
        DataSyncManager.getInstance().insertModel(synced, false);

        Activity_draft page = open(synced.getUuid());

        assertEquals(synced.getUuid(), page.canvas.currentShell.getUuid());
        assertTrue(page.canvas.currentShell.strokes.isEmpty());
        // A shell with no strokes still gets a preview bitmap.
        assertNotNull(page.canvas.currentShell.previewBitmap);
        AppTestSupport.waitFor(() -> !page.loading && !ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------------------------------

    /** Starts the canvas as ActivityNoteList.openDraftEditor does and waits until the draft is shown. */
    private Activity_draft open(String rootUuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_draft.class);
        intent.putExtra("rootUUID", rootUuid);
        intent.putExtra("targetUUID", "");
        // setup runs create, start and resume before the looper is drained.
        ActivityController<Activity_draft> controller = Robolectric.buildActivity(Activity_draft.class, intent).setup();
        Activity_draft page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCanvasSurfaceView surface = Shadow.extract(page.canvas);
        // The canvas draws only after its surface exists, so the callback is fired here with the
        // view's own width and height.
        surface.getBitmapHolder().emitSurfaceChanged(page.canvas.getWidth(), page.canvas.getHeight());
        // waitFor polls until loading has produced both the shell and the cache bitmap.
        AppTestSupport.waitFor(() -> page.canvas.currentShell != null && page.canvas.cacheBitmap != null);
        return page;
    }

    /** Long-presses the middle of the canvas and adds an anchor with the name through the menu. */
    private static void placeAnchor(Activity_draft page, String name) {
        longPress(page, page.canvas.getWidth() / 2f, page.canvas.getHeight() / 2f);
        click(latestPopup(), "添加");
        click(latestPopup(), "锚");
        PopInputFragment input = inputDialog(page);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText(name);
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        // frames is used instead of idle, because the new anchor stays selected and keeps
        // reposting its outline.
        frames(100);
    }

    /** A press, ten moves and a release from (x0, y0) to (x1, y1). */
    private static void drag(Activity_draft page, float x0, float y0, float x1, float y1, int toolType) {
        // Worked case for the usual stroke: x runs from w/2-120 to w/2+120 in ten moves of 24 px,
        // each 16 ms apart, and the release comes at 200 ms.
        long down = SystemClock.uptimeMillis();
        page.canvas.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x0, y0, toolType));
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            page.canvas.dispatchTouchEvent(event(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, toolType));
        }
        page.canvas.dispatchTouchEvent(event(down, down + 200, MotionEvent.ACTION_UP, x1, y1, toolType));
        // The drained looper lets any posted handling of the stroke finish before the caller
        // counts strokes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a one-pointer event with id 0 and the given tool type. The pressure and size of 1 and
     * the precision of 1 are fixed, and meta state, buttons, device, edge flags, source and flags
     * are all 0.
     */
    private static MotionEvent event(long downTime, long time, int action, float x, float y, int toolType) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1f;
        coords.size = 1f;
        return MotionEvent.obtain(downTime, time, action, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** A finger held still on the canvas until the long press fires, then lifted. */
    private static void longPress(Activity_draft page, float x, float y) {
        long down = SystemClock.uptimeMillis();
        page.canvas.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x, y, MotionEvent.TOOL_TYPE_FINGER));
        // 600 ms of looper time pass between down and up, with no move events, so the press stays
        // in place for the whole hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        page.canvas.dispatchTouchEvent(event(down, down + 600, MotionEvent.ACTION_UP, x, y, MotionEvent.TOOL_TYPE_FINGER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets ms pass frame by frame with a bounded number of tasks per frame: while something is
     * selected the canvas redraws its dashed outline by reposting itself without delay, so idle()
     * would never return.
     */
    private static void frames(long ms) {
        // Worked case: frames(100) runs seven 16 ms frames, advancing the clock 112 ms, and runs
        // at most 10 tasks in each frame.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // The cap of 10 tasks bounds the work even when a task keeps reposting itself with no
            // delay.
            for (int i = 0; i < 10 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Two fingers spread from from to to px apart around (cx, cy) over 400 ms. */
    private static void pinch(Activity_draft page, float cx, float cy, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone; the second joins 10 ms later as pointer index 1,
        // shifted into the action.
        page.canvas.dispatchTouchEvent(twoFingers(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        page.canvas.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        // Ten moves from 170 ms to 350 ms widen the gap in equal steps; from 40 to 120 px, each
        // step adds 8 px.
        for (int i = 1; i <= 10; i++) {
            page.canvas.dispatchTouchEvent(twoFingers(down, down + 150 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy,
                    from + (to - from) * i / 10f));
        }
        // Pointer index 1 lifts first, then the last finger at 410 ms, so the gesture ends as two
        // separate releases.
        page.canvas.dispatchTouchEvent(twoFingers(down, down + 400, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
        page.canvas.dispatchTouchEvent(twoFingers(down, down + 410, MotionEvent.ACTION_UP, 1, cx, cy, to));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static MotionEvent twoFingers(long downTime, long time, int action, int count, float cx, float cy, float gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the gap to the left of cx and pointer 1 half the gap to the
            // right, both on the same y.
            coords[i].x = cx + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = cy;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(downTime, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** A closed loop of radius r around (cx, cy) drawn with the stylus. */
    private static void lasso(Activity_draft page, float cx, float cy, float r) {
        long down = SystemClock.uptimeMillis();
        // The loop starts at angle 0 and takes 24 steps of 15 degrees, so the last move and the
        // release return to the start point and close it.
        page.canvas.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, cx + r, cy, MotionEvent.TOOL_TYPE_STYLUS));
        for (int i = 1; i <= 24; i++) {
            double a = Math.PI * 2 * i / 24;
            page.canvas.dispatchTouchEvent(event(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), MotionEvent.TOOL_TYPE_STYLUS));
        }
        page.canvas.dispatchTouchEvent(event(down, down + 500, MotionEvent.ACTION_UP, cx + r, cy, MotionEvent.TOOL_TYPE_STYLUS));
    }

    /** Clicks the view with the text in the popup and lets the delayed reactions run. */
    private static void click(PopupWindow popup, String text) {
        View found = find(popup.getContentView(), text);
        assertNotNull(text, found);
        found.performClick();
        // 500 ms of frames let the popup's delayed reactions, such as opening the next menu or a
        // dialog, run before the caller goes on.
        frames(500);
    }

    private static PopInputFragment inputDialog(Activity_draft page) {
        return dialogOf(page, PopInputFragment.class);
    }

    /**
     * Returns the first added fragment of the type and fails the test at once when none is shown.
     */
    private static <T extends Fragment> T dialogOf(Activity_draft page, Class<T> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String storedToolSettings() {
        // The tool settings are read as JSON under the key held in
        // HT_APPSetting_draft_tool_setting; tests match substrings of that text.
        return DataSyncManager.getInstance().getLocalSettingJson(
                RuntimeEnvironment.getApplication().getString(R.string.HT_APPSetting_draft_tool_setting));
    }

    private book_drafts storedDraft() {
        // Clearing the session's cached entities makes load read the row from the database rather
        // than return an object held in memory.
        DataSyncManager.getInstance().daoSession.clear();
        return DataSyncManager.getInstance().daoSession.getBook_draftsDao().load(draft.getUuid());
    }

    /** Back on the top canvas asks "退出？"; confirming saves and closes the page. */
    private static void saveAndExit(Activity_draft page) {
        // Back is sent straight to onKeyDown, and the page must answer with its confirm popup
        // rather than closing.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.confirmPopup.isShowing());
        View commit = page.confirmPopup.getContentView().findViewById(R.id.pop_commit_commit);
        commit.performClick();
        // The page only finishes after the save, so waiting for isFinishing also waits for the
        // stored stroke data.
        AppTestSupport.waitFor(page::isFinishing);
        assertFalse(page.confirmPopup.isShowing());
    }
}
