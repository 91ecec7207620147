/*
 * Robolectric tests that drive the book workspace (chapter list, volume manager, chapter editor,
 * export, sharing and cloud history) through its views, and check both what is shown and what is
 * stored. setUp logs a new user in and remembers the DataSyncManager and the uuid of the first
 * book in shelf order. Each test calls openWorkspace first, because it fills the workspace field
 * that settle reads. Time passes only when a helper idles or advances the main looper, so
 * autosaves, delayed syncs and dialogs appear only after idle, later or settle. Stored state is
 * read back through the DataSyncManager's DAO session after clearing its cache.
 */
package com.cyvivan.apk.activity.write;

import static com.cyvivan.apk.AppTestSupport.shownDialog;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.AppTestSupport.confirmPopup;
import static com.cyvivan.apk.AppTestSupport.chooseMenu;
import static com.cyvivan.apk.AppTestSupport.findText;
import static com.cyvivan.apk.AppTestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_volumes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_volumesDao;

/**
 * The book workspace (chapter list, chapter editor) as a signed-in, non-VIP user of the server
 * stand-in opens it: from the bookshelf card of the new user's sample book, after its first sync.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_write_indexTest {

    /**
     * Title of the new account's sample book, used to find its shelf card and as the expected
     * start of the shared book text.
     */
    private static final String SAMPLE_BOOK = "永生茶";

    private StubServer server;
    private String email;
    private DataSyncManager dsm;
    private String bookUuid;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        idle();
        // After the login's queued work has run, the sample book is the first entry of
        // getBooksInOrder, and every test works on its uuid.
        bookUuid = dsm.getBooksInOrder().get(0).getUuid();
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the sample book's card on the shelf and starts the workspace it asks for; waits for its first sync. */
    private Activity_write_index openWorkspace() {
        // The shelf is started first so that the workspace is reached the way a user reaches it,
        // by tapping a card, rather than by building its intent here.
        MainActivity shelf = (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((View) shownText(shelf.getWindow().getDecorView(), SAMPLE_BOOK).getParent()).performClick();
        // startNext takes the activity the tap asked for. The result is stored in the field before
        // settle runs, since settle looks up the pager through it.
        workspace = (Activity_write_index) AppTestSupport.startNext();
        settle();
        return workspace;
    }

    /**
     * Set only by openWorkspace. settle and anything else that reads it throws a
     * NullPointerException if called before a workspace was opened.
     */
    private Activity_write_index workspace;

    /**
     * Lets 700 ms pass frame by frame, the pager's scroll advancing with each frame as drawing
     * advances it on a device, then waits for any sync (the one 500 ms after resume) to end.
     */
    private void settle() {
        View pager = workspace.findViewById(R.id.w_index_view_page);
        // t runs 0, 16, …, 688, which is 44 frames of 16 ms, so 704 ms pass in total.
        // computeScroll is called after each step because the pager's scroll only moves forward
        // when it is asked to.
        for (int t = 0; t < 700; t += 16) {
            later(16);
            pager.computeScroll();
        }
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
    }

    /** The more button at the right of the top bar, which the current page puts there. */
    private static View topMore(Activity_write_index w) {
        // The right-hand slot of the top bar holds the buttons of whichever pager page is current,
        // and the helper returns only its first child.
        ViewGroup right = w.findViewById(R.id.outline_top_menu_right_layout);
        return right.getChildAt(0);
    }

    /**
     * Fills only the title field and presses commit. Callers that need other fields set them
     * before calling, as the outline test does with the brief.
     */
    private static void fillAndCommit(Fragment dialog, String title) {
        ((EditText) dialog.getView().findViewById(R.id.pop_input_title)).setText(title);
        // performClick returns true only when a click listener is attached, so this also checks
        // that the commit button is wired.
        assertTrue(dialog.getView().findViewById(R.id.pop_input_commit).performClick());
        idle();
    }

    /** The chapter list's row whose title ends with title. */
    private static View chapterRow(Activity_write_index w, String title) {
        ViewGroup list = w.findViewById(R.id.w_article_recyclerView);
        // Only rows the RecyclerView has currently laid out are children, so a chapter scrolled
        // out of view is not found and the helper throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.w_article_title);
            // Matched by suffix so that a prefix in the shown title, such as a chapter number,
            // does not prevent a match.
            if (t != null && t.getText().toString().endsWith(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no chapter row " + title);
    }

    /**
     * Gives shown titles in screen order, including any prefix, which is why the callers compare
     * with endsWith or contains.
     */
    private static List<String> chapterTitles(Activity_write_index w) {
        List<String> titles = new java.util.ArrayList<>();
        ViewGroup list = w.findViewById(R.id.w_article_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.w_article_title);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    /** Taps a chapter in the list; the pager moves to the editor. */
    private void openChapter(Activity_write_index w, articles chapter) {
        chapterRow(w, chapter.getTitle()).performClick();
        // The tap's handler posts its work, so 100 ms are let pass before settling for the pager
        // scroll and any sync. Item 1 of the pager is the editor page and item 0 is the list.
        later(100);
        settle();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) w.findViewById(R.id.w_index_view_page)).getCurrentItem());
    }

    private articles firstChapter() {
        // First in the book's stored chapter order, not necessarily the first row shown, since the
        // reverse setting can flip the list.
        return dsm.getArticleArrInOrder(bookUuid).get(0);
    }

    private articles storedChapter(String uuid) {
        // Clearing the session drops greenDAO's cached entities, so the query returns the row as
        // it is in the database rather than an object the app already holds in memory.
        dsm.daoSession.clear();
        return dsm.daoSession.getArticlesDao().queryBuilder().where(articlesDao.Properties.Uuid.eq(uuid)).unique();
    }

    private static EditText body(Activity_write_index w) {
        return w.findViewById(R.id.w_writing_body);
    }

    /** Focuses the editor body and types text at its end, as the keyboard would. */
    private static void typeAtEnd(Activity_write_index w, String text) {
        // Focus is requested and the queue drained before inserting, so that listeners that react
        // to focus are in place when the text changes.
        EditText body = body(w);
        body.requestFocus();
        idle();
        body.setSelection(body.length());
        // Inserting into the Editable, rather than calling setText, fires the text watchers the
        // same way a keyboard does and keeps the rest of the body unchanged.
        body.getText().insert(body.length(), text);
        idle();
    }

    /** Taps a view of the screen; ButterKnife's click handlers take one tap per main-loop pass. */
    private static void tap(Activity_write_index w, int id) {
        assertTrue(w.findViewById(id).performClick());
        idle();
    }

    /**
     * Only the most recent toast is visible here, so tests check it right after the step that
     * should raise it.
     */
    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static File shownFile(String shown) {
        // The shown text must start with the location label. The remainder is the path, and a
        // leading device-directory label is swapped for the real external storage path so that the
        // file can be opened.
        assertTrue(shown, shown.startsWith("文件位置："));
        String path = shown.substring("文件位置：".length());
        if (path.startsWith("设备目录")) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring("设备目录".length());
        }
        return new File(path);
    }

    /**
     * Decodes as UTF-8, the same charset the tests expect the exported and trashed files to use.
     */
    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- job 1: chapter list

    @Test
    public void newChapterFromTheListMenuIsStoredShownAndOrdered() {
        Activity_write_index w = openWorkspace();

        // A new chapter must be added at the end of both the ordered chapter list and the book's
        // article_order string, and its row must be shown.
        chooseMenu(topMore(w), "＋新建章");
        fillAndCommit(shownDialog(w, PopInputFragment.class), "第五章 雨夜");

        List<articles> ordered = dsm.getArticleArrInOrder(bookUuid);
        articles added = ordered.get(ordered.size() - 1);
        assertEquals("第五章 雨夜", added.getTitle());
        assertTrue(dsm.getBooksInOrder().get(0).getArticle_order().endsWith(added.getUuid()));
        chapterRow(w, "第五章 雨夜");
    }

    @Test
    public void deletingASyncedChapterWritesItToTheLocalRecycleBin() throws IOException {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        // A positive USN means the chapter has already been synced, which is what sends its
        // deletion down the recycle-bin path.
        assertTrue(chapter.getUSN() > 0);

        chooseMenu(chapterRow(w, chapter.getTitle()).findViewById(R.id.ic_w_morebtn), "删除");
        confirmPopup();
        settle();

        articles stored = storedChapter(chapter.getUuid());
        // Once the server has the deletion, the sync drops the row.
        assertTrue(stored == null || stored.getIs_delete() == 1L);
        assertFalse(chapterTitles(w).toString().contains(chapter.getTitle()));
        // Exactly one file is expected in the app's local_trash directory, and it must hold the
        // deleted chapter's body.
        File[] trash = new File(w.getApplicationInfo().dataDir + "/local_trash").listFiles();
        assertNotNull(trash);
        assertEquals(1, trash.length);
        assertTrue(read(trash[0]).contains(chapter.getBody()));
    }

    @Test
    public void editedOutlineIsStoredAndSynced() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();

        chooseMenu(chapterRow(w, chapter.getTitle()).findViewById(R.id.ic_w_morebtn), "修改细纲");
        PopInputFragment edit = shownDialog(w, PopInputFragment.class);
        assertEquals(chapter.getTitle(), ((EditText) edit.getView().findViewById(R.id.pop_input_title)).getText().toString());
        ((EditText) edit.getView().findViewById(R.id.pop_input_brief)).setText("倩儿与严岩迷路");
        // The title is re-entered unchanged, since fillAndCommit always sets it. Only the brief
        // differs from the stored chapter.
        fillAndCommit(edit, chapter.getTitle());
        settle();

        articles stored = storedChapter(chapter.getUuid());
        assertEquals("倩儿与严岩迷路", stored.getBrief());
        // is_dirty back at 0 together with a larger USN than before shows that the edit was not
        // only stored but also taken by the sync that settle waits for.
        assertEquals(0L, stored.getIs_dirty());
        assertTrue(stored.getUSN() > chapter.getUSN());
    }

    @Test
    public void reverseToggleShowsTheChaptersLastFirst() {
        Activity_write_index w = openWorkspace();
        List<articles> ordered = dsm.getArticleArrInOrder(bookUuid);
        assertTrue(chapterTitles(w).get(0).endsWith(ordered.get(0).getTitle()));

        // Reversing must change both the list order and the stored preference, which defaults to
        // false when it is absent.
        chooseMenu(topMore(w), "倒序显示");

        assertTrue(chapterTitles(w).get(0).endsWith(ordered.get(ordered.size() - 1).getTitle()));
        assertTrue((boolean) dsm.getSpValue(w.getString(R.string.HT_APPSetting_DP_ARTICLE_REVERSE), false));
    }

    @Test
    public void searchingTheBookOpensTheFoundChapterWithTheWordSelected() {
        Activity_write_index w = openWorkspace();
        articles chapter = dsm.getArticleArrInOrder(bookUuid).get(1);
        // Takes four characters of the second chapter's body. total counts every occurrence in
        // every chapter's title and body, the same sum the result line must report.
        String word = chapter.getBody().substring(4, 8);
        int total = 0;
        for (articles a : dsm.getArticleArrInOrder(bookUuid)) {
            total += com.cyvivan.apk.utils.TOOLS.countOccurrencesOfString(word, a.getTitle())
                    + com.cyvivan.apk.utils.TOOLS.countOccurrencesOfString(word, a.getBody());
        }

        EditText search = w.findViewById(R.id.w_article_book_search);
        search.requestFocus();
        search.setText(word);
        idle();
        assertEquals("共 " + total + " 条", ((TextView) w.findViewById(R.id.w_article_book_search_result_info)).getText().toString());
        ListView results = w.findViewById(R.id.w_article_search_result_listview);
        // populateItems makes the ListView build its rows so that they can be searched as
        // children. The second chapter's row is shown with its 1-based number prefix.
        shadowOf(results).populateItems();
        int row = -1;
        for (int i = 0; i < results.getChildCount(); i++) {
            if (findText(results.getChildAt(i), "第2章 " + chapter.getTitle()) != null) row = i;
        }
        assertTrue(row >= 0);
        shadowOf(results).performItemClick(row);
        later(300);
        settle();

        assertEquals(chapter.getBody(), body(w).getText().toString());
        assertEquals(word, ((EditText) w.findViewById(R.id.w_writing_rp_et1)).getText().toString());
        assertTrue(((TextView) w.findViewById(R.id.w_writing_search_times)).getText().toString().startsWith("[1/"));
        // After the jump the cursor sits just past the first occurrence. For example, if the word
        // is first found at index 4 with length 4, the selection is at 8.
        assertEquals(chapter.getBody().indexOf(word) + word.length(), body(w).getSelectionStart());
    }

    // ---------------------------------------------------------------- job 2: volume manager

    @Test
    public void firstVolumeFromTheVolumeManagerTakesAllChapters() {
        Activity_write_index w = openWorkspace();

        chooseMenu(topMore(w), "卷管理器");
        Activity_book_volumes volumes = (Activity_book_volumes) AppTestSupport.startNext();
        // The new-volume dialog appears asynchronously, so the test waits until a PopInputFragment
        // is attached before filling it.
        volumes.findViewById(R.id.w_book_volumes_clear_btn).performClick();
        AppTestSupport.waitFor(() -> {
            for (Fragment f : volumes.getSupportFragmentManager().getFragments()) {
                if (f instanceof PopInputFragment && f.isAdded()) return true;
            }
            return false;
        });
        fillAndCommit(shownDialog(volumes, PopInputFragment.class), "卷一");
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();

        dsm.daoSession.clear();
        List<book_volumes> stored = dsm.daoSession.getBook_volumesDao().queryBuilder()
                .where(book_volumesDao.Properties.Book_uuid.eq(bookUuid)).list();
        assertEquals(1, stored.size());
        assertEquals("卷一", stored.get(0).getTitle());
        // The first volume takes every chapter, so its articles_order equals the book's whole
        // article_order, and a positive USN shows that it reached the server.
        assertEquals(dsm.getBooksInOrder().get(0).getArticle_order(), stored.get(0).getArticles_order());
        assertTrue(stored.get(0).getUSN() > 0);
        shownText(volumes.findViewById(R.id.w_book_volumes_list_view), "卷一");
    }

    @Test
    public void volumeAddedAfterAReleaseTakesTheNextIndexOfTheList() {
        Activity_write_index w = openWorkspace();
        chooseMenu(topMore(w), "卷管理器");
        Activity_book_volumes volumes = (Activity_book_volumes) AppTestSupport.startNext();
        // Each call runs the same create, fill and sync steps as the single-volume test and waits
        // for the sync before the next volume is added.
        java.util.function.Consumer<String> add = title -> {
            volumes.findViewById(R.id.w_book_volumes_clear_btn).performClick();
            AppTestSupport.waitFor(() -> volumes.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof PopInputFragment && f.isAdded()));
            fillAndCommit(shownDialog(volumes, PopInputFragment.class), title);
            AppTestSupport.waitFor(() -> !dsm.isInitialized());
        };
        add.accept("卷一");
        add.accept("卷二");

        View first = ((ViewGroup) volumes.findViewById(R.id.w_book_volumes_list_view)).getChildAt(0);
        // Releases the first listed volume, 卷一. Afterwards the remaining volume must be at index 0
        // and the next new one at index 1, with no gap left by the released one.
        chooseMenu(first.findViewById(R.id.cell_comm_more_btn), "释放卷");
        confirmPopup();
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        add.accept("卷三");

        List<String> indexed = new java.util.ArrayList<>();
        for (book_volumes v : dsm.getBookVolumesByBookUUID(bookUuid)) indexed.add(v.getVolume_index() + " " + v.getTitle());
        assertEquals(java.util.Arrays.asList("0 卷二", "1 卷三"), indexed);
    }

    // ---------------------------------------------------------------- job 3: chapter editor

    @Test
    public void typingInTheEditorIsAutosavedAndCountedOnItsOwn() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);

        typeAtEnd(w, "新的一段话");
        // Five seconds is enough for the autosave, but no sync is awaited, so the stored row must
        // still be dirty.
        later(5000);

        articles stored = storedChapter(chapter.getUuid());
        assertEquals(chapter.getBody() + "新的一段话", stored.getBody());
        assertEquals(1L, stored.getIs_dirty());
        // The word-count label shows TOOLS.countWord of the new body followed by the unit
        // character, which checks that the count follows the editor and not the stored value.
        assertEquals(com.cyvivan.apk.utils.TOOLS.countWord(chapter.getBody() + "新的一段话") + "字", ((TextView) w.findViewById(R.id.w_write_total_words)).getText().toString());
    }

    @Test
    public void editTimeGrowsByTheSecondsSinceTheLastSave() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);
        // Read from the database before typing, so that only the time added by the two saves is
        // measured.
        long before = storedChapter(chapter.getUuid()).getTotal_edit_time();

        typeAtEnd(w, "甲");
        later(5000);
        typeAtEnd(w, "乙");
        later(5000);

        assertEquals(chapter.getBody() + "甲乙", storedChapter(chapter.getUuid()).getBody());
        // Two 5000 ms waits each end in a save, so the stored edit time grows by 5 + 5 = 10
        // seconds.
        assertEquals(before + 10, storedChapter(chapter.getUuid()).getTotal_edit_time());
    }

    @Test
    public void undoAndRedoButtonsStepThroughTheEdits() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);
        typeAtEnd(w, "甲");
        typeAtEnd(w, "乙");
        // In the editor, the first two buttons of the right top-bar slot are undo and redo, in
        // that order.
        ViewGroup right = w.findViewById(R.id.outline_top_menu_right_layout);
        View undo = right.getChildAt(0);
        View redo = right.getChildAt(1);

        // Each undo removes one typed insertion: two undos bring back the original body, and one
        // redo restores only the first one.
        undo.performClick();
        assertEquals(chapter.getBody() + "甲", body(w).getText().toString());
        undo.performClick();
        assertEquals(chapter.getBody(), body(w).getText().toString());
        redo.performClick();
        assertEquals(chapter.getBody() + "甲", body(w).getText().toString());
    }

    @Test
    public void findAndReplaceAllFromTheQuickBar() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);
        body(w).requestFocus();
        idle();
        String word = chapter.getBody().substring(2, 4);
        // Counts literal matches. With limit -1, split keeps trailing empty pieces, so n matches
        // give n + 1 pieces even at the end. For example, "ABAB" split on "AB" gives 3 pieces,
        // which is 2 matches.
        int times = chapter.getBody().split(java.util.regex.Pattern.quote(word), -1).length - 1;

        // The editor body must already have focus, since the quick bar's find-and-replace works on
        // the focused body.
        tap(w, R.id.w_writing_qm_btn8);
        ((EditText) w.findViewById(R.id.w_writing_rp_et1)).setText(word);
        tap(w, R.id.w_writing_rp_btn_search);
        // After the first search the counter shows position 1 of the total number of matches.
        assertEquals("[1/" + times + "]", ((TextView) w.findViewById(R.id.w_writing_search_times)).getText().toString());
        ((EditText) w.findViewById(R.id.w_writing_rp_et2)).setText("＠＠");
        tap(w, R.id.w_writing_rp_btn_rpAll);

        assertEquals("替换全部成功", latestToast());
        // Replace-all must change every occurrence at once, the same as String.replace over the
        // whole body.
        assertEquals(chapter.getBody().replace(word, "＠＠"), body(w).getText().toString());
    }

    @Test
    public void enterFormatIndentsNewParagraphsAndTheQuickBarInsertsPunctuation() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);

        chooseMenu(topMore(w), "格式回车");
        com.cyvivan.apk.activity.view.PopEnterFormatFragment format =
                shownDialog(w, com.cyvivan.apk.activity.view.PopEnterFormatFragment.class);
        // Flips the switch in the format dialog. After commit the stored preference must be true,
        // and it defaults to false when absent.
        format.getView().findViewById(R.id.pop_set_enter_format_sj_sw).performClick();
        format.getView().findViewById(R.id.pop_set_enter_format_commit).performClick();
        idle();
        assertTrue((boolean) dsm.getSpValue(w.getString(R.string.HT_APPSetting_WRITE_FORMAT_SJ), false));

        // With the setting on, the typed newline is followed by two ideographic spaces of indent,
        // and quick-bar button 1 then inserts its character after them.
        typeAtEnd(w, "\n");
        tap(w, R.id.w_writing_qm_btn1);

        assertEquals(chapter.getBody() + "\n　　，", body(w).getText().toString());
    }

    @Test
    public void lineSpacingOfOnePointOneFiveStaysWhenTheFontDialogIsConfirmedAgain() {
        Activity_write_index w = openWorkspace();
        openChapter(w, firstChapter());
        chooseMenu(topMore(w), "字体设置");
        View style = shownDialog(w, com.cyvivan.apk.activity.view.PopSetBodyTextStyleFragment.class).getView();
        ((android.widget.SeekBar) style.findViewById(R.id.pop_set_body_text_padding_seekBar)).setProgress(15);
        // A seek bar progress of 15 is expected to be stored as a line-spacing multiplier of 1.15.
        style.findViewById(R.id.pop_set_body_text_size_commit).performClick();
        idle();

        chooseMenu(topMore(w), "字体设置");
        style = shownDialog(w, com.cyvivan.apk.activity.view.PopSetBodyTextStyleFragment.class).getView();
        style.findViewById(R.id.pop_set_body_text_size_commit).performClick();
        idle();

        // The dialog is opened and confirmed a second time without changes. Both the stored value
        // and the body's multiplier must still be exactly 1.15, so the delta is 0.
        assertEquals(1.15f, (Float) dsm.getSpValue(w.getString(R.string.HT_APPSetting_writtingBodyTextLineSpace), 1.0f), 0f);
        assertEquals(1.15f, body(w).getLineSpacingMultiplier(), 0f);
    }

    // ---------------------------------------------------------------- job 4: export

    @Test
    public void chapterExportsAsTxtAndTheBookAsOneFile() throws IOException {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);

        // From the editor page, export writes only the open chapter. The result popup shows the
        // file location that shownFile turns into a path.
        chooseMenu(topMore(w), "导出TXT");
        String shown = ((TextView) latestPopup().getContentView().findViewById(R.id.pop_export_result_content)).getText().toString();
        assertEquals(chapter.getBody(), read(shownFile(shown)));

        // Back from the editor returns to the chapter list, where the same menu entry exports the
        // whole book instead.
        w.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        settle();
        chooseMenu(topMore(w), "导出TXT");
        shown = ((TextView) latestPopup().getContentView().findViewById(R.id.pop_export_result_content)).getText().toString();
        String book = read(shownFile(shown));
        for (articles a : dsm.getArticleArrInOrder(bookUuid)) {
            assertTrue(book, book.contains(a.getTitle() + "\n\n" + a.getBody()));
        }
        // Every chapter appears as its title, a blank line and its body. The book begins with the
        // first chapter under its 1-based number prefix.
        assertTrue(book.startsWith("第1章 " + chapter.getTitle()));
    }

    @Test
    public void chapterIsSavedAsALongImageInThePictures() {
        // The image permission is granted up front so that saving to the gallery does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity_write_index w = openWorkspace();
        openChapter(w, firstChapter());

        // The gallery stores what is written to the row's uri.
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        // The next inserted row gets id 1, so the gallery row the app creates has exactly the uri
        // registered below, and the bytes it writes land in image.
        shadowOf(w.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(w.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);

        chooseMenu(topMore(w), "生成长图");
        // 600 ms let the delayed rendering and saving finish before the toast and the insert are
        // checked.
        later(600);

        assertEquals("已保存到相册", latestToast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(w.getContentResolver()).getInsertStatements().get(0).getUri());
        // The bytes must decode as a bitmap with a positive height, which shows that a real image
        // was written and not just an empty row.
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        assertNotNull(saved);
        assertTrue(saved.getHeight() > 0);
    }

    // ---------------------------------------------------------------- job 5: share as web page

    @Test
    public void sharedChapterGetsAWebPageOfTheServerWhoseLinkIsOffered() throws IOException {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);

        chooseMenu(topMore(w), "分享本章");
        // Sharing needs a round trip to the server before the chooser starts, so the test waits
        // for a started activity.
        AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Looks for the server's base URL plus share/ followed by non-whitespace. The match is the
        // offered link, and fetching it must return HTTP status 200.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(server.baseUrl() + "share/") + "\\S+").matcher(text);
        assertTrue(text, link.find());
        assertTrue(text.startsWith(chapter.getTitle()));
        assertEquals(200, AppTestSupport.openUrl(link.group()));
    }

    @Test
    public void sharedBookPageShowsItsChaptersInOrder() {
        Activity_write_index w = openWorkspace();
        List<articles> ordered = dsm.getArticleArrInOrder(bookUuid);

        // Sharing the book opens a submenu popup, and the chooser starts only after one of its
        // entries is tapped.
        chooseMenu(topMore(w), "分享本书");
        PopupWindow submenu = latestPopup();
        assertTrue(submenu.isShowing());
        shownText(submenu.getContentView(), "分享正文").performClick();
        idle();
        AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(SAMPLE_BOOK));
        java.util.regex.Matcher link = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(server.baseUrl() + "share/") + "\\S+").matcher(text);
        assertTrue(text, link.find());
        String page = fetch(link.group());
        // On the fetched page, the first chapter's title must come before the second one's,
        // following the book's stored order.
        assertTrue(page.indexOf(ordered.get(0).getTitle()) < page.indexOf(ordered.get(1).getTitle()));
    }

    /**
     * Reads the whole response as UTF-8. An IOException becomes an AssertionError, so a failed
     * fetch fails the test with its cause attached.
     */
    private static String fetch(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- job 6: cloud history

    @Test
    public void vipSeesTheSyncedVersionsOfAChapterAndOpensOne() {
        assertTrue(server.setVip(email, false));
        // Logs in again through DataSyncManager and waits for the login-done event. It then waits
        // for the sync to finish before the workspace opens.
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);
        typeAtEnd(w, "第二版");
        ((ViewGroup) w.findViewById(R.id.outline_top_menu_right_layout)).getChildAt(2).performClick();
        // The third button of the right slot is clicked after typing, and settle waits for the
        // sync that follows, so the server holds a second version of the chapter.
        settle();

        chooseMenu(topMore(w), "云上备份");
        Activity_history history = (Activity_history) AppTestSupport.startNext();
        ListView list = history.findViewById(R.id.w_history_list_view);
        // The history list loads from the server, so the test waits until its adapter reports two
        // entries before reading it.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals("云上备份┆" + chapter.getTitle(), ((TextView) history.findViewById(R.id.w_history_title)).getText().toString());
        shadowOf(list).populateItems();
        shownText(list, "第 2 次备份");
        shadowOf(list).performItemClick(0);
        TextView shown = history.findViewById(R.id.w_history_body);
        AppTestSupport.waitFor(() -> shown.isShown());
        // Opening the first entry shows a body that ends with the chapter as it was after the
        // added text.
        assertTrue(shown.getText().toString().endsWith(chapter.getBody() + "第二版"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void nonVipHistoryShowsTheUpgradeTitle() {
        Activity_write_index w = openWorkspace();
        openChapter(w, firstChapter());

        chooseMenu(topMore(w), "云上备份");
        Activity_history history = (Activity_history) AppTestSupport.startNext();

        // Without an upgraded account, the history screen's title shows the upgrade string and not
        // the chapter title.
        assertEquals(history.getString(R.string.str_PleaseUpgradeVIP),
                ((TextView) history.findViewById(R.id.w_history_title)).getText().toString());
    }

    @Test
    public void longImageIsRefusedAboveTenThousandWords() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        articles chapter = firstChapter();
        // The word count is raised to one above ten thousand and stored before the workspace
        // opens, so the editor loads the stored value.
        chapter.setWords(10001L);
        dsm.updateDirtyModel(chapter, false);
        Activity_write_index w = openWorkspace();
        // The chapter is re-read from the database, so the row tapped and opened carries the
        // changed count.
        openChapter(w, storedChapter(chapter.getUuid()));

        chooseMenu(topMore(w), "生成长图");
        later(600);

        assertEquals("图片高度超过系统限制，请在1万字以下使用本功能。", latestToast());
        // No gallery row may be inserted when the word count is above the limit.
        assertTrue(shadowOf(w.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void newVolumeNeedsTheNetwork() {
        Activity_write_index w = openWorkspace();
        chooseMenu(topMore(w), "卷管理器");
        Activity_book_volumes volumes = (Activity_book_volumes) AppTestSupport.startNext();
        // With no active network info, the connectivity check reports no network.
        shadowOf((android.net.ConnectivityManager) volumes.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        // Without a network the new-volume button must only show the toast. No input dialog may be
        // attached and no volume may be stored.
        volumes.findViewById(R.id.w_book_volumes_clear_btn).performClick();
        idle();

        assertEquals("新建卷 需要网络", latestToast());
        for (Fragment f : volumes.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof PopInputFragment);
        }
        assertTrue(dsm.getBookVolumesByBookUUID(bookUuid).isEmpty());
    }

    @Test
    public void newChapterWithoutATitleIsRefused() {
        Activity_write_index w = openWorkspace();
        int before = dsm.getArticleArrInOrder(bookUuid).size();

        chooseMenu(topMore(w), "＋新建章");
        PopInputFragment dialog = shownDialog(w, PopInputFragment.class);
        // An empty title must be refused. The dialog stays attached so the user can fix it, and
        // the chapter count does not change.
        fillAndCommit(dialog, "");

        assertEquals("请填写标题", latestToast());
        assertTrue(dialog.isAdded());
        assertEquals(before, dsm.getArticleArrInOrder(bookUuid).size());
    }

    @Test
    public void replaceWithNoMatchChangesNothing() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);
        body(w).requestFocus();
        idle();

        tap(w, R.id.w_writing_qm_btn8);
        ((EditText) w.findViewById(R.id.w_writing_rp_et1)).setText("不存在的词语");
        ((EditText) w.findViewById(R.id.w_writing_rp_et2)).setText("x");
        // Replace-all with a word that is not in the body shows the empty-result toast and leaves
        // the body as it was.
        tap(w, R.id.w_writing_rp_btn_rpAll);

        assertEquals("查询为空", latestToast());
        assertEquals(chapter.getBody(), body(w).getText().toString());
    }

    @Test
    public void editorRefusesToStoreMoreThanTwentyThousandWords() {
        Activity_write_index w = openWorkspace();
        articles chapter = firstChapter();
        openChapter(w, chapter);

        StringBuilder huge = new StringBuilder();
        // 20001 characters are appended, one more than the limit. After the autosave delay, the
        // stored body must still be the original.
        for (int i = 0; i < 20001; i++) huge.append('字');
        typeAtEnd(w, huge.toString());
        later(5000);

        assertEquals("字数过多，请少于2万字", latestToast());
        assertEquals(chapter.getBody(), storedChapter(chapter.getUuid()).getBody());
    }
}
