/*
 * Robolectric tests that drive the roles page of the write workspace with real touches and menu
 * clicks, then read the stored roles back from the database to check what the page did. setUp logs
 * in a fresh user, stores a book and a top-level unstaged group role. Each test seeds roles with
 * role(), calls open() to start Activity_write_index and swipe to its third page, then acts
 * through helpers that tap tags, pick drop-down items and fill the input dialog. View-reading
 * helpers call settle() first so posted main-looper work has run, and database-reading helpers
 * clear the DAO session so rows come from storage rather than cached entities.
 */
package com.cyvivan.apk.activity.write;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.activity.write.treeview.TreeNodeImgSelectDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.umeng.socialize.UMShareAPI;
import com.yydcdut.sdlv.SlideAndDragListView;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The roles page (third page of the workspace), the role order screen, the style picker and the
 * image view, reached the way a user reaches them: the workspace opened for a book as the
 * bookshelf opens it, then swiped to its third page.
 */
@RunWith(RobolectricTestRunner.class)
public class Fragment_rolesTest {

    /**
     * The app's singleton data manager; tests use it both to seed rows and to read them back, so
     * its DAO session is shared with the screens under test.
     */
    private DataSyncManager dsm;
    /**
     * Kept so the VIP test can log the same user in again after changing them on the test server.
     */
    private String email;
    private String bookUuid;
    /**
     * The group role created in setUp; tests pass its uuid as the parent of the roles they want
     * shown under the 人物 group.
     */
    private roles people;
    /**
     * Set only by open(); every view helper reads through it, so a test must call open() before
     * touching the page.
     */
    private Activity_write_index workspace;

