package com.cyvivan.apk.db;

import static com.cyvivan.apk.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.Activity_launch;
import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.auth.Activity_login;
import com.cyvivan.apk.activity.auth.Activity_userHome;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.utils.SPUtils;
import com.cyvivan.apk.utils.TOOLS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;
import zenrabex.greendao.dao.gen.articlesDao;

/**
 * The jobs the app runs by itself against the server stand-in: cloud sync between two devices of
 * one user, the sample book of a newly registered user, the book word count, and the restart.
 * Each test starts as a newly registered user whose first login made and synced the sample book.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private static final String SAMPLE_BOOK = "永生茶";
    /** The password AppTestSupport.loginNewUser() registers with. */
    private static final String PASSWORD = "secret1";

    private Application app;
    private DataSyncManager dsm;
    private String email;
    private String userUuid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.server();
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        idle();
        userUuid = dsm.getLoginUser().getUuid();
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity openShelf() {
        return (MainActivity) AppTestSupport.start(new Intent(app, MainActivity.class));
    }

    /** Lets the sync the shelf starts 500 ms after it resumes run to its end. */
    private void resumeSync() {
        later(500);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the anchor of a popup menu, then the item with that text. */
    private static void chooseMenu(View anchor, String item) {
        assertTrue(anchor.performClick());
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView entry = findText(menu.getContentView(), item);
        assertNotNull("no menu item " + item, entry);
        entry.performClick();
        idle();
    }

    private static View avatarMenu(MainActivity shelf) {
        return shelf.findViewById(R.id.w_index_top_menu_tools);
    }

    private static View toolbarMenu(MainActivity shelf) {
        return ((ViewGroup) shelf.findViewById(R.id.main_right_menu_content)).getChildAt(0);
    }

    private static View confirmButton() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.pop_commit_commit);
    }

    private book_details sampleBook() {
        List<book_details> books = dsm.getBooksInOrder();
        assertEquals(1, books.size());
        assertEquals(SAMPLE_BOOK, books.get(0).getTitle());
        return books.get(0);
    }

    private articles storedArticle(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getArticlesDao().queryBuilder().where(articlesDao.Properties.Uuid.eq(uuid)).unique();
    }

    private String rawText(int id) {
        return TOOLS.getInputStreamString(app.getResources().openRawResource(id)).trim();
    }

    // ---- devices: one app state put aside while another device of the same user runs

    /** What one device keeps: its settings and its user database files. */
    private static final class Device {
        Map<String, ?> settings;
        File dir;
    }

    private File[] userDatabaseFiles() {
        File dbDir = app.getDatabasePath("x").getParentFile();
        File[] files = dbDir.listFiles((d, name) -> name.startsWith(userUuid + "_Encrypted.sqlite"));
        return files == null ? new File[0] : files;
    }

    /** Closes the app on this device and puts its state aside, leaving the state of a fresh install. */
    private Device putAside() throws IOException {
        AppTestSupport.reset();
        Device d = new Device();
        SharedPreferences sp = app.getSharedPreferences(SPUtils.FILE_NAME, 0);
        d.settings = new HashMap<>(sp.getAll());
        sp.edit().clear().commit();
        d.dir = Files.createTempDirectory("device").toFile();
        for (File f : userDatabaseFiles()) {
            assertTrue(f.renameTo(new File(d.dir, f.getName())));
        }
        return d;
    }

    /** Closes the app of the device in use (its state is dropped) and brings back the state put aside. */
    private void comeBack(Device d) {
        AppTestSupport.reset();
        for (File f : userDatabaseFiles()) {
            assertTrue(f.delete());
        }
        for (File f : d.dir.listFiles()) {
            assertTrue(f.renameTo(app.getDatabasePath(f.getName())));
        }
        app.getSharedPreferences(SPUtils.FILE_NAME, 0).edit().clear().commit();
        for (Map.Entry<String, ?> e : d.settings.entrySet()) {
            SPUtils.put(app, e.getKey(), e.getValue());
        }
    }

    /** A second device: a fresh install on which the same user logs in and opens the shelf, which syncs. */
    private MainActivity secondDevice() {
        MessageEvent loggedIn = AppTestSupport.awaitEvent(() -> dsm.login(email, PASSWORD),
                R.string.notify_loginDone, R.string.notify_loginErr);
        assertEquals(R.string.notify_loginDone, loggedIn.getCode());
        MainActivity shelf = openShelf();
        resumeSync();
        return shelf;
    }

    /** Restarts the app on a device whose state is back: the shelf loads the stored user database. */
    private MainActivity reopenShelf() {
        MainActivity shelf = openShelf();
        // The shelf loads the database on a thread behind its loading dialog; once the dialog is gone
        // it shows the books and has its sync 500 ms ahead.
        AppTestSupport.waitFor(() -> dsm.daoSession != null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return shelf;
    }

    // ---- restart: Runtime.exit, which restartApp calls last, is stopped so that the tests' JVM lives on

    private static final class ExitStopped extends SecurityException {
        final int status;

        ExitStopped(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new ExitStopped(status);
        }
    }

    /** Runs action and returns the status it exited the process with; fails when it did not exit. */
    @SuppressWarnings("removal")
    private static int exitStatusOf(Runnable action) {
        System.setSecurityManager(new NoExit());
        try {
            action.run();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitStopped) {
                    return ((ExitStopped) t).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
        throw new AssertionError("the app did not exit");
    }

    private void assertRestartsThroughTheLauncher() {
        Intent restart = nextStarted();
        assertNotNull("no restart", restart);
        assertEquals(Activity_launch.class.getName(), restart.getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, restart.getFlags() & task);
    }

    // ---------------------------------------------------------------- job 1: cloud sync

    @Test
    public void whatOneDeviceSendsASecondDeviceOfTheSameUserPulls() throws IOException {
        book_details book = sampleBook();
        // Every sync ends by sending the day's word count, which comes back as the year's calendar row.
        AppTestSupport.waitFor(() -> todaysWords() > 0);
        long wordsBefore = todaysWords();
        articles chapter = articles.initWithBook_uuid(book.getUuid());
        chapter.setTitle("第八章 新茶");
        chapter.setBody("茶馆里又来了一位客人。");
        dsm.insertAndSync(chapter, false);
        MainActivity shelf = openShelf();
        resumeSync();
        assertEquals(0L, storedArticle(chapter.getUuid()).getIs_dirty());
        AppTestSupport.waitFor(() -> todaysWords() > wordsBefore);
        long words = todaysWords();

        putAside();
        MainActivity other = secondDevice();

        assertNotNull(findText(other.findViewById(R.id.main_bookListView), SAMPLE_BOOK));
        assertEquals(book.getUuid(), sampleBook().getUuid());
        assertEquals(8, dsm.getArticleArrInOrder(book.getUuid()).size());
        articles pulled = storedArticle(chapter.getUuid());
        assertEquals("第八章 新茶", pulled.getTitle());
        assertEquals("茶馆里又来了一位客人。", pulled.getBody());
        assertEquals(0L, pulled.getIs_dirty());
        assertEquals(1, dsm.getBookMapsInOrder(book.getUuid()).size());
        AppTestSupport.waitFor(() -> todaysWords() == words);
    }

    /** The words of today in the word calendar this device holds; 0 when it holds no entry for today. */
    private long todaysWords() {
        String today = new WordsHistoryItem().getD();
        for (WordsHistoryItem day : dsm.loadWordHistories()) {
            if (today.equals(day.getD())) {
                return day.totalWords();
            }
        }
        return 0;
    }

    @Test
    public void aChapterChangedOnBothDevicesKeepsThisDevicesEditAsAConflictCopy() throws IOException {
        String bookUuid = sampleBook().getUuid();
        String first = dsm.getArticleArrInOrder(bookUuid).get(0).getUuid();
        Device a = putAside();

        // Device B changes the first chapter; the edit is sent at once.
        secondDevice();
        articles onB = storedArticle(first);
        onB.setBody("乙机改写");
        dsm.updateDirtyModel(onB, true);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        assertEquals(0L, storedArticle(first).getIs_dirty());

        // Device A changed it too before it synced again.
        comeBack(a);
        reopenShelf();
        articles onA = storedArticle(first);
        onA.setBody("甲机改写");
        dsm.updateDirtyModel(onA, false);
        resumeSync();

        assertEquals("乙机改写", storedArticle(first).getBody());
        List<articles> chapters = dsm.getArticleArrInOrder(bookUuid);
        assertEquals(8, chapters.size());
        articles copy = chapters.get(1);
        assertTrue(copy.getTitle(), copy.getTitle().startsWith("⏰寻茶迷路起争执【编辑冲突 "));
        assertEquals("甲机改写", copy.getBody());
        // The copy went to the server as a row of its own.
        assertEquals(0L, storedArticle(copy.getUuid()).getIs_dirty());
        assertTrue(storedArticle(copy.getUuid()).getUSN() > 0);
        assertTrue(ShadowToast.showedToast("编辑冲突:寻茶迷路起争执"));
    }

    @Test
    public void anAuthAnswerWithCode3LogsOut() {
        MainActivity shelf = openShelf();
        resumeSync();
        // The token this device holds is no longer known to the server.
        dsm.saveLocalToken("revoked-token");

        chooseMenu(avatarMenu(shelf), "立即同步");
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();

        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", dsm.getUserInfoJson());
        Intent fresh = nextStarted();
        assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());
        AppTestSupport.start(fresh);
        assertEquals(Activity_login.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- job 2: sample book

    @Test
    public void firstLoginAfterRegisteringCreatesTheSampleBookAndSyncsIt() {
        book_details book = sampleBook();
        List<articles> chapters = dsm.getArticleArrInOrder(book.getUuid());
        List<String> titles = new ArrayList<>();
        for (articles a : chapters) {
            titles.add(a.getTitle());
            assertEquals(0L, a.getIs_dirty());
            assertTrue(a.getUSN() > 0);
        }
        assertEquals(Arrays.asList("寻茶迷路起争执", "彭祖永生茶", "武夷自古修仙一条道", "彭祖永生的秘密",
                "但愿爱人如初见", "永生茶", "❤️ 软件帮助"), titles);
        assertEquals(rawText(R.raw.chapter1), chapters.get(0).getBody());
        assertEquals(rawText(R.raw.chapter7), chapters.get(6).getBody());
        List<book_maps> maps = dsm.getBookMapsInOrder(book.getUuid());
        assertEquals(1, maps.size());
        assertEquals("寻茶路线图", maps.get(0).getTitle());
        assertEquals(0L, ((book_details) dsm.findItemByUuid(book.getUuid())).getIs_dirty());

        // Only the first login makes it: logging in again adds no second sample book.
        assertEquals("", dsm.getSpValue(app.getString(R.string.HT_APPSetting_createDemoBookForNewRegsiter), "?"));
        AppTestSupport.awaitEvent(() -> dsm.login(email, PASSWORD), R.string.notify_loginDone);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        assertEquals(1, dsm.getBooksInOrder().size());
    }

    // ---------------------------------------------------------------- job 3: word counts

    @Test
    public void chapterListRefreshCountsTheBooksWords() {
        book_details book = sampleBook();
        String bookUuid = book.getUuid();
        long expected = 0;
        for (articles a : dsm.getArticleArrInOrder(bookUuid)) {
            expected += TOOLS.countWord(a.getBody());
        }
        // The sample book was stored with the length of its chapter files as its word count.
        assertNotEquals(expected, (long) book.getWords());
        MainActivity shelf = openShelf();
        resumeSync();

        ((View) findText(shelf.findViewById(R.id.main_bookListView), SAMPLE_BOOK).getParent()).performClick();
        AppTestSupport.awaitEvent(() -> assertTrue(AppTestSupport.startNext() instanceof Activity_write_index),
                R.string.notify_countBookWordsDone);

        final long words = expected;
        AppTestSupport.waitFor(() -> ((book_details) dsm.findItemByUuid(bookUuid)).getWords() == words);
        assertEquals(1L, ((book_details) dsm.findItemByUuid(bookUuid)).getIs_dirty());
    }

    private long countedWords(String bookUuid) {
        dsm.daoSession.clear();
        long words = 0;
        for (articles a : dsm.getArticleArrInOrder(bookUuid)) {
            words += TOOLS.countWord(a.getBody());
        }
        return words;
    }

    private long storedWords(String bookUuid) {
        dsm.daoSession.clear();
        return ((book_details) dsm.findItemByUuid(bookUuid)).getWords();
    }

    @Test
    public void savingInTheEditorCountsTheBooksWordsAgain() {
        String bookUuid = sampleBook().getUuid();
        MainActivity shelf = openShelf();
        resumeSync();
        shelf.findViewById(R.id.main_recent_edit_title).performClick();
        later(300);
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.startNext();
        later(500);
        long before = countedWords(bookUuid);
        AppTestSupport.waitFor(() -> storedWords(bookUuid) == before);

        // The user types a sentence into the chapter and taps 完成.
        TextView body = workspace.findViewById(R.id.w_writing_body);
        // The writing page is open once the body shows; a sync running meanwhile disables it until its end.
        AppTestSupport.waitFor(() -> {
            later(50);
            return body.isShown() && body.isEnabled() && !dsm.isInitialized();
        });
        assertTrue("shown " + body.isShown() + " enabled " + body.isEnabled() + " focusable " + body.isFocusable(),
                body.requestFocus());
        body.setText(body.getText() + "茶凉了，人也走了。");
        findText(workspace.getWindow().getDecorView(), "完成").performClick();
        idle();

        long after = countedWords(bookUuid);
        assertNotEquals(before, after);
        AppTestSupport.waitFor(() -> storedWords(bookUuid) == after);
    }

    // ---------------------------------------------------------------- job 4: restart

    @Test
    public void switchingToNightModeRestartsTheApp() {
        MainActivity shelf = openShelf();
        resumeSync();

        chooseMenu(toolbarMenu(shelf), "黑夜模式");
        confirmButton().performClick();
        assertTrue(dsm.isNightMode());

        assertEquals(0, exitStatusOf(() -> later(200)));
        assertRestartsThroughTheLauncher();
    }

    @Test
    public void switchingToLandscapeRestartsTheApp() {
        MainActivity shelf = openShelf();
        resumeSync();

        chooseMenu(toolbarMenu(shelf), "横屏模式");
        confirmButton().performClick();
        assertEquals(false, dsm.getSpValue(app.getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true));

        assertEquals(0, exitStatusOf(() -> later(300)));
        assertRestartsThroughTheLauncher();
    }

    @Test
    public void clearingAllDataWipesTheDeviceAndRestartsTheApp() {
        MainActivity shelf = openShelf();
        resumeSync();
        assertTrue(userDatabaseFiles().length > 0);

        chooseMenu(avatarMenu(shelf), "用户中心");
        Activity home = AppTestSupport.startNext();
        assertTrue(home instanceof Activity_userHome);
        home.findViewById(R.id.userhome_clear_cache).performClick();
        idle();
        View commit = confirmButton();

        assertEquals(0, exitStatusOf(commit::performClick));
        assertEquals(0, userDatabaseFiles().length);
        assertTrue(app.getSharedPreferences(SPUtils.FILE_NAME, 0).getAll().isEmpty());
        assertEquals("已清空所有缓存", ShadowToast.getTextOfLatestToast());
        assertRestartsThroughTheLauncher();
    }
}
