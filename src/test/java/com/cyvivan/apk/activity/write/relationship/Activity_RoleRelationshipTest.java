/*
 * Exercises the role relationship graph through its canvas with synthetic touch events. setUp
 * stores a book with three roles and seeds one link from 青衣 to 黄衫 titled 师兄, so the graph opens
 * with two roles and one link while 白马 waits to be added. Each test calls openGraph, which keeps
 * the workspace between calls but replaces graph and canvas every time. screenOf turns node
 * positions in canvas coordinates back into view coordinates for the touch helpers. Stored links
 * are read back through linksOf after the DAO session is cleared.
 */
package com.cyvivan.apk.activity.write.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The relationship graph, opened from the "关系图谱" line of the workspace's roles page, with a
 * non-VIP user (role names cut to one character).
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_RoleRelationshipTest {

    private DataSyncManager dsm;
    private String bookUuid;
    /**
     * Kept from setUp; the tests use their uuids to find nodes on the canvas and to reload the
     * stored rows.
     */
    private roles qing, huang, bai;
    private Activity_write_index workspace;
    /**
     * Replaced on each openGraph call; canvas is the view inside graph that receives every tap and
     * drag.
     */
    private Activity_RoleRelationship graph;
    private RoleRelationshipView canvas;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        qing = role("青衣");
        huang = role("黄衫");
        bai = role("白马");
        // Only 青衣 holds a link, pointing at 黄衫, so 白马 starts outside the graph.
        qing.setRole_relationship(Relationship.create(huang.getUuid(), "师兄", "", false).toJsonString());
        dsm.updateDirtyModel(qing, false);
    }

    // ------------------------------------------------------------------ job

    @Test
    public void aLinkDrawnBetweenTwoRolesIsEditedAndKept() {
        openGraph();
        // Two roles are counted, the pair joined by the seeded link, and one link.
        assertTrue(info().startsWith("2 个情报 · 1 条关系"));

        // a tap on the blank canvas offers the role not yet on it
        tapAt(10, canvas.getHeight() - 10);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pick.getListView().getCount());
        // The single choice is 白马, shown cut to one character plus two dots, as for a non-VIP
        // user.
        assertEquals("白..", pick.getListView().getAdapter().getItem(0));
        // The item click needs no row view, only position 0.
        pick.getListView().performItemClick(null, 0, 0);
        settle();
        assertTrue(info().startsWith("3 个情报 · 1 条关系"));

        // select 青衣, then drag from it to 白马
        PointF from = screenOf(qing.getUuid());
        // The first tap selects 青衣, so the drag that follows starts a link from it instead of
        // moving it.
        tapAt(from.x, from.y);
        PointF to = screenOf(bai.getUuid());
        drag(from, to);
        View dialog = inputDialogView();
        assertEquals("新增关系", text(dialog, R.id.pop_input_relation_intro));
        // Source and target in the dialog are shown under the same one-character cut.
        assertEquals("青..", text(dialog, R.id.pop_input_relation_source_title));
        assertEquals("白..", text(dialog, R.id.pop_input_relation_target_title));
        commit(dialog, "师徒", "授剑");
        assertTrue(info().startsWith("3 个情报 · 2 条关系"));

        // tapping the label of the first link opens it for editing
        PointF a = screenOf(qing.getUuid());
        PointF b = screenOf(huang.getUuid());
        // The midpoint between two linked nodes is where the test expects the link's label, and
        // tapping it opens that link.
        tapAt((a.x + b.x) / 2, (a.y + b.y) / 2);
        dialog = inputDialogView();
        assertEquals("修改关系", text(dialog, R.id.pop_input_relation_intro));
        assertEquals("师兄", text(dialog, R.id.pop_input_relation_title));
        commit(dialog, "同门", "");

        // The edited link keeps its first place, and the link added by the drag is appended after
        // it.
        List<Relationship> stored = linksOf(qing);
        assertEquals(2, stored.size());
        assertEquals(huang.getUuid(), stored.get(0).targetId);
        assertEquals("同门", stored.get(0).title);
        assertEquals(bai.getUuid(), stored.get(1).targetId);
        assertEquals("师徒", stored.get(1).title);
        assertEquals("授剑", stored.get(1).brief);
        // The change is kept locally and marked dirty, not yet synced.
        assertEquals(1L, storedRole(qing.getUuid()).getIs_dirty());

        // opened again, the graph shows what was kept
        graph.finish();
        openGraph();
        assertTrue(info().startsWith("3 个情报 · 2 条关系"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aLinkNeedsATitleAndCanBeDeleted() {
        openGraph();
        PointF a = screenOf(qing.getUuid());
        PointF b = screenOf(huang.getUuid());

        tapAt((a.x + b.x) / 2, (a.y + b.y) / 2);
        View dialog = inputDialogView();
        // An empty title is refused with a toast, and the stored link keeps its old title.
        commit(dialog, "", "");
        assertEquals("请输入关系标题", ShadowToast.getTextOfLatestToast());
        assertEquals("师兄", linksOf(qing).get(0).title);

        // The dialog stays open after the refused commit, so its delete button can still be
        // pressed on the same view.
        dialog.findViewById(R.id.pop_input_relation_del).performClick();
        settle();
        assertTrue(linksOf(qing).isEmpty());
        assertTrue(info().startsWith("2 个情报 · 0 条关系"));
    }

    // ------------------------------------------------------------------ helpers

    private roles role(String title) {
        // Is_staged is set to 1 on every role, as the graph and its picker are expected to list
        // them.
        roles role = roles.initWithBook_uuid(bookUuid, null);
        role.setTitle(title);
        role.setBrief("");
        role.setIs_staged(1L);
        dsm.insertAndSync(role, false);
        // Pauses so the roles are not created in the same millisecond.
        SystemClock.sleep(2);
        return role;
    }

    /** Workspace for the book, its roles page, the "关系图谱" line at its top. */
    private void openGraph() {
        // Only the first call builds the workspace; later calls reuse it and only start the graph
        // again.
        if (workspace == null) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
            intent.putExtra("bookUUID", bookUuid);
            workspace = (Activity_write_index) AppTestSupport.start(intent);
            settle();
            // the workspace starts a sync 500 ms after its first resume; the test goes on after it
            AppTestSupport.waitFor(() -> !DataSyncManager.getInstance().isSyncing());
            ViewPager pager = workspace.findViewById(R.id.w_index_view_page);
            // Page index 2 is taken as the roles page, where the 关系图谱 line is.
            pager.setCurrentItem(2);
            settle();
            while (shadowOf(workspace).getNextStartedActivity() != null) ;
        }
        workspace.findViewById(R.id.w_roles_relationship_preview).performClick();
        settle();
        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(Activity_RoleRelationship.class.getName(), started.getComponent().getClassName());
        // The graph must receive the book's uuid under book_uuid, a different key from the
        // workspace's bookUUID.
        assertEquals(bookUuid, started.getStringExtra("book_uuid"));
        graph = (Activity_RoleRelationship) AppTestSupport.start(started);
        settle();
        canvas = graph.findViewById(R.id.role_relationship_canvas);
    }

    private void settle() {
        // Same 500 ms main looper step used by the other tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String info() {
        return ((TextView) graph.findViewById(R.id.role_relationship_info)).getText().toString();
    }

    /** Where the role's node is on the screen, from the canvas's screen-to-canvas mapping. */
    private PointF screenOf(String uuid) {
        RoleRelationshipView.NodeItem node = canvas.findNode(uuid);
        // Assumes toWorld is a plain scale plus offset: two probes give the offset and the scale,
        // and the node's canvas position is mapped back. With origin (-50, 20), unit (-48, 22) and
        // a node at (10, 60), the screen point is (60 / 2, 40 / 2) = (30, 20).
        PointF origin = canvas.toWorld(0, 0);
        PointF unit = canvas.toWorld(1, 1);
        return new PointF((node.x - origin.x) / (unit.x - origin.x), (node.y - origin.y) / (unit.y - origin.y));
    }

    private void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void drag(PointF from, PointF to) {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        // Ten moves 16 ms apart along the straight line between the points; step 5 lands on the
        // midpoint.
        for (int step = 1; step <= 10; step++) {
            float x = from.x + (to.x - from.x) * step / 10;
            float y = from.y + (to.y - from.y) * step / 10;
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, to.x, to.y, 0));
        settle();
    }

    private View inputDialogView() {
        for (Fragment f : graph.getSupportFragmentManager().getFragments()) {
            // Only a dialog that is showing counts, so one left in the manager after closing is
            // skipped.
            if (f instanceof RelationshipInputDialog && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        // Failing here means the last click did not open the input dialog.
        throw new AssertionError("no relationship dialog");
    }

    private void commit(View dialog, String title, String brief) {
        ((EditText) dialog.findViewById(R.id.pop_input_relation_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.pop_input_relation_brief)).setText(brief);
        // Both fields are set before the commit click, so an empty string clears any text the
        // dialog had filled in.
        dialog.findViewById(R.id.pop_input_relation_commit).performClick();
        settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private roles storedRole(String uuid) {
        // Clears cached entities so the row comes from the database.
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().load(uuid);
    }

    /** The stored links of the role (its position record left out). */
    private List<Relationship> linksOf(roles role) {
        List<Relationship> list = Relationship.parseList(storedRole(role.getUuid()).getRole_relationship());
        // The stored list can hold an entry with nodeOnly set for the role's own position;
        // dropping it leaves only real links, in stored order.
        list.removeIf(r -> r.nodeOnly);
        return list;
    }
}
