package com.cyvivan.apk.activity.write.draft.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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

/**
 * The handwritten canvas as the note list opens it (rootUUID = the draft, targetUUID = ""), driven
 * by the MotionEvents a stylus or finger gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCanvasSurfaceView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_draftTest {

    private String bookUuid;
    private book_drafts draft;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        AppTestSupport.loginNewUser();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("测试书");
        DataSyncManager.getInstance().insertModel(book, false);
        bookUuid = book.getUuid();
        // As the note list's "＋新手写" stores a new canvas.
        draft = book_drafts.initWithBook_uuid(bookUuid);
        draft.setTitle("第一张草图");
        DataSyncManager.getInstance().insertModel(draft, false);
    }

    @Test
    public void penStrokeIsSavedOnExitAndReadBackOnReopen() {
        Activity_draft page = open(draft.getUuid());
        int w = page.canvas.getWidth(), h = page.canvas.getHeight();
        drag(page, w / 2f - 120, h / 2f, w / 2f + 120, h / 2f + 60, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(1, page.canvas.currentShell.strokes.size());
        List<CGPoint> drawn = page.canvas.currentShell.strokes.get(0).getPoints();

        saveAndExit(page);

        book_drafts stored = (book_drafts) DataSyncManager.getInstance().getModelByUuid(draft.getUuid());
        List<DraftStroke> parsed = new ArrayList<>();
        DraftStroke.loadAll(null, JSON.parseObject(stored.getStroke_data(), List.class), parsed);
        assertEquals(1, parsed.size());
        // The list's thumbnail of the canvas.
        assertNotNull(DrawGeometry.loadBitmap(draft.getUuid(), DraftSurfaceView.CaptureScope.NOW_SCREEN,
                RuntimeEnvironment.getApplication(), Bitmap.CompressFormat.JPEG));

        Activity_draft again = open(draft.getUuid());
        assertEquals(1, again.canvas.currentShell.strokes.size());
        List<CGPoint> read = again.canvas.currentShell.strokes.get(0).getPoints();
        assertEquals(drawn.size(), read.size());
        CGPoint last = drawn.get(drawn.size() - 1);
        assertEquals(last.x, read.get(read.size() - 1).x, 0.01f);
        assertEquals(last.y, read.get(read.size() - 1).y, 0.01f);
    }

    // ------------------------------------------------------------------------------------------

    /** Starts the canvas as ActivityNoteList.openDraftEditor does and waits until the draft is shown. */
    private Activity_draft open(String rootUuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_draft.class);
        intent.putExtra("rootUUID", rootUuid);
        intent.putExtra("targetUUID", "");
        ActivityController<Activity_draft> controller = Robolectric.buildActivity(Activity_draft.class, intent).setup();
        Activity_draft page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCanvasSurfaceView surface = Shadow.extract(page.canvas);
        surface.getBitmapHolder().emitSurfaceChanged(page.canvas.getWidth(), page.canvas.getHeight());
        try { // DEBUG
            AppTestSupport.waitFor(() -> page.canvas.currentShell != null && page.canvas.cacheBitmap != null);
        } catch (AssertionError e) { // DEBUG
            try { java.lang.reflect.Field f = Activity_draft.class.getDeclaredField("currentShell"); f.setAccessible(true);
                System.out.println("DEBUG loading=" + page.loading + " shell=" + f.get(page) + " canvasShell=" + page.canvas.currentShell + " cache=" + page.canvas.cacheBitmap + " w=" + page.canvas.getWidth());
            } catch (Exception x) { x.printStackTrace(); }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) { // DEBUG
                System.out.println("THREAD " + t.getKey().getName());
                for (StackTraceElement el : t.getValue()) System.out.println("    at " + el);
            }
            throw e;
        }
        return page;
    }

    /** A press, ten moves and a release from (x0, y0) to (x1, y1). */
    private static void drag(Activity_draft page, float x0, float y0, float x1, float y1, int toolType) {
        long down = SystemClock.uptimeMillis();
        page.canvas.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x0, y0, toolType));
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            page.canvas.dispatchTouchEvent(event(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, toolType));
        }
        page.canvas.dispatchTouchEvent(event(down, down + 200, MotionEvent.ACTION_UP, x1, y1, toolType));
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    /** Back on the top canvas asks "退出？"; confirming saves and closes the page. */
    private static void saveAndExit(Activity_draft page) {
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.confirmPopup.isShowing());
        View commit = page.confirmPopup.getContentView().findViewById(R.id.pop_commit_commit);
        commit.performClick();
        AppTestSupport.waitFor(page::isFinishing);
        assertFalse(page.confirmPopup.isShowing());
    }
}
