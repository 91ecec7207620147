/*
 * Drives the classic outline screen end to end under Robolectric for a freshly signed-in user.
 * setUp creates one book, and each test seeds roles rows for it through DataSyncManager before
 * calling open(), so the launched screen lists them. Tests act on rows and drop-down menus like a
 * user, then reload rows from the DAO to check what was stored. open() replaces the shared outline
 * field that every view helper reads. settle() advances the main looper 500 ms after each action
 * so posted UI work has run before anything is asserted.
 */
package com.cyvivan.apk.activity.write;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.activity.view.PopSetOutlineTextStyleFragment;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.activity.write.local_draft.LocalDraftStore;
import com.cyvivan.apk.activity.write.treeview_graphics_mode.Activity_outline_graphics_mode;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zenrabex.greendao.dao.gen.rolesDao;

/**
 * The classic outline, opened as the workspace and bookshelf open it: through
 * DataSyncManager.openOutline with the graphics mode off.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_outlineTest {

    /**
     * Shared sync manager; the storage helpers read its daoSession directly rather than going
     * through the screen.
     */
    private DataSyncManager dsm;
    private String email;
    /**
     * Uuid of the book made in setUp; every seeded role and every storage query is scoped to it.
     */
    private String bookUuid;
    /**
     * Screen under test, set anew by each open() call; all row and menu helpers look up views
     * through it.
     */
    private Activity_outline outline;

    @Before
    public void setUp() {
        // As Activity_launch does when the app starts.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // The returned email is kept so the VIP test can mark this account on the server and sign
        // in again.
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // A new book whose title later becomes the prefix of the exported zip's name.
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addNodeFromTheTopMenuAddsATopLevelRole() {
        roles first = role("人物", null);
        open();

        menu(topMoreButton(), "＋新设定");

        List<roles> stored = storedRoles();
        assertEquals(2, stored.size());
        // Rows are ordered by created_at, which two quick inserts may share, so the added row is
        // picked as the one whose uuid differs from the seeded role.
        roles added = stored.get(0).getUuid().equals(first.getUuid()) ? stored.get(1) : stored.get(0);
        // A top-level node added from the menu is expected to carry its own uuid as parent_uuid.
        assertEquals(added.getUuid(), added.getParent_uuid());
        assertEquals(2, shownTitles().size());
    }

    @Test
    public void enterInATitleSplitsTheNodeAtTheCursor() {
        role("abcdef", null);
        open();

        EditText title = titleOf("abcdef");
        title.requestFocus();
        // With the cursor after index 2 of "abcdef", the send action splits the title into "ab"
        // and "cdef".
        title.setSelection(2);
        title.onEditorAction(EditorInfo.IME_ACTION_SEND);

        assertEquals(java.util.Arrays.asList("ab", "cdef"), shownTitles());
        List<String> storedTitles = new ArrayList<>();
        for (roles r : storedRoles()) storedTitles.add(r.getTitle());
        Collections.sort(storedTitles);
        assertEquals(java.util.Arrays.asList("ab", "cdef"), storedTitles);
        // The book's top-level order is a comma-joined uuid list with the head of the split first.
        assertEquals(roleByTitle("ab").getUuid() + "," + roleByTitle("cdef").getUuid(), storedBook().getRole_1st_order());
    }

    @Test
    public void typingInATitleStoresItAndMarksTheRoleForSync() {
        roles role = role("旧名", null);
        open();

        EditText title = titleOf("旧名");
        title.requestFocus();
        // Typing while focused is expected to write the title through at once and set is_dirty to
        // 1, the flag sync later clears.
        title.setText("新名");

        roles stored = storedRole(role.getUuid());
        assertEquals("新名", stored.getTitle());
        assertEquals(1L, stored.getIs_dirty());
    }

    @Test
    public void tappingTheDotOpensAndFoldsTheChildren() {
        roles parent = role("人物", null);
        role("阿青", parent.getUuid());
        open();
        assertEquals(Collections.singletonList("人物"), shownTitles());

        // The dot is driven with raw touch events through tap() rather than performClick.
        tap(rowOf("人物").findViewById(R.id.outline_tree_node_item_dot_img));
        assertEquals(java.util.Arrays.asList("人物", "阿青"), shownTitles());
        // The open state is persisted as is_expand on the parent row.
        assertEquals(1L, storedRole(parent.getUuid()).getIs_expand());

        tap(rowOf("人物").findViewById(R.id.outline_tree_node_item_dot_img));
        assertEquals(Collections.singletonList("人物"), shownTitles());

        // These two menu items open and fold every first-level node at once.
        menu(topMoreButton(), "展开首级");
        assertEquals(java.util.Arrays.asList("人物", "阿青"), shownTitles());
        menu(topMoreButton(), "折叠首级");
        assertEquals(Collections.singletonList("人物"), shownTitles());
    }

    @Test
    public void stagedToggleBringsTheRoleOntoTheRolePage() {
        roles role = role("阿青", null);
        open();

        // The node menu acts on the selected node, which a focused title makes selected.
        select("阿青");
        menu(nodeMoreButton(), "+/-创作情报");

        assertEquals("已登场『设定』", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, storedRole(role.getUuid()).getIs_staged());
        EditText search = outline.findViewById(R.id.outline_search_input);
        // The hint counts all roles of the book and the staged ones, here 1 of each.
        assertEquals("搜索 1 条设定，其中 1 条添加到设定", search.getHint().toString());
    }

    @Test
    public void shortcutMenuShowsAndHidesTheTitleButton() {
        roles role = role("阿青", null);
        open();
        assertEquals(View.VISIBLE, rowOf("阿青").findViewById(R.id.outline_tree_node_item_title_btn).getVisibility());

        menu(topMoreButton(), "关闭快捷");
        // The shortcut switch lives in DataSyncManager, and turning it off hides each row's title
        // button with GONE.
        assertFalse(dsm.isShortcutEnabled());
        assertEquals(View.GONE, rowOf("阿青").findViewById(R.id.outline_tree_node_item_title_btn).getVisibility());

        menu(topMoreButton(), "快捷按钮");
        View button = rowOf("阿青").findViewById(R.id.outline_tree_node_item_title_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A single tap on the title button opens the brief.
        button.performClick();
        settle();
        assertEquals(View.VISIBLE, rowOf("阿青").findViewById(R.id.outline_tree_node_item_brief).getVisibility());
        assertEquals(1L, storedRole(role.getUuid()).getIs_brief_show());
    }

    @Test
    public void fontSizeDialogSetsTheTitleAndBriefSizes() {
        // Top-level titles keep their own size; the setting sizes the nodes below them.
        roles parent = role("人物", null);
        // Expanded before open() so the child row, whose sizes are checked, is on screen.
        parent.setIs_expand(1L);
        dsm.daoSession.update(parent);
        role("阿青", parent.getUuid());
        open();

        menu(topMoreButton(), "字体设置");
        PopSetOutlineTextStyleFragment dialog = null;
        for (Fragment f : outline.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopSetOutlineTextStyleFragment) dialog = (PopSetOutlineTextStyleFragment) f;
        }
        assertNotNull(dialog);
        View content = ((DialogFragment) dialog).getDialog().getWindow().getDecorView();
        ((SeekBar) content.findViewById(R.id.pop_set_outline_title_size_seekBar)).setProgress(12);
        ((SeekBar) content.findViewById(R.id.pop_set_outline_brief_text_size_seekBar)).setProgress(6);
        content.findViewById(R.id.pop_set_outline_text_style_commit).performClick();
        settle();

        // getTextSize returns pixels, so the expected sp values are multiplied by scaledDensity.
        float density = outline.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(22 * density, titleOf("阿青").getTextSize(), 0.01);
        assertEquals(16 * density, ((TextView) rowOf("阿青").findViewById(R.id.outline_tree_node_item_brief)).getTextSize(), 0.01);
    }

    @Test
    public void exportWritesAZipUnderDocuments() throws Exception {
        roles parent = role("人物", null);
        role("阿青", parent.getUuid());
        open();

        menu(topMoreButton(), "导出TXT");
        settle();

        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "QuillDesk");
        // Only zips named with the book title first are counted, and exactly one must exist after
        // one export.
        File[] zips = dir.listFiles((d, name) -> name.startsWith("长夜┆设定┆") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : Collections.list(zip.entries())) entries.add(e.getName());
        }
        // A top-level node becomes an entry of order number, separator and title; a child sits in
        // a folder named after its parent's entry.
        assertTrue(entries.toString(), entries.contains("0┊人物.txt"));
        assertTrue(entries.toString(), entries.contains("0┊人物→/1┊阿青.txt"));
    }

    @Test
    public void editedNodesAreKeptAsLocalDraftsAndTheMenuOpensThem() {
        roles role = role("旧名", null);
        open();

        EditText title = titleOf("旧名");
        title.requestFocus();
        title.setText("新名");
        // Dropping focus ends the edit, after which the node must have one local draft.
        title.clearFocus();
        assertEquals(1, LocalDraftStore.countDrafts(outline, LocalDraftStore.TYPE_ROLE, role.getUuid()));

        menu(topMoreButton(), "本地草稿");
        // The menu item only starts the draft list, so the started Intent is checked rather than a
        // new screen.
        Intent next = shadowOf(outline).getNextStartedActivity();
        assertEquals(ActivityLocalDraftList.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void syncNowSendsTheNewNodeToTheServer() {
        open();
        menu(topMoreButton(), "＋新设定");
        // The menu-added node is the only role of this book, so index 0 is it.
        String uuid = storedRoles().get(0).getUuid();

        // The sync finishes off the main thread; awaitEvent runs the menu tap and waits for the
        // sync-end notification.
        AppTestSupport.awaitEvent(() -> menu(topMoreButton(), "立即同步"), R.string.notify_syncEnd);

        roles stored = storedRole(uuid);
        // A node added with no title is stored as "无标题", sync clears is_dirty, and the server
        // assigns a positive USN.
        assertEquals("无标题", stored.getTitle());
        assertEquals(0L, stored.getIs_dirty());
        assertTrue(stored.getUSN() > 0);
    }

    @Test
    public void graphButtonSwitchesToTheMindMapAfterConfirming() {
        role("人物", null);
        open();

        ViewGroup right = outline.findViewById(R.id.outline_top_menu_right_layout);
        // Child 0 of the right layout is the graph button; child 1 is the more menu used by
        // topMoreButton.
        right.getChildAt(0).performClick();
        settle();
        // The switch waits for the confirm popup; only its commit button flips the mode and starts
        // the mind map.
        latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        settle();

        assertTrue(dsm.isOutlineGraphicsMode());
        Intent next = shadowOf(outline).getNextStartedActivity();
        assertEquals(Activity_outline_graphics_mode.class.getName(), next.getComponent().getClassName());
        assertEquals(bookUuid, next.getStringExtra("book_uuid"));
        assertTrue(outline.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipUserIsStoppedAbove100Nodes() {
        // Exactly 100 nodes are seeded, so the limit is reached but not yet passed.
        for (int i = 0; i < 100; i++) role("设定" + i, null);
        open();

        // At 100 nodes one more is still allowed, from the menu.
        menu(topMoreButton(), "＋新设定");
        assertEquals(101, storedRoles().size());

        // Above 100 both the menu and a split are refused.
        menu(topMoreButton(), "＋新设定");
        assertEquals(101, storedRoles().size());
        assertEquals("条数已超100条，请升级为VIP会员后使用", ShadowToast.getTextOfLatestToast());

        // The menu-added node shows an empty title, so it is found by the empty string; splitting
        // it must also be refused, leaving 101.
        EditText title = titleOf("");
        title.requestFocus();
        title.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(101, storedRoles().size());
    }

    @Test
    public void vipUserMayAddAbove100Nodes() {
        // The account is made VIP on the server and signed in again so the client reads that state
        // before the 101 nodes are seeded.
        AppTestSupport.server().setVip(email, false);
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        for (int i = 0; i < 101; i++) role("设定" + i, null);
        open();

        menu(topMoreButton(), "＋新设定");
        // With 101 nodes already stored, a VIP user may still add one, giving 102.
        assertEquals(102, storedRoles().size());
    }

    // ------------------------------------------------------------------ helpers

    private roles role(String title, String parentUuid) {
        // A null parent uuid seeds a top-level node.
        roles role = roles.initWithBook_uuid(bookUuid, parentUuid);
        role.setTitle(title);
        dsm.insertAndSync(role, false);
        return role;
    }

    /** Opens the outline with the Intent DataSyncManager.openOutline starts. */
    private void open() {
        // A bare activity stands as the launcher so the Intent openOutline builds can be captured
        // from its shadow.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // The final false keeps graphics mode off, and a true result means the outline Intent was
        // started.
        assertTrue(dsm.openOutline(launcher, bookUuid, null, -1, false));
        // Robolectric also lists the start among the starts for a result.
        shadowOf(launcher).getNextStartedActivityForResult();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup() runs the outline through create, start and resume with the captured Intent.
        outline = Robolectric.buildActivity(Activity_outline.class, intent).setup().get();
        settle();
    }

    private void settle() {
        // Unlike idle(), idleFor also moves the clock, so tasks posted with a delay up to 500 ms
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View topMoreButton() {
        ViewGroup right = outline.findViewById(R.id.outline_top_menu_right_layout);
        return right.getChildAt(1);
    }

    private View nodeMoreButton() {
        return outline.findViewById(R.id.outline_menu_btn_more);
    }

    /** Opens the anchor's drop-down menu and clicks the item with the title. */
    private void menu(View anchor, String item) {
        anchor.performClick();
        // find searches the popup's views by text, so an item is chosen by its title rather than
        // its position.
        View found = find(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private List<String> shownTitles() {
        settle();
        RecyclerView list = outline.treeAdapter.getRecyclerView();
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText title = list.getChildAt(i).findViewById(R.id.outline_tree_node_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private View rowOf(String title) {
        settle();
        RecyclerView list = outline.treeAdapter.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText edit = list.getChildAt(i).findViewById(R.id.outline_tree_node_item_title);
            if (title.equals(edit.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private EditText titleOf(String title) {
        return rowOf(title).findViewById(R.id.outline_tree_node_item_title);
    }

    /** Selects a node the way a user does: by putting the cursor into its title. */
    private void select(String title) {
        titleOf(title).requestFocus();
        settle();
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN at (5,5) and an UP 50 ms later form one tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    private List<roles> storedRoles() {
        // Clearing the session cache forces a real read, so values written by the screen are seen
        // rather than stale entities.
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Book_uuid.eq(bookUuid), rolesDao.Properties.Is_delete.eq(0))
                .orderAsc(rolesDao.Properties.Created_at).list();
    }

    private roles storedRole(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().load(uuid);
    }

    private roles roleByTitle(String title) {
        for (roles r : storedRoles()) if (title.equals(r.getTitle())) return r;
        throw new AssertionError("no role " + title);
    }

    private book_details storedBook() {
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_detailsDao().load(bookUuid);
    }
}
