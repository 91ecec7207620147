/*
 * Drives the bookshelf screen end to end under Robolectric against a StubServer. Each test signs
 * in a newly registered user, adds or changes data through the DataSyncManager singleton, opens
 * MainActivity, and then clicks menus, cards, dialogs and popups found through AppTestSupport.
 * Main-looper time moves only through idle and later. A sync is awaited by polling until
 * dsm.isInitialized() is false, so any step that depends on a sync must wait before it asserts.
 * Results are checked on the shelf's views, in toasts and started intents, and in the greenDAO
 * tables.
 */
package com.cyvivan.apk;

import static com.cyvivan.apk.AppTestSupport.shownDialog;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.AppTestSupport.confirmPopup;
import static com.cyvivan.apk.AppTestSupport.chooseMenu;
import static com.cyvivan.apk.AppTestSupport.findText;
import static com.cyvivan.apk.AppTestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvivan.apk.activity.auth.Activity_login;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.Activity_inspiration;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.activity.write.draft.ActivityNoteList;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.BookSetting;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_detailsDao;
import zenrabex.greendao.dao.gen.rolesDao;

/**
 * The bookshelf as a signed-in, non-VIP user of the server stand-in. Each test starts from the
 * shelf the launcher opens, after the new user's sample book ("永生茶") has been created and
 * synced.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Title of the book every new user already has; tests find its card and its rows by this exact
     * text.
     */
    private static final String SAMPLE_BOOK = "永生茶";

    /**
     * These three fields are set again in setUp for each test. The server is used to grant VIP, to
     * publish a release and to check cover URLs, and the email is used to log in again.
     */
    private StubServer server;
    private String email;
    private DataSyncManager dsm;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // Drains what sign-in posted to the main looper, so each test begins with no pending UI
        // work.
        idle();
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs every task that is already due on the paused main looper without moving its clock;
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        // Moves the main-looper clock forward by ms and runs whatever falls due; for example,
        // later(500) reaches the sync that onResume posts 500 ms out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity openShelf() {
        // AppTestSupport.start returns the created activity, and the cast holds because the intent
        // names MainActivity.
        return (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Lets the sync that onResume schedules 500 ms later run to its end and the shelf refresh. */
    private void resumeSync() {
        later(500);
        // Polling waits out the sync's own work, which moving the looper clock does not finish;
        // the idle that follows applies the refresh it posts.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
    }

    private void sync() {
        // Starts a sync directly instead of waiting for the delayed one from onResume, then waits
        // for its end in the same way.
        dsm.startSync();
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
    }

    private static View toolbarMenu(MainActivity shelf) {
        // The first child of rightMenuView is the view that chooseMenu opens to pick toolbar
        // entries by their label.
        return shelf.rightMenuView.getChildAt(0);
    }

    /** The card (cover and title) of the book with that title on the shelf. */
    private static View card(MainActivity shelf, String title) {
        // The parent of the title's TextView is the card, which is the view that takes the clicks
        // and long clicks in these tests.
        return (View) shownText(shelf.bookDetailLV, title).getParent();
    }

    /** The button row under a card: 稿, 设, 感 and the more button. */
    private static ViewGroup cardButtons(MainActivity shelf, String title) {
        // The card and its button row share this parent, and the row is the parent's second child.
        ViewGroup row = (ViewGroup) card(shelf, title).getParent();
        return (ViewGroup) row.getChildAt(1);
    }

    private static void chooseBookMenu(MainActivity shelf, String title, String item) {
        // Index 3 is the more button; its menu holds 修改书籍, 封面设定 and 删除, as the tests use them.
        chooseMenu(cardButtons(shelf, title).getChildAt(3), item);
    }

    private static void type(Fragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    private static void tap(Fragment dialog, int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a wrong id; idle then runs what the click posted.
        assertTrue(dialog.getView().findViewById(id).performClick());
        idle();
    }

    private static String nextStartedClass() {
        // Each call takes the next recorded started intent off the queue, so repeated calls walk
        // through the starts in order; it returns null when nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private book_details addBook(String title, String classify) {
        // Books added this way stay marked 未同步 until the next sync runs, as the browse test shows.
        book_details b = book_details.initNewBookDetail();
        b.setTitle(title);
        if (classify != null) {
            // The setting is loaded, changed and stored back before the insert, so the classify is
            // saved with the row.
            BookSetting s = b.loadBookSetting();
            s.setClassify(classify);
            b.saveBookSetting(s);
        }
        dsm.insertAndSync(b, false);
        return b;
    }

    private book_details storedBook(String uuid) {
        // Clearing the session drops greenDAO's cached entities, so the query returns what the
        // database holds rather than an object the app keeps in memory.
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Uuid.eq(uuid)).unique();
    }

    private book_details liveBook(String title) {
        // Returns the first book in the manager's ordered list whose title matches exactly, or
        // null; this reflects what the app currently holds.
        for (book_details b : dsm.getBooksInOrder()) {
            if (b.getTitle().equals(title)) {
                return b;
            }
        }
        return null;
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- start

    @Test
    public void withoutASignedInUserTheShelfOpensLogin() {
        // With userInfo emptied, the shelf treats the user as signed out.
        dsm.saveSetting("userInfo", "");

        openShelf();

        assertEquals(Activity_login.class.getName(), nextStartedClass());
    }

    // ---------------------------------------------------------------- job 1: browse

    @Test
    public void shelfShowsTheBooksMarksUnsyncedOnesAndListModeFiltersByClassifyTab() {
        addBook("雪国", "小说");
        addBook("随笔集", null);

        MainActivity shelf = openShelf();
        // shownText is called here as a check that each title is on the shelf.
        shownText(shelf.bookDetailLV, SAMPLE_BOOK);
        shownText(shelf.bookDetailLV, "雪国");
        // Only the two books not yet sent carry the mark.
        assertEquals(2, countTexts(shelf.bookDetailLV, "未同步"));

        // Once the resumed sync has sent both books, no card keeps the mark.
        resumeSync();
        assertEquals(0, countTexts(shelf.bookDetailLV, "未同步"));

        // List mode shows classify tabs in menuCV with their counts: 全部 3 covers the sample book
        // and the two added, and 小说 1 covers 雪国 alone.
        chooseMenu(toolbarMenu(shelf), "书架模式");
        assertEquals(View.VISIBLE, shelf.menuCVLayout.getVisibility());
        shownText(shelf.menuCV, "全部 3");
        shownText(shelf.menuCV, "小说 1").performClick();
        idle();
        shownText(shelf.bookDetailLV, "雪国");
        // findText returns null when the text is absent, so these lines show that books of another
        // classify, or of none, are filtered out.
        assertNull(findText(shelf.bookDetailLV, SAMPLE_BOOK));
        assertNull(findText(shelf.bookDetailLV, "随笔集"));
    }

    @Test
    public void listModeLaysTheBooksOutInRowsOfThree() {
        addBook("雪国", null);
        addBook("随笔集", null);
        addBook("千只鹤", null);
        MainActivity shelf = openShelf();

        chooseMenu(toolbarMenu(shelf), "书架模式");

        // Four books (the sample and three added) in rows of three make ceil(4/3) = 2 adapter
        // items.
        assertEquals(2, shelf.bookDetailLV.getAdapter().getItemCount());
        shownText(shelf.bookDetailLV, "千只鹤");
    }

    /**
     * Walks the view tree depth first and counts each TextView whose whole text equals text; a
     * partial match does not count.
     */
    private static int countTexts(View root, String text) {
        int n = 0;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            n++;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                n += countTexts(group.getChildAt(i), text);
            }
        }
        return n;
    }

    @Test
    public void recentEditPanelOpensTheLatestChapterInItsWorkspace() {
        book_details book = liveBook(SAMPLE_BOOK);
        // The chapter is tied to the sample book by its uuid, and after the shelf's sync it is the
        // entry the recent-edit panel shows.
        articles chapter = articles.initWithBook_uuid(book.getUuid());
        chapter.setTitle("第九章 归途");
        dsm.insertAndSync(chapter, false);

        MainActivity shelf = openShelf();
        resumeSync();

        assertEquals(View.VISIBLE, shelf.recentEditPanel.getVisibility());
        assertEquals("最近：第九章 归途", shelf.recentEditTitle.getText().toString());
        shelf.recentEditTitle.performClick();
        // The workspace is started only after 300 ms of looper time have passed since the click.
        later(300);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_write_index.class.getName(), opened.getComponent().getClassName());
        assertEquals(book.getUuid(), opened.getStringExtra("bookUUID"));
        assertEquals(chapter.getUuid(), opened.getStringExtra("articleUUID"));
        assertTrue(opened.getBooleanExtra("autoOpenWriting", false));
    }

    // ---------------------------------------------------------------- job 2: create

    @Test
    public void newBookTakesTheServerUuidWithAFirstChapterAndDefaultRoleGroups() {
        MainActivity shelf = openShelf();

        chooseMenu(toolbarMenu(shelf), "＋新建书");
        // The input dialog is attached after the menu choice returns, so the test polls until
        // inputFragment is added before looking it up.
        AppTestSupport.waitFor(() -> shelf.inputFragment != null && shelf.inputFragment.isAdded());
        PopInputFragment dialog = shownDialog(shelf, PopInputFragment.class);
        type(dialog, R.id.pop_input_title, "星河旅人");
        tap(dialog, R.id.pop_input_commit);

        // The book is found by its title because its uuid is not known in advance.
        book_details book = liveBook("星河旅人");
        assertNotNull(book);
        shownText(shelf.bookDetailLV, "星河旅人");
        List<articles> chapters = dsm.daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Book_uuid.eq(book.getUuid())).list();
        assertEquals(1, chapters.size());
        assertEquals("故事从这里开始了...", chapters.get(0).getTitle());
        // The book's article order names the one chapter it was created with.
        assertEquals(chapters.get(0).getUuid(), book.getArticle_order());
        List<String> roleTitles = new ArrayList<>();
        for (roles r : dsm.daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Book_uuid.eq(book.getUuid())).list()) {
            roleTitles.add(r.getTitle());
        }
        // containsAll lets other roles exist beside the four default group and entry titles.
        assertTrue(roleTitles.containsAll(java.util.Arrays.asList("人物介绍", "默认角色", "地点", "默认地点")));

        // The creation sync sends the book; afterwards it carries a server USN.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
        // A USN above 0 on the row reread from the database shows the server has taken the book.
        assertTrue(storedBook(book.getUuid()).getUSN() > 0);
    }

    @Test
    public void nonVipUserIsStoppedOnceTheShelfHoldsMoreThanTenBooks() {
        // 书2 to 书10 make nine books, which with the sample book gives ten.
        for (int i = 2; i <= 10; i++) {
            addBook("书" + i, null);
        }
        MainActivity shelf = openShelf();
        chooseMenu(toolbarMenu(shelf), "＋新建书");
        // Ten books still allow an eleventh.
        AppTestSupport.waitFor(() -> shelf.inputFragment != null && shelf.inputFragment.isAdded());
        // The first dialog is dismissed, and inputFragment is set to null below, so the final
        // assertNull shows that the later attempt opened nothing.
        shelf.inputFragment.dismiss();
        idle();

        // 书11 is the eleventh book, and its classify 长篇 gives the one-book tab used below.
        addBook("书11", "长篇");
        shelf.inputFragment = null;
        // A classify filter in list mode shows fewer books, but the limit counts them all.
        chooseMenu(toolbarMenu(shelf), "书架模式");
        shownText(shelf.menuCV, "长篇 1").performClick();
        idle();
        chooseMenu(toolbarMenu(shelf), "＋新建书");

        assertTrue(latestToast().startsWith("书籍已超10本"));
        assertNull(shelf.inputFragment);
    }

    // ---------------------------------------------------------------- job 3: edit, classify

    @Test
    public void editBookChangesTitleBriefAndPutsItInANewClassify() {
        MainActivity shelf = openShelf();

        chooseBookMenu(shelf, SAMPLE_BOOK, "修改书籍");
        PopInputFragment_WithClassifyView edit = shownDialog(shelf, PopInputFragment_WithClassifyView.class);
        type(edit, R.id.pop_inspiration_title_et, "永生茶（修订）");
        type(edit, R.id.pop_inspiration_brief_et, "新的简介");
        // + 新建分类 opens a second input dialog over the edit dialog. It is committed first so that
        // 奇幻 exists before the edit is saved.
        shownText(edit.getView(), "+ 新建分类").performClick();
        idle();
        PopInputFragment newClassify = shownDialog(shelf, PopInputFragment.class);
        type(newClassify, R.id.pop_input_title, "奇幻");
        tap(newClassify, R.id.pop_input_commit);
        tap(edit, R.id.pop_inspiration_commit);

        book_details book = liveBook("永生茶（修订）");
        assertNotNull(book);
        assertEquals("新的简介", book.getBrief());
        assertEquals("奇幻", book.loadBookSetting().getClassify());
        shownText(shelf.bookDetailLV, "永生茶（修订）");
    }

    @Test
    public void longPressOnTheSelectedClassifyTabRenamesItAndClearingTheNameRemovesIt() {
        book_details a = addBook("雪国", "小说");
        book_details b = addBook("伊豆的舞女", "小说");
        MainActivity shelf = openShelf();
        chooseMenu(toolbarMenu(shelf), "书架模式");

        TextView tab = shownText(shelf.menuCV, "小说 2");
        // The tab is selected first, because the long press acts on the selected tab.
        tab.performClick();
        idle();
        assertTrue(tab.performLongClick());
        PopInputFragment rename = shownDialog(shelf, PopInputFragment.class);
        // The rename dialog opens filled with the current name.
        assertEquals("小说", ((EditText) rename.getView().findViewById(R.id.pop_input_title)).getText().toString());
        type(rename, R.id.pop_input_title, "名著");
        tap(rename, R.id.pop_input_commit);

        // Renaming rewrites the classify stored on every book in the group, here both of them.
        assertEquals("名著", storedBook(a.getUuid()).loadBookSetting().getClassify());
        assertEquals("名著", storedBook(b.getUuid()).loadBookSetting().getClassify());
        // Waits for the sync the rename started before the tabs are read again.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();

        TextView renamed = shownText(shelf.menuCV, "名著 2");
        assertTrue(renamed.performLongClick());
        PopInputFragment clear = shownDialog(shelf, PopInputFragment.class);
        // Committing an empty name raises a confirmation popup. Once it is confirmed, each book's
        // classify becomes an empty string and the tab disappears.
        type(clear, R.id.pop_input_title, "");
        tap(clear, R.id.pop_input_commit);
        confirmPopup();

        assertEquals("", storedBook(a.getUuid()).loadBookSetting().getClassify());
        assertEquals("", storedBook(b.getUuid()).loadBookSetting().getClassify());
        assertNull(findText(shelf.menuCV, "名著 2"));
    }

    // ---------------------------------------------------------------- job 4: cover (VIP)

    @Test
    public void vipUserUploadsACoverThroughTheServerAndDeletesIt() throws IOException {
        // setVip returns true when the server finds the user. Logging in again, and waiting for
        // the login-done notice, lets the client pick up the new status.
        assertTrue(server.setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        assertTrue(dsm.isVip());
        MainActivity shelf = openShelf();
        book_details book = liveBook(SAMPLE_BOOK);

        chooseBookMenu(shelf, SAMPLE_BOOK, "封面设定");
        PopupWindow picker = latestPopup();
        picker.getContentView().findViewById(R.id.pop_upload_img_btn1).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(GetAvatarActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(3, pick.intent.getIntExtra("input-type", 0));

        // A 300 by 420 gradient PNG serves as the cropped image returned through data-url.
        File cropped = pngFile(300, 420);
        // receiveResult hands the picker's result to the shelf as if the user had finished
        // cropping, which starts the upload.
        shadowOf(shelf).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data-url", cropped.getPath()));
        // The upload finishes outside the looper, so the test polls the database until img_cover
        // is filled.
        AppTestSupport.waitFor(() -> !TOOLS.isNullOrEmpty(storedBook(book.getUuid()).getImg_cover()));
        String cover = storedBook(book.getUuid()).getImg_cover();
        // The cover is stored as a URL under the server's media path, and fetching it returns HTTP
        // 200.
        assertTrue(cover.startsWith(server.baseUrl() + "media/"));
        assertEquals(200, AppTestSupport.openUrl(cover));

        chooseBookMenu(shelf, SAMPLE_BOOK, "封面设定");
        // The second button removes the cover once the confirm popup is accepted, leaving an empty
        // string in the column.
        latestPopup().getContentView().findViewById(R.id.pop_upload_img_btn2).performClick();
        idle();
        confirmPopup();
        assertEquals("", storedBook(book.getUuid()).getImg_cover());
    }

    @Test
    public void coverSettingIsRefusedToNonVipUsers() {
        MainActivity shelf = openShelf();

        chooseBookMenu(shelf, SAMPLE_BOOK, "封面设定");

        assertEquals(shelf.getString(R.string.str_PleaseUpgradeVIP), latestToast());
        // The latest popup has no upload button, so no cover picker was opened.
        assertNull(latestPopup().getContentView().findViewById(R.id.pop_upload_img_btn1));
    }

    /**
     * Red rises with x and green with y; for example, at x = 150 of w = 300, red is 150*255/300 =
     * 127 after integer division, and blue stays 0.
     */
    private static File pngFile(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
            }
        }
        File file = File.createTempFile("cover", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    // ---------------------------------------------------------------- job 5: delete

    @Test
    public void deletingABookNeedsItsExactTitleAndRemovesItWithItsChapters() {
        MainActivity shelf = openShelf();
        book_details book = liveBook(SAMPLE_BOOK);

        chooseBookMenu(shelf, SAMPLE_BOOK, "删除");
        PopInputFragment wrong = shownDialog(shelf, PopInputFragment.class);
        type(wrong, R.id.pop_input_title, "永生");
        tap(wrong, R.id.pop_input_commit);
        // A partial title is refused with a toast. The book stays, and the dialog remains added,
        // so the same dialog is typed into again.
        assertEquals("书名不正确", latestToast());
        assertNotNull(liveBook(SAMPLE_BOOK));
        assertTrue(wrong.isAdded());

        type(wrong, R.id.pop_input_title, SAMPLE_BOOK);
        tap(wrong, R.id.pop_input_commit);

        assertNull(liveBook(SAMPLE_BOOK));
        assertNull(findText(shelf.bookDetailLV, SAMPLE_BOOK));
        // Chapters are kept as rows with is_delete set to 1, read after the cache is cleared.
        dsm.daoSession.clear();
        for (articles a : dsm.daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Book_uuid.eq(book.getUuid())).list()) {
            assertEquals(1L, a.getIs_delete());
        }
    }

    // ---------------------------------------------------------------- job 6: reorder

    @Test
    public void reorderedShelfIsStoredAndSyncedWhenTheOrderScreenCloses() {
        addBook("第二本", null);
        MainActivity shelf = openShelf();
        resumeSync();
        List<book_details> before = dsm.getBooksInOrder();
        String first = before.get(0).getTitle();
        String second = before.get(1).getTitle();

        chooseMenu(toolbarMenu(shelf), "书籍排序");
        // startNext builds the activity from the next started intent, here the order screen.
        Activity_book_drag_order order = (Activity_book_drag_order) AppTestSupport.startNext();
        assertEquals("书籍排序", order.titleTV.getText().toString());
        // The user drags the second book above the first.
        order.onDragViewStart(1);
        order.onDragDropViewMoved(1, 0);
        order.onDragViewDown(0);
        // The back key stores the new order and finishes the screen.
        order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(order.isFinishing());
        idle();

        List<book_details> after = dsm.getBooksInOrder();
        assertEquals(second, after.get(0).getTitle());
        assertEquals(first, after.get(1).getTitle());
        // The sync that follows the close is posted with a delay. 200 ms lets it start, and
        // polling then waits for its end.
        later(200);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
        // After the sync the moved book is no longer dirty, and book_index follows the new order,
        // 0 for the first book and 1 for the second.
        assertEquals(0L, storedBook(after.get(1).getUuid()).getIs_dirty());
        assertEquals(0L, storedBook(after.get(0).getUuid()).getBook_index());
        assertEquals(1L, storedBook(after.get(1).getUuid()).getBook_index());
    }

    // ---------------------------------------------------------------- job 7: quick inspiration

    @Test
    public void longPressOnABookAddsAnInspiration() {
        MainActivity shelf = openShelf();
        book_details book = liveBook(SAMPLE_BOOK);
        // The count is taken first because the sample book may already hold inspirations.
        int before = dsm.getInspirationsByBookUuid(book.getUuid(), null).size();

        assertTrue(card(shelf, SAMPLE_BOOK).performLongClick());
        PopInputFragment_WithClassifyView add = shownDialog(shelf, PopInputFragment_WithClassifyView.class);
        type(add, R.id.pop_inspiration_brief_et, "雨夜里的茶馆");
        tap(add, R.id.pop_inspiration_commit);

        List<inspirations> after = dsm.getInspirationsByBookUuid(book.getUuid(), null);
        assertEquals(before + 1, after.size());
        boolean found = false;
        for (inspirations i : after) {
            found |= "雨夜里的茶馆".equals(i.getBrief());
        }
        assertTrue(found);
        assertEquals("添加成功", latestToast());
    }

    @Test
    public void nonVipBookWithMoreThanAHundredInspirationsTakesNoMore() {
        book_details book = liveBook(SAMPLE_BOOK);
        int have = dsm.getInspirationsByBookUuid(book.getUuid(), null).size();
        // Running from the current count to 100 inclusive leaves 101 inspirations, one over the
        // limit; for example, with 3 already stored, i runs from 3 to 100 and adds 98.
        for (int i = have; i <= 100; i++) {
            inspirations ins = inspirations.initWithBook_uuid(book.getUuid());
            ins.setBrief("灵感" + i);
            dsm.insertAndSync(ins, false);
        }
        MainActivity shelf = openShelf();

        assertTrue(card(shelf, SAMPLE_BOOK).performLongClick());
        idle();

        assertTrue(latestToast().startsWith("条数已超100条"));
        // None of the shelf's fragments may be the add dialog.
        for (Fragment f : shelf.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof PopInputFragment_WithClassifyView);
        }
    }

    // ---------------------------------------------------------------- job 8: export

    @Test
    public void exportWritesAZipOfAllBooksAndShowsWhereItIs() throws IOException {
        MainActivity shelf = openShelf();

        chooseMenu(toolbarMenu(shelf), "导出备份");
        PopupWindow confirm = latestPopup();
        // The confirm message counts the books to export, 1 here for the sample book alone.
        assertTrue(((TextView) confirm.getContentView().findViewById(R.id.pop_commit_message)).getText().toString().contains("导出 1 本书籍"));
        confirmPopup();

        // Export finishes outside the looper, so the latest popup is polled until it shows 导出成功.
        AppTestSupport.waitFor(() -> findText(latestPopup().getContentView(), "导出成功") != null);
        String shown = ((TextView) latestPopup().getContentView().findViewById(R.id.pop_export_result_content)).getText().toString();
        assertTrue(shown.startsWith("文件位置： "));
        // The zip's file name is the text after the last slash of the shown path.
        String zipName = shown.substring(shown.lastIndexOf('/') + 1);
        assertTrue(zipName.startsWith("云上写作┆备份┆"));
        // The zip is looked for in the shared documents folder first and then on the SD card path.
        File zip = new File(TOOLS.commonDocumentDirPath("NovelWriter"), zipName);
        if (!zip.exists()) {
            zip = new File(TOOLS.getSDCardPath(shelf), zipName);
        }
        assertTrue(zip.exists());
        boolean hasBook = false;
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                // An entry path that contains 永生茶.txt shows that the sample book's text was
                // written into the zip.
                hasBook |= e.nextElement().getName().contains(SAMPLE_BOOK + ".txt");
            }
        }
        assertTrue(hasBook);
    }

    @Test
    public void exportKeepsABookWithASlashInItsTitleUnderTheCleanedName() throws IOException {
        addBook("上/下", null);
        MainActivity shelf = openShelf();

        chooseMenu(toolbarMenu(shelf), "导出备份");
        confirmPopup();

        AppTestSupport.waitFor(() -> findText(latestPopup().getContentView(), "导出成功") != null);
        String shown = ((TextView) latestPopup().getContentView().findViewById(R.id.pop_export_result_content)).getText().toString();
        String zipName = shown.substring(shown.lastIndexOf('/') + 1);
        File zip = new File(TOOLS.commonDocumentDirPath("NovelWriter"), zipName);
        if (!zip.exists()) {
            zip = new File(TOOLS.getSDCardPath(shelf), zipName);
        }
        boolean hasBook = false;
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                // The slash is dropped from the title, so 上/下 is stored under the folder and file
                // name 上下 rather than a nested path.
                hasBook |= e.nextElement().getName().endsWith("上下/上下.txt");
            }
        }
        assertTrue(hasBook);
    }

    // ---------------------------------------------------------------- job 9: display toggles

    @Test
    public void displayTogglesAreStoredAndRelabelTheMenu() {
        MainActivity shelf = openShelf();

        chooseMenu(toolbarMenu(shelf), "书架模式");
        // Each default passed to getSpValue is the opposite of the expected value, so a missing
        // setting fails the check.
        assertTrue((boolean) dsm.getSpValue(shelf.getString(R.string.HT_APPSetting_display_book_shelf_model), false));
        // After each choice the menu entry changes to the other mode's label, so choosing 列表模式
        // switches back.
        chooseMenu(toolbarMenu(shelf), "列表模式");
        assertFalse((boolean) dsm.getSpValue(shelf.getString(R.string.HT_APPSetting_display_book_shelf_model), true));
        assertEquals(View.GONE, shelf.menuCVLayout.getVisibility());

        chooseMenu(toolbarMenu(shelf), "关闭近编");
        assertFalse((boolean) dsm.getSpValue(shelf.getString(R.string.HT_APPSetting_display_recent_edit), true));
        assertEquals(View.GONE, shelf.recentEditPanel.getVisibility());
        chooseMenu(toolbarMenu(shelf), "最近编辑");
        assertTrue((boolean) dsm.getSpValue(shelf.getString(R.string.HT_APPSetting_display_recent_edit), false));

        chooseMenu(toolbarMenu(shelf), "横屏模式");
        // This choice and the night-mode one below each take effect only after their confirm popup
        // is accepted.
        confirmPopup();
        assertFalse((boolean) dsm.getSpValue(shelf.getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true));

        chooseMenu(toolbarMenu(shelf), "黑夜模式");
        confirmPopup();
        assertTrue(dsm.isNightMode());
    }

    // ---------------------------------------------------------------- job 10: update notice

    @Test
    public void firstSyncShowsTheUpdateNoticeWhichOpensTheDownloadPage() {
        // The # in the release notes is shown as a blank line, as the notice text checked below
        // shows.
        server.setAndroidRelease(999999, "http://127.0.0.1/app.apk", "新版本#修复了同步");
        MainActivity shelf = openShelf();
        // The update marker stays hidden until a sync has fetched the release data.
        assertEquals(View.GONE, shelf.mainAppUpdateNeed.getVisibility());

        resumeSync();
        AppTestSupport.waitFor(() -> shelf.mainAppUpdateNeed.getVisibility() == View.VISIBLE);

        shelf.mainAppUpdateNeed.performClick();
        idle();
        PopupWindow notice = latestPopup();
        assertEquals("新版本\n\n修复了同步",
                ((TextView) notice.getContentView().findViewById(R.id.pop_export_result_content)).getText().toString());
        notice.getContentView().findViewById(R.id.update_commit_btn).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download link opens with a random query parameter appended.
        assertTrue(view.getDataString().startsWith("http://127.0.0.1/app.apk?random="));
    }

    @Test
    public void shelfOpenedWithoutNetworkSaysSoAfterItsSyncAttempt() {
        // With no active network, the shelf's sync attempt ends with the no-network toast.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        openShelf();

        // The attempt is the sync that onResume posts 500 ms out.
        later(500);

        assertEquals("当前无网络", latestToast());
    }

    // ---------------------------------------------------------------- job 11: card buttons

    @Test
    public void cardAndItsButtonsOpenTheBooksScreens() {
        MainActivity shelf = openShelf();
        String uuid = liveBook(SAMPLE_BOOK).getUuid();

        // The card opens the workspace, with the uuid under bookUUID, while buttons 0 to 2 open
        // notes, outline and inspirations, each with the uuid under book_uuid.
        card(shelf, SAMPLE_BOOK).performClick();
        Intent workspace = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_write_index.class.getName(), workspace.getComponent().getClassName());
        assertEquals(uuid, workspace.getStringExtra("bookUUID"));

        cardButtons(shelf, SAMPLE_BOOK).getChildAt(0).performClick();
        Intent notes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityNoteList.class.getName(), notes.getComponent().getClassName());
        assertEquals(uuid, notes.getStringExtra("book_uuid"));

        cardButtons(shelf, SAMPLE_BOOK).getChildAt(1).performClick();
        Intent outline = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(outline.getComponent().getClassName().contains("Activity_outline"));
        assertEquals(uuid, outline.getStringExtra("book_uuid"));

        cardButtons(shelf, SAMPLE_BOOK).getChildAt(2).performClick();
        Intent ideas = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_inspiration.class.getName(), ideas.getComponent().getClassName());
        assertEquals(uuid, ideas.getStringExtra("book_uuid"));
    }
}
