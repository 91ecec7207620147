/*
 * Exercises the time line screen through the workspace icon and direct touches on SLSurfaceView.
 * Each test stores roles, and once a chapter, with a time model built by onTimeLine; then
 * openByIcon or the long-press path opens the workspace once, starts the time line from the queued
 * intent and fires the surface callback so nodes are laid out. Taps are placed from the view's own
 * geometry: tool bar buttons from toolButtonSize, nodes from their touch rectangles once the
 * drawing thread has stopped moving them. Every page started is kept in opened so tearDown can
 * stop its drawing thread, and results are checked against rows reloaded after the DAO session is
 * cleared.
 */
package com.cyvivan.apk.activity.write.time_line;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopTimeLineDisplaySetting;
import com.cyvivan.apk.activity.view.PopTimeLineEditTimeNode;
import com.cyvivan.apk.activity.view.PopTimeLineSelectModel;
import com.cyvivan.apk.activity.view.PopTimeLineSelectRation;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.activity.write.draft.draw.ShadowCanvasSurfaceView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.SLTimeModel;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The time line, opened from the workspace's time line icon (a tap opens it, a long press first
 * asks which item to show), and used by touch on its surface.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_time_lineTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * A fixed base instant; events are placed whole days apart from it, so their order does not
     * depend on the clock.
     */
    private static final long T0 = 1600000000000L;

    private DataSyncManager dsm;
    private String bookUuid;
    private Activity_write_index workspace;
    /**
     * Filled by startTimeLine with every time line page the test opens, including the earlier one
     * when the screen is reopened.
     */
    private final List<Activity_time_line> opened = new ArrayList<>();

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    @After
    public void tearDown() {
        // The drawing thread would outlive the test.
        for (Activity_time_line page : opened) page.stopRefreshThread();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tapOnEmptyTimeCreatesASettingThere() {
        roles qing = onTimeLine("阿青", T0, 1);
        Activity_time_line page = openByIcon();
        SLSurfaceView line = line(page);
        assertEquals(1, line.nodes.size());

        // Left of the only node, above the axis.
        tap(line, line.getWidth() / 8f, line.getHeight() / 4f);
        tool(line, 0); // 设定
        popupClick(R.id.pop_sl_create_new);
        // The input dialog's commit creates the role at the tapped time and side of the axis.
        commitInput(page, "孤星", "剑客");

        roles added = storedRole("孤星");
        assertEquals(1L, added.getIs_on_time_line());
        SLTimeModel time = added.loadTimeModel();
        // The tap above the axis gives area 1, the same side as 阿青; the node-edit test shows the
        // lower side as -1.
        assertEquals(1L, time.getArea());
        // The tap was left of 阿青, so the new role starts earlier.
        assertTrue(time.getTimeStart() < qing.loadTimeModel().getTimeStart());
        assertEquals(2, line.nodes.size());
    }

    @Test
    public void longPressPicksTheItemThenNodeEditMovesItBelowTheAxis() {
        roles qing = onTimeLine("阿青", T0, 1);
        onTimeLine("阿黄", T0 + 3 * DAY, 1);
        openWorkspace();

        View icon = workspace.findViewById(R.id.ic_w_time_line);
        // A long press opens the picker instead of starting the time line directly.
        icon.performLongClick();
        settle();
        PopTimeLineSelectModel picker = dialog(workspace, PopTimeLineSelectModel.class);
        ListView list = picker.getDialog().findViewById(R.id.pop_sl_select_model_lv);
        // Both roles on the time line are offered.
        assertEquals(2, list.getAdapter().getCount());
        // A real row view from the adapter is passed with position 0, the first item.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();

        // The picked item's time line is now queued for start; the extra settle below is needed
        // before the tool bar acts on it.
        Activity_time_line page = startTimeLine();
        SLSurfaceView line = line(page);
        settle(); // the preselected item is located after the nodes are in

        // The located node is selected, so the tool bar's first button opens its menu.
        tool(line, 0);
        menu("节点编辑");
        PopTimeLineEditTimeNode editor = dialog(page, PopTimeLineEditTimeNode.class);
        // Choosing the bottom area and committing moves the node below the axis.
        editor.getDialog().findViewById(R.id.pop_tl_edit_tm_area_bottom).performClick();
        editor.getDialog().findViewById(R.id.pop_tl_edit_tm_commit).performClick();
        settle();

        assertEquals(-1L, roleWithUuid(qing.getUuid()).loadTimeModel().getArea());
    }

    @Test
    public void relationAddNextLinksTheNextTappedNode() {
        roles qing = onTimeLine("阿青", T0, 1);
        // 阿黄 lies below the axis two days later, so the link crosses sides.
        roles huang = onTimeLine("阿黄", T0 + 2 * DAY, -1);
        SLSurfaceView line = line(openByIcon());

        tapNode(line, qing.getUuid());
        tool(line, 1); // 关系
        PopTimeLineSelectRation relations = dialog(opened.get(0), PopTimeLineSelectRation.class);
        // add_next arms the relation so the next node tapped becomes the next event of the
        // selected one.
        relations.getDialog().findViewById(R.id.pop_sl_select_relation_add_next).performClick();
        settle();
        tapNode(line, huang.getUuid());

        // Both ends are written: next on 阿青, previous on 阿黄.
        assertEquals(huang.getUuid(), roleWithUuid(qing.getUuid()).loadTimeModel().getNextEventStr());
        assertEquals(qing.getUuid(), roleWithUuid(huang.getUuid()).loadTimeModel().getPrevEventStr());
    }

    @Test
    public void zoomIsKeptForTheNextOpening() {
        onTimeLine("阿青", T0, 1);
        Activity_time_line page = openByIcon();
        SLSurfaceView line = line(page);
        // A mouse has no pinch, so the zoom buttons come up.
        long now = SystemClock.uptimeMillis();
        // A single mouse click at (5, 5) makes the zoom buttons visible.
        line.dispatchTouchEvent(mouse(now, MotionEvent.ACTION_DOWN));
        line.dispatchTouchEvent(mouse(now + 30, MotionEvent.ACTION_UP));
        settle();
        View zoomIn = page.findViewById(R.id.map_zoomAddBtn);
        assertEquals(View.VISIBLE, zoomIn.getVisibility());
        // Read before the click; one click of zoom in is expected to multiply it by 1.2.
        float before = line.targetZoom;
        zoomIn.performClick();
        // Leaving the page is what keeps the zoom for the next opening.
        page.onBackPressed();
        settle();

        SLSurfaceView again = line(openByIcon());
        // Tolerance is 0.1 % of the old value: from 1.0 the reopened zoom must be within 0.001 of
        // 1.2.
        assertEquals(before * 1.2f, again.targetZoom, before * 0.001f);
    }

    @Test
    public void displaySettingHidesTheRoles() {
        onTimeLine("阿青", T0, 1);
        // A chapter on the time line one day after 阿青, so one node remains when roles are hidden.
        articles chapter = articles.initWithBook_uuid(bookUuid);
        chapter.setTitle("第一章");
        SLTimeModel tm = new SLTimeModel();
        tm.setTimeStart(T0 + DAY);
        tm.setTimeEnd(T0 + DAY);
        chapter.setIs_on_time_line(1L);
        chapter.saveTimeModelToModel(tm);
        dsm.insertAndSync(chapter, false);
        Activity_time_line page = openByIcon();
        SLSurfaceView line = line(page);
        // One role node and one chapter node.
        assertEquals(2, line.nodes.size());

        page.findViewById(R.id.story_line_display_btn).performClick();
        settle();
        PopTimeLineDisplaySetting setting = dialog(page, PopTimeLineDisplaySetting.class);
        ((CompoundButton) setting.getDialog().findViewById(R.id.pop_tl_display_roles_sw)).setChecked(false);
        setting.getDialog().findViewById(R.id.pop_tl_display_commit).performClick();
        settle();

        // The same nodes list shrinks in place, and the remaining node is the chapter.
        assertEquals(1, line.nodes.size());
        assertEquals(chapter.getUuid(), line.nodes.get(0).getModel().getUuid());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipCannotAddBeyondTenNodes() {
        // Eleven roles, one per day, stored directly, so the limit is checked on the next node
        // added through the screen.
        for (int i = 0; i < 11; i++) onTimeLine("角色" + i, T0 + i * DAY, 1);
        Activity_time_line page = openByIcon();
        SLSurfaceView line = line(page);
        assertEquals(11, line.nodes.size());

        // Near the left edge, two button heights above the bottom, so the tap misses the tool bar
        // and any node.
        tap(line, 2, line.getHeight() - line.toolButtonSize * 2);
        tool(line, 0);
        // Clears earlier toasts so the assertion sees only the one raised by this click.
        ShadowToast.reset();
        popupClick(R.id.pop_sl_create_new);

        assertEquals("条数已超10条，" + page.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        // Over the limit, no input dialog is created at all.
        assertNull(findDialog(page, PopInputFragment.class));
    }

    @Test
    public void nodeEditKeepsACustomColourOutsideThePalette() {
        roles qing = onTimeLine("阿青", T0, 1);
        SLTimeModel tm = qing.loadTimeModel();
        // A colour the test treats as outside the node editor's palette.
        tm.setBackgroundColor("#38B5CD");
        tm.setTextColor("#ffffff");
        qing.saveTimeModelToModel(tm);
        dsm.update(qing, false);
        SLSurfaceView line = line(openByIcon());

        tapNode(line, qing.getUuid());
        tool(line, 0);
        menu("节点编辑");
        PopTimeLineEditTimeNode editor = dialog(opened.get(0), PopTimeLineEditTimeNode.class);
        // Committing without touching the colour must not replace it with a palette entry.
        editor.getDialog().findViewById(R.id.pop_tl_edit_tm_commit).performClick();
        settle();

        assertEquals("#38B5CD", roleWithUuid(qing.getUuid()).loadTimeModel().getBackgroundColor());
    }

    // ------------------------------------------------------------------ helpers

    private roles onTimeLine(String title, long time, int area) {
        // Start and end are the same instant, and the sign of area picks the side of the axis.
        roles role = roles.initWithBook_uuid(bookUuid, null);
        role.setTitle(title);
        role.setBrief("");
        role.setIs_staged(1L);
        SLTimeModel tm = new SLTimeModel();
        tm.setTimeStart(time);
        tm.setTimeEnd(time);
        tm.setArea(area);
        role.setIs_on_time_line(1L);
        // The time model is written into the role before the insert, so it is stored with the row.
        role.saveTimeModelToModel(tm);
        dsm.insertAndSync(role, false);
        return role;
    }

    /** Opens the workspace for the book as the bookshelf does. */
    private void openWorkspace() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        // the workspace starts a sync 500 ms after its first resume; the test goes on after it
        AppTestSupport.waitFor(() -> !DataSyncManager.getInstance().isSyncing());
        while (shadowOf(workspace).getNextStartedActivity() != null) ;
    }

    /** Taps the workspace's time line icon. */
    private Activity_time_line openByIcon() {
        // The workspace is opened once per test and reused for later openings.
        if (workspace == null) openWorkspace();
        workspace.findViewById(R.id.ic_w_time_line).performClick();
        settle();
        return startTimeLine();
    }

    /** Starts the time line the workspace asked for, gives it a surface and waits for its nodes. */
    private Activity_time_line startTimeLine() {
        // Read from the application's queue of started intents, where the workspace's start
        // request is expected.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the workspace opened nothing", next);
        assertEquals(Activity_time_line.class.getName(), next.getComponent().getClassName());
        Activity_time_line page = (Activity_time_line) AppTestSupport.start(next);
        opened.add(page);
        SLSurfaceView line = line(page);
        // The view's Robolectric shadow exposes the bitmap holder used to raise surface callbacks.
        ShadowCanvasSurfaceView surface = Shadow.extract(line);
        // Reports a surface the size of the view itself, then settles so the nodes are loaded and
        // placed.
        surface.getBitmapHolder().emitSurfaceChanged(line.getWidth(), line.getHeight());
        settle();
        return page;
    }

    private static SLSurfaceView line(Activity_time_line page) {
        return page.findViewById(R.id.story_line_time_line_view);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps the node where it is drawn, once the drawing has come to rest. */
    private static void tapNode(SLSurfaceView line, String uuid) {
        // A one-element array, so the lambda can keep the previous sample of the node's rectangle.
        Rect[] last = new Rect[1];
        AppTestSupport.waitFor(() -> {
            for (TimeLineNode node : line.nodes) {
                if (!node.getModel().getUuid().equals(uuid) || node.touchRect == null || node.touchRect.isEmpty()) continue;
                Rect now = new Rect(node.touchRect);
                // The node is taken as at rest when two samples in a row are equal.
                boolean still = now.equals(last[0]);
                last[0] = now;
                try {
                    // A real sleep between samples, because the drawing thread moves nodes on its
                    // own time, not on the looper's.
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Returns false on the first sample or while the node is still moving, and waitFor
                // keeps asking.
                return still;
            }
            return false;
        });
        // The tap lands a quarter button inside the node's left edge, at its vertical centre: with
        // left 300 and toolButtonSize 80 it hits x = 320.
        tap(line, last[0].left + line.toolButtonSize / 4f, last[0].centerY());
    }

    /** Taps button index (0..4) of the tool bar at the bottom centre. */
    private static void tool(SLSurfaceView line, int index) {
        // Five buttons of toolButtonSize are centred, so the bar starts 2.5 buttons left of the
        // middle. With width 1000 and size 80, left is 300, button 1's centre is at x = 420, and y
        // is height - 40.
        float left = line.getWidth() / 2f - line.toolButtonSize * 2.5f;
        tap(line, left + line.toolButtonSize * (index + 0.5f), line.getHeight() - line.toolButtonSize / 2f);
    }

    private static MotionEvent mouse(long time, int action) {
        // A single pointer with id 0 reported as a mouse, which the surface treats differently
        // from a finger.
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 5;
        coords.y = 5;
        // One pointer, no meta or button state, unit precision, device 0 and no flags.
        return MotionEvent.obtain(time, time, action, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void popupClick(int id) {
        latestPopup().getContentView().findViewById(id).performClick();
        settle();
    }

    /** Clicks the item with the title in the drop-down menu last opened. */
    private static void menu(String item) {
        View found = find(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private static <T extends DialogFragment> T findDialog(FragmentActivity page, Class<T> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type even if it is no longer added, unlike
            // MapTestSupport.dialog; null when none exists.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity page, Class<T> type) {
        // Fails with the dialog's class name when it was never shown.
        T found = findDialog(page, type);
        assertNotNull("no " + type.getSimpleName(), found);
        return found;
    }

    private static void commitInput(FragmentActivity page, String title, String brief) {
        // Fields are looked up on the dialog window's decor view, since the dialog's content lives
        // there.
        View dialog = dialog(page, PopInputFragment.class).getDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.pop_input_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.pop_input_brief)).setText(brief);
        dialog.findViewById(R.id.pop_input_commit).performClick();
        settle();
    }

    private roles roleWithUuid(String uuid) {
        dsm.daoSession.clear();
        // findItemByUuid is cast to roles, so it must only be called with a role's uuid.
        return (roles) dsm.findItemByUuid(uuid);
    }

    private roles storedRole(String title) {
        dsm.daoSession.clear();
        // Scans every stored role and returns the first with the title; titles are unique in these
        // tests.
        for (roles role : dsm.daoSession.getRolesDao().loadAll()) {
            if (title.equals(role.getTitle())) return role;
        }
        throw new AssertionError("no role " + title);
    }
}
