/*
 * Tests the mind-map outline that the workspace's outline button opens once the graphics-mode
 * setting is on. The user is the non-VIP one loginNewUser leaves. open() goes through the
 * workspace, drains its earlier starts and builds the activity the button started. Taps on nodes
 * are computed from the canvas's private nodeMap, bounds, scale and offsets, which are read by
 * reflection. Nodes are added and edited through the toolbar, the top-right menu and the editor
 * fragment tagged "outline-graphics-editor"; results are checked in greenDAO. After each test the
 * code waits until the manager reports itself not initialized, so a sync still running does not
 * reach the next test.
 */
package com.cyvivan.apk.activity.write.treeview_graphics_mode;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import zenrabex.greendao.dao.gen.rolesDao;

/**
 * The mind-map outline, opened from the workspace's outline button with the graphics-mode setting
 * on, as a signed-in non-VIP user of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_outline_graphics_modeTest {

    private DataSyncManager dsm;
    private String bookUuid;
    /**
     * Set by open(); the canvas, toolbar and menu helpers all read views from it.
     */
    private Activity_outline_graphics_mode outline;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        // With this setting on, the workspace's outline button starts the graphics activity; the
        // classic-mode test checks that the switch turns it off.
        dsm.setOutlineMode(true);
    }

    /** A sync still on its way would land in the next test's fresh state. */
    @After
    public void letTheLastSyncEnd() {
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addAndEditNodesOnTheDrawnTree() {
        roles people = role("人物");
        open();

        // A tap on the node selects it; "＋子级" asks for the new node's title.
        tapNode(people.getUuid(), false);
        // The added node becomes a child of the node just tapped.
        toolbarButton("＋子级").performClick();
        settle();
        // editor() fails unless the fragment is showing under its tag.
        PopInputFragment editor = editor();
        ((EditText) editor.getView().findViewById(R.id.pop_input_title)).setText("阿青");
        editor.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();

        roles child = roleByTitle("阿青");
        assertEquals(people.getUuid(), child.getParent_uuid());
        // The new node must also be laid out on the canvas, keyed by its uuid.
        assertTrue(drawnNodes().containsKey(child.getUuid()));

        // The node's menu mark opens it for editing.
        tapNode(child.getUuid(), true);
        editor = editor();
        EditText title = editor.getView().findViewById(R.id.pop_input_title);
        assertEquals("阿青", title.getText().toString());
        title.setText("阿青衣");
        editor.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();

        roles edited = storedRole(child.getUuid());
        assertEquals("阿青衣", edited.getTitle());
        // The edit is stored with is_dirty set to 1.
        assertEquals(1L, edited.getIs_dirty());
        // A successful commit removes the editor fragment.
        assertNull(outline.getSupportFragmentManager().findFragmentByTag("outline-graphics-editor"));
    }

    @Test
    public void displayDialogLaysTheTreeOutToBothSides() {
        roles first = role("人物");
        roles second = role("地点");
        open();

        menu("显示设置");
        DialogFragment dialog = (DialogFragment) outline.getSupportFragmentManager().findFragmentByTag("outline-graphics-display");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The radio button is found by its text and pressed; the choice only takes effect through
        // the positive button.
        find(alert.getWindow().getDecorView(), "左右展开").performClick();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The first top-level node now hangs on the root's left, the second on its right.
        RectF root = bounds("");
        // Node bounds are in canvas coordinates: the first node lies wholly left of the root's
        // left edge, and the second wholly right of its right edge.
        assertTrue(bounds(first.getUuid()).right < root.left);
        assertTrue(bounds(second.getUuid()).left > root.right);
        // Reopened, the dialog shows the stored mode.
        menu("显示设置");
        dialog = (DialogFragment) outline.getSupportFragmentManager().findFragmentByTag("outline-graphics-display");
        assertTrue(((RadioButton) find(dialog.getDialog().getWindow().getDecorView(), "左右展开")).isChecked());
    }

    @Test
    public void classicModeSwitchesBackToTheClassicOutline() {
        role("人物");
        open();

        menu("经典模式");
        // Switching mode asks for confirmation in a popup before anything changes.
        latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        settle();

        assertFalse(dsm.isOutlineGraphicsMode());
        Intent next = shadowOf(outline).getNextStartedActivity();
        assertEquals(Activity_outline.class.getName(), next.getComponent().getClassName());
        // The classic outline receives the book under the "book_uuid" extra, and this activity
        // finishes.
        assertEquals(bookUuid, next.getStringExtra("book_uuid"));
        assertTrue(outline.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipUserCannotAddAbove100Nodes() {
        // This stores 99 roles here and 1 more below, 100 in all, which is the non-VIP limit.
        for (int i = 0; i < 99; i++) role("设定" + i);
        roles last = role("设定99");
        open();

        tapNode(last.getUuid(), false);
        toolbarButton("＋子级").performClick();
        settle();

        assertEquals("设定最多100条，请升级VIP后继续添加", ShadowToast.getTextOfLatestToast());
        assertNull(outline.getSupportFragmentManager().findFragmentByTag("outline-graphics-editor"));
        // The count is still 100, so the refused add stored nothing.
        assertEquals(100, storedRoles().size());
    }

    @Test
    public void aNodeNeedsATitle() {
        roles people = role("人物");
        open();

        tapNode(people.getUuid(), false);
        toolbarButton("＋同级").performClick();
        settle();
        PopInputFragment editor = editor();
        EditText title = editor.getView().findViewById(R.id.pop_input_title);
        // A title of only spaces is refused like an empty one, so the check runs on the trimmed
        // text.
        title.setText("  ");
        editor.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();

        assertEquals("标题不能为空", title.getError().toString());
        // Only the original node is stored; the sibling was never created.
        assertEquals(1, storedRoles().size());
    }

    // ------------------------------------------------------------------ helpers

    private roles role(String title) {
        roles role = roles.initWithBook_uuid(bookUuid, null);
        role.setTitle(title);
        dsm.insertAndSync(role, false);
        return role;
    }

    /** The workspace of the book, its outline button; the outline the app then starts. */
    private void open() {
        // The workspace takes the book under "bookUUID", a different key from the one the classic
        // outline uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        // the workspace starts a sync 500 ms after its first resume; the test goes on after it
        AppTestSupport.waitFor(() -> !DataSyncManager.getInstance().isSyncing());
        while (shadowOf(workspace).getNextStartedActivity() != null) ;
        workspace.findViewById(R.id.ic_w_outline).performClick();
        settle();
        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(Activity_outline_graphics_mode.class.getName(), started.getComponent().getClassName());
        outline = Robolectric.buildActivity(Activity_outline_graphics_mode.class, started).setup().get();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private OutlineGraphicsView canvas() {
        return outline.findViewById(R.id.outline_graphics_canvas);
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses; a reflection
     * failure becomes an IllegalStateException.
     */
    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The nodes the canvas has laid out to draw, by uuid ("" is the book's root). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> drawnNodes() {
        return (Map<String, Object>) field(canvas(), "nodeMap");
    }

    private RectF bounds(String uuid) {
        Object node = drawnNodes().get(uuid);
        assertNotNull("node drawn: " + uuid, node);
        // These bounds are in canvas units, before scale and offset are applied.
        return (RectF) field(node, "bounds");
    }

    /** Taps the drawn node on the screen: on its title, or on its menu mark at the right end. */
    private void tapNode(String uuid, boolean menuMark) {
        RectF b = bounds(uuid);
        OutlineGraphicsView view = canvas();
        float scale = (float) field(view, "scale");
        float density = outline.getResources().getDisplayMetrics().density;
        // Canvas units map to screen units as x times scale plus offsetX. The tap lands 16 dp
        // right of the left edge for the title, or 18 dp left of the right edge for the mark. For
        // example, with density 1, scale 1, offset 0 and a node from 100 to 260, the title tap is
        // at x 116 and the mark tap at x 242.
        float x = (menuMark ? b.right - 18 * density : b.left + 16 * density) * scale + (float) field(view, "offsetX");
        // The tap lands 20 dp below the node's top edge, mapped to the screen the same way with
        // offsetY.
        float y = (b.top + 20 * density) * scale + (float) field(view, "offsetY");
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The touch goes up at the same point 50 ms after it went down, so the view gets a tap
        // with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private View toolbarButton(String text) {
        // The search covers only the toolbar container, so a menu item with the same text
        // elsewhere is not matched.
        View button = find(outline.findViewById(R.id.outline_graphics_actions), text);
        assertNotNull("button " + text, button);
        return button;
    }

    private PopInputFragment editor() {
        Fragment f = outline.getSupportFragmentManager().findFragmentByTag("outline-graphics-editor");
        assertNotNull("editor shown", f);
        return (PopInputFragment) f;
    }

    /** Opens the top-right menu and clicks the item with the title. */
    private void menu(String item) {
        outline.findViewById(R.id.outline_graphics_more).performClick();
        View found = find(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private List<roles> storedRoles() {
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Book_uuid.eq(bookUuid), rolesDao.Properties.Is_delete.eq(0)).list();
    }

    private roles storedRole(String uuid) {
        dsm.daoSession.clear();
        // load looks the row up by its uuid key and gives null when no row has it.
        return dsm.daoSession.getRolesDao().load(uuid);
    }

    private roles roleByTitle(String title) {
        for (roles r : storedRoles()) if (title.equals(r.getTitle())) return r;
        throw new AssertionError("no role " + title);
    }
}