    @Before
    public void setUp() {
        // As Activity_launch does when the app starts.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // loginNewUser returns the new account's email, which later identifies the user to the
        // test server.
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        // This uuid is both the intent extra open() passes and the filter storedRoles() queries
        // by.
        bookUuid = book.getUuid();
        // a group: a top-level role that is not staged, holding staged and unstaged roles
        people = role("人物", null, false);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void stagedRolesShowAsTagsAndPlusAddsOneToTheGroup() {
        // Seeds a staged and an unstaged role in the group plus a staged role with no parent, to
        // show that only staged roles become tags.
        role("阿青", people.getUuid(), true);
        role("阿黄", people.getUuid(), false);
        role("孤星", null, true);
        open();

        // The parentless staged role lands in a 未分类 group rather than forming its own group, and
        // the unstaged 阿黄 appears nowhere.
        assertEquals(Arrays.asList("人物", "未分类"), groupTitles());
        assertEquals(Arrays.asList("阿青", " + "), tagTitles("人物"));
        assertEquals(Arrays.asList("孤星", " + "), tagTitles("未分类"));

        // The trailing " + " tag of a group opens the input dialog; the new role takes that group
        // as its parent.
        tapTag("人物", " + ");
        commitInput("小白", "剑客");

        roles added = storedRole("小白");
        assertEquals(people.getUuid(), added.getParent_uuid());
        assertEquals(1L, added.getIs_staged());
        assertEquals("剑客", added.getBrief());
        assertEquals(Arrays.asList("阿青", "小白", " + "), tagTitles("人物"));
    }

    @Test
    public void newItemFromTheTopMenuIsStagedUnclassified() {
        open();

        menu(topMoreButton(), "＋新情报");
        commitInput("孤星", "");

        roles added = storedRole("孤星");
        // A role added from the top menu is stored with its parent_uuid equal to its own uuid, and
        // the page lists it under 未分类.
        assertEquals(added.getUuid(), added.getParent_uuid());
        assertEquals(1L, added.getIs_staged());
        assertEquals(Arrays.asList("孤星", " + "), tagTitles("未分类"));
    }

    @Test
    public void editFromTheOpenedTagStoresTitleAndBrief() {
        roles qing = role("阿青", people.getUuid(), true);
        open();

        // Tapping a small tag opens it into a big tag, which is the only kind carrying the more
        // button used next.
        tapTag("人物", "阿青");
        menu(bigTag("人物").findViewById(R.id.w_role_btag_more_btn), "编辑内容");
        EditText title = inputDialogView().findViewById(R.id.pop_input_title);
        assertEquals("阿青", title.getText().toString());
        commitInput("青衣", "少年剑客");

        roles stored = roleWithUuid(qing.getUuid());
        assertEquals("青衣", stored.getTitle());
        assertEquals("少年剑客", stored.getBrief());
        // The opened tag shows the new brief straight away, without the page being reopened.
        assertEquals("少年剑客", ((TextView) bigTag("人物").findViewById(R.id.w_role_btag_brief)).getText().toString());
    }

    @Test
    public void leaveStageKeepsTheRoleButTakesItOffThePage() {
        roles qing = role("阿青", people.getUuid(), true);
        open();

        tapTag("人物", "阿青");
        menu(bigTag("人物").findViewById(R.id.w_role_btag_more_btn), "离场");
        // 离场 asks for confirmation in a second popup; nothing changes until its commit button is
        // clicked.
        latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        settle();

        assertEquals("资料已离场", ShadowToast.getTextOfLatestToast());
        roles stored = roleWithUuid(qing.getUuid());
        assertEquals(0L, stored.getIs_staged());
        // Leaving the stage only clears is_staged; the row is not marked deleted, so it stays in
        // storage while its tag disappears.
        assertEquals(0L, stored.getIs_delete());
        assertEquals(Arrays.asList(" + "), tagTitles("人物"));
    }

    @Test
    public void groupMenuRenamesTheGroup() {
        role("阿青", people.getUuid(), true);
        open();

        menu(groupRow("人物").findViewById(R.id.w_role_type_morebtn), "修改分类名");
        // Renaming a group shows the dialog without the brief field, which is why commitInput gets
        // a null brief and leaves it untouched.
        assertFalse(inputDialogView().findViewById(R.id.pop_input_brief).isShown());
        commitInput("角色", null);

        assertEquals("角色", roleWithUuid(people.getUuid()).getTitle());
        // Only one group remains because no staged role without a parent exists, so no 未分类 group
        // is drawn.
        assertEquals(Arrays.asList("角色"), groupTitles());
    }

    @Test
    public void pullingTheListDownSyncsTheBook() {
        roles qing = role("阿青", people.getUuid(), true);
        open();
        ListView list = workspace.findViewById(R.id.w_roles_listview);

        // The pull runs inside awaitEvent so the test blocks until the sync it triggers reports
        // its end.
        AppTestSupport.awaitEvent(() -> pull(list, 400), R.string.notify_syncEnd);
        settle();

        roles stored = roleWithUuid(qing.getUuid());
        // A positive USN and a cleared dirty flag show the role went up to the server during that
        // sync.
        assertTrue(stored.getUSN() > 0);
        assertEquals(0L, stored.getIs_dirty());
        // After the sync the list springs back to y 0 and the loading image is hidden again.
        assertEquals(0f, list.getY(), 0.01f);
        assertEquals(View.GONE, workspace.findViewById(R.id.w_roles_drag_sync_loading_img).getVisibility());
    }

    @Test
    public void orderScreenMovesARoleAndTheSyncedPageFollows() {
        role("阿青", people.getUuid(), true);
        // Separates the two roles' creation times so their starting order is fixed with 阿青 first,
        // the order the drag then swaps.
        SystemClock.sleep(2);
        role("阿黄", people.getUuid(), true);
        open();

        menu(groupRow("人物").findViewById(R.id.w_role_type_morebtn), "情报排序");
        // The order screen is started with a plain startActivity; the shadow only records the
        // intent, so the test builds and sets up that activity itself.
        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(Activity_role_drag_order.class.getName(), started.getComponent().getClassName());
        Activity_role_drag_order order = Robolectric.buildActivity(Activity_role_drag_order.class, started).setup().get();
        settle();

        dragFirstRowDown(order);
        // The new order is written as a comma-separated list of uuids on the group role as soon as
        // the drag ends, before the screen is left.
        assertTrue(roleWithUuid(people.getUuid()).getRole_staged_order().startsWith(storedRole("阿黄").getUuid() + ","));

        // Pressing back finishes the order screen and starts a sync; the wait ends on that sync's
        // end event, after which the group is no longer dirty.
        AppTestSupport.awaitEvent(() -> order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)), R.string.notify_syncEnd);
        settle();
        assertTrue(order.isFinishing());
        assertEquals(0L, roleWithUuid(people.getUuid()).getIs_dirty());
        assertEquals(Arrays.asList("阿黄", "阿青", " + "), tagTitles("人物"));
    }

    @Test
    public void styleChosenInThePickerColoursTheTitle() {
        roles qing = role("阿青", people.getUuid(), true);
        // Syncing before opening puts the role on the server, which the style picker needs (see
        // the offline test below).
        syncNow();
        open();

        ShadowActivity.IntentForResult picked = chooseStyle("阿青");
        assertNotNull(picked);
        assertEquals(TreeNodeImgSelectDialog.class.getName(), picked.intent.getComponent().getClassName());
        assertEquals(qing.getUuid(), picked.intent.getStringExtra("role_uuid"));

        TreeNodeImgSelectDialog picker = Robolectric.buildActivity(TreeNodeImgSelectDialog.class, picked.intent).setup().get();
        ((ViewGroup) picker.findViewById(R.id.tree_node_img_select_colors)).getChildAt(1).performClick();
        picker.findViewById(R.id.tree_node_img_select_commit).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are handed to the workspace here.
        shadowOf(workspace).receiveResult(picked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();

        roles stored = roleWithUuid(qing.getUuid());
        assertEquals("#E53935", stored.loadTimeModel().getOutLine_titleColor());
        // The style is stored locally and left dirty, waiting for a later sync.
        assertEquals(1L, stored.getIs_dirty());
        TextView title = bigTag("人物").findViewById(R.id.w_role_btag_title);
        assertEquals(Color.parseColor("#E53935"), title.getCurrentTextColor());
    }

    @Test
    public void aSyncedRoleOfAVipUserGetsAnUploadedImage() throws Exception {
        // Changes the user's VIP state on the test server, then logs in again so the app picks up
        // the server's account state.
        AppTestSupport.server().setVip(email, false);
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        roles qing = role("阿青", people.getUuid(), true);
        syncNow();
        open();
        ShadowActivity.IntentForResult picked = chooseStyle("阿青");
        TreeNodeImgSelectDialog picker = Robolectric.buildActivity(TreeNodeImgSelectDialog.class, picked.intent).setup().get();

        // The upload button starts GetAvatarActivity for a result instead of uploading straight
        // away.
        picker.findViewById(R.id.tree_node_img_select_upload).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(GetAvatarActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // A real 64×64 JPEG is written to the cache directory so the upload has an actual file to
        // send.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qing.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked file's path travels under the "data-url" extra; the wait ends when the app
        // reports the role image upload is done.
        AppTestSupport.awaitEvent(() -> shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("data-url", image.getAbsolutePath())), R.string.notify_uploadRoleImgDone);
        settle();
        assertTrue(picker.isFinishing());
        shadowOf(workspace).receiveResult(picked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();

        String headImg = roleWithUuid(qing.getUuid()).getHead_img();
        // The stored head image URL must point at the test server, and fetching it must answer
        // HTTP 200.
        assertTrue(headImg, headImg.startsWith(AppTestSupport.server().baseUrl()));
        assertEquals(200, AppTestSupport.openUrl(headImg));
    }

    @Test
    public void tappingTheViewButtonOfAnUploadedImageOpensItFull() {
        roles qing = role("阿青", people.getUuid(), true);
        // The head image URL is set directly on the stored role, skipping the upload, so only the
        // preview path is tested.
        qing.setHead_img(AppTestSupport.server().baseUrl() + "media/qing.jpg");
        dsm.updateDirtyModel(qing, false);
        open();

        tapTag("人物", "阿青");
        // The upload box with its preview button shows only when the role has a head image.
        View box = bigTag("人物").findViewById(R.id.w_role_big_tag_head_img_upload_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.findViewById(R.id.w_role_big_tag_head_img_preview_btn).performClick();
        settle();

        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(ActivityImageDetail.class.getName(), started.getComponent().getClassName());
        assertEquals(qing.getHead_img(), started.getStringExtra("imgURL"));
        Activity detail = AppTestSupport.start(started);
        assertNotNull(find(detail.getWindow().getDecorView(), "阿青"));

        // a single tap closes it
        View image = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        image = ((ViewGroup) image).getChildAt(0);
        tap(image);
        // Idles a full second of fake time so delayed tap handling and the finish it triggers get
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(detail.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void styleOfARoleNotYetOnTheServerAsksForASyncFirst() {
        role("阿青", people.getUuid(), true);
        // Offline, no sync (the sample book's, the workspace's) sends the role up first.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open();

        ShadowActivity.IntentForResult picked = chooseStyle("阿青");

        assertEquals("请先同步", ShadowToast.getTextOfLatestToast());
        // No picker intent is recorded: the toast replaces opening the style screen.
        assertNull(picked);
    }

    @Test
    public void aNewItemNeedsATitle() {
        open();

        tapTag("人物", " + ");
        // An empty title is rejected even with a brief filled in.
        commitInput("", "无名");

        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        // Only the group role created in setUp remains stored.
        assertEquals(1, storedRoles().size());
        assertEquals(Arrays.asList(" + "), tagTitles("人物"));
    }

    // ------------------------------------------------------------------ helpers

    private roles role(String title, String parentUuid, boolean staged) {
        // initWithBook_uuid ties the role to the test book and to the given parent; a null parent
        // is passed for top-level roles.
        roles role = roles.initWithBook_uuid(bookUuid, parentUuid);
        role.setTitle(title);
        role.setBrief("");
        // is_staged is stored as a long, 1 for staged and 0 for not.
        role.setIs_staged(staged ? 1L : 0L);
        dsm.insertAndSync(role, false);
        return role;
    }

    private void syncNow() {
        AppTestSupport.awaitEvent(() -> dsm.startSync(), R.string.notify_syncEnd);
    }

    /** Opens the workspace as the bookshelf does and swipes to the roles page. */
    private void open() {
        // The extra "bookUUID" is how the workspace learns which book to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        ViewPager pager = workspace.findViewById(R.id.w_index_view_page);
        // Index 2 is the third page, the roles page.
        pager.setCurrentItem(2);
        // the pager moves only while drawn: it lands and comes to rest within a second of frames
        AppTestSupport.drawnFrames(workspace, 1000);
        settle();
        // what the workspace itself started on opening is of no interest here
        while (shadowOf(workspace).getNextStartedActivity() != null) ;
        // nor is the sync it starts 500 ms after its first resume, which is let end
        AppTestSupport.waitFor(() -> !dsm.isSyncing());
    }

    /** Taps the role's tag in 人物 and chooses 样式 from its menu; returns the picker it started, if any. */
    private ShadowActivity.IntentForResult chooseStyle(String title) {
        // Only roles in the 人物 group can be styled through this helper.
        tapTag("人物", title);
        menu(bigTag("人物").findViewById(R.id.w_role_btag_more_btn), "样式");
        // Returns null when the menu item led to no activity started for a result, as in the
        // offline case.
        return shadowOf(workspace).getNextStartedActivityForResult();
    }

    private void settle() {
        // Runs every main-looper task due within the next 500 ms of fake time, so short animations
        // and posted UI updates finish before a check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View topMoreButton() {
        // The first child of the top-right menu layout is taken to be the more button.
        return ((ViewGroup) workspace.findViewById(R.id.outline_top_menu_right_layout)).getChildAt(0);
    }

    /** Opens the anchor's drop-down menu and clicks the item with the title. */
    private void menu(View anchor, String item) {
        anchor.performClick();
        // The drop-down is the latest PopupWindow; the item is found by its visible text.
        View found = find(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    /**
     * Group rows are told apart from other list children by holding a group title view; only rows
     * laid out as children are seen, so rows scrolled off-screen are missed.
     */
    private List<View> groupRows() {
        settle();
        ListView list = workspace.findViewById(R.id.w_roles_listview);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.w_role_type_title) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> groupTitles() {
        List<String> titles = new ArrayList<>();
        for (View row : groupRows()) titles.add(((TextView) row.findViewById(R.id.w_role_type_title)).getText().toString());
        return titles;
    }

    private View groupRow(String title) {
        for (View row : groupRows()) {
            if (title.equals(((TextView) row.findViewById(R.id.w_role_type_title)).getText().toString())) return row;
        }
        // Failing loudly here keeps a missing group from surfacing later as a null pointer.
        throw new AssertionError("no group " + title);
    }

    private TagFlowLayout tags(String group) {
        return groupRow(group).findViewById(R.id.w_role_flowlayout);
    }

    /**
     * Small tags carry w_role_stag_title and opened ones w_role_btag_title, so this reads
     * whichever the tag has.
     */
    private static String tagTitle(View tag) {
        TextView small = tag.findViewById(R.id.w_role_stag_title);
        return (small != null ? small : (TextView) tag.findViewById(R.id.w_role_btag_title)).getText().toString();
    }

    private List<String> tagTitles(String group) {
        TagFlowLayout flow = tags(group);
        List<String> titles = new ArrayList<>();
        // Children are read in layout order, so the returned list shows the order tags are drawn,
        // with " + " last.
        for (int i = 0; i < flow.getChildCount(); i++) titles.add(tagTitle(flow.getChildAt(i)));
        return titles;
    }

    /** The first opened tag of the group. */
    private View bigTag(String group) {
        // Picks the first child that is an opened tag, however many tags the group shows.
        TagFlowLayout flow = tags(group);
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (flow.getChildAt(i).findViewById(R.id.w_role_btag_title) != null) return flow.getChildAt(i);
        }
        throw new AssertionError("no opened tag in " + group);
    }

    /**
     * Touches go to the flow layout at the tag's centre in the layout's own coordinates, so the
     * layout's own hit-testing picks the tag; a tag with left 100 and width 80 is touched at x
     * 140.
     */
    private void tapTag(String group, String title) {
        TagFlowLayout flow = tags(group);
        for (int i = 0; i < flow.getChildCount(); i++) {
            View tag = flow.getChildAt(i);
            if (title.equals(tagTitle(tag))) {
                float x = tag.getLeft() + tag.getWidth() / 2f;
                float y = tag.getTop() + tag.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event follows 50 ms after the down, short enough to count as a tap rather
                // than a long press.
                flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                settle();
                return;
            }
        }
        throw new AssertionError("no tag " + title + " in " + group);
    }

    /**
     * Unlike tapTag, the coordinates are relative to the view itself, so the touch lands at its
     * centre regardless of where it sits.
     */
    private static void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The input dialog is a PopInputFragment; its fields live in its dialog window's decor view,
     * not in the workspace's views.
     */
    private View inputDialogView() {
        for (Fragment f : workspace.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopInputFragment) return ((DialogFragment) f).getDialog().getWindow().getDecorView();
        }
        throw new AssertionError("no input dialog");
    }

    /** Types into the open input dialog (brief null: left as it is) and commits. */
    private void commitInput(String title, String brief) {
        View dialog = inputDialogView();
        ((EditText) dialog.findViewById(R.id.pop_input_title)).setText(title);
        // A null brief leaves the brief field untouched, which the group rename relies on since
        // that field is hidden.
        if (brief != null) ((EditText) dialog.findViewById(R.id.pop_input_brief)).setText(brief);
        dialog.findViewById(R.id.pop_input_commit).performClick();
        settle();
    }

    /** A finger pulls the list down by dy pixels from its top and lets go. */
    private static void pull(ListView list, float dy) {
        float x = list.getWidth() / 2f;
        float y = 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 16, MotionEvent.ACTION_MOVE, x, y + dy * step / 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Drags the first row's handle one and a half rows down. */
    private void dragFirstRowDown(Activity_role_drag_order order) {
        SlideAndDragListView rows = order.findViewById(R.id.drag_comm_page_lv);
        View handle = rows.getChildAt(0).findViewById(R.id.cell_role_drag_rbt);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float rowHeight = rows.getChildAt(0).getHeight();
        View root = order.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + rowHeight * 1.2f * step / 6, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + rowHeight * 1.2f, 0));
        settle();
    }

    /**
     * Clearing the session forces the query to read the database; the result holds the book's
     * roles that are not marked deleted, including the group role.
     */
    private List<roles> storedRoles() {
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().queryBuilder()
                .where(zenrabex.greendao.dao.gen.rolesDao.Properties.Book_uuid.eq(bookUuid),
                        zenrabex.greendao.dao.gen.rolesDao.Properties.Is_delete.eq(0))
                .list();
    }

    private roles storedRole(String title) {
        // Returns the first stored role with that title; duplicates are not told apart.
        for (roles r : storedRoles()) if (title.equals(r.getTitle())) return r;
        throw new AssertionError("no role " + title);
    }

    /**
     * Clearing first makes load read the database, so changes the screens made through the shared
     * session show up here.
     */
    private roles roleWithUuid(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().load(uuid);
    }
}
