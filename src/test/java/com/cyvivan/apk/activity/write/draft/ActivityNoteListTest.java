/*
 * Drives the note list of one book through its real screens under Robolectric. Each test logs in a
 * fresh user, stores a book, and opens the list from that book's row on the bookshelf. It then
 * clicks menus, popups and dialogs, and checks both the cards the list shows and the rows stored
 * for the book. The NoteTestSupport helpers do the opening, clicking and reading. They clear the
 * DAO session before each query, so every check sees the database rows rather than objects the
 * activity may still hold.
 */
package com.cyvivan.apk.activity.write.draft;

import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.card;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.cardTitles;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.canvas;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.clickMenuItem;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.dialog;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.document;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.findText;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.listMenu;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.openNoteList;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.settle;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedCanvases;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedDocument;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedDocuments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The note list (documents and handwritten canvases of a book), opened from the bookshelf's "稿"
 * button on the book's row.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNoteListTest {

    /**
     * Taken in setUp right after loginNewUser; the editing test also writes a category through it.
     */
    private DataSyncManager dsm;
    private String bookUuid;

    @Before
    public void setUp() {
        // Each test starts from a newly logged-in user, so rows from earlier tests do not count
        // toward the note limits checked below.
        AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        // The book is stored before any list opens, so openNoteList can find its row on the shelf
        // by the title set just above.
        dsm.insertAndSync(book, false);
        // Every note helper files its rows under this uuid, and the stored-row queries filter on
        // it.
        bookUuid = book.getUuid();
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void newDocumentIsStoredAndShownAsACard() {
        ActivityNoteList list = openNoteList(bookUuid);

        listMenu(list, "＋新文档");
        // Types the title into the PopInputFragment that the menu item opened and presses its
        // commit button.
        commitInput(list, "人物小传");

        assertEquals(1, storedDocuments(bookUuid).size());
        assertEquals("人物小传", storedDocuments(bookUuid).get(0).getTitle());
        assertEquals(Collections.singletonList("人物小传"), cardTitles(list));
    }

    @Test
    public void deletingADocumentAfterConfirming() {
        document(bookUuid, "旧稿", 0);
        ActivityNoteList list = openNoteList(bookUuid);

        // The card's more button opens a drop-down menu; 删除 then shows a confirm popup, and its
        // commit button is the step that actually deletes.
        card(list, "旧稿").findViewById(R.id.w_draft_list_morebtn).performClick();
        clickMenuItem("删除");
        latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        // settle runs 500 ms of main-looper time so the deletion and the list refresh finish
        // before the checks.
        settle();

        // storedDocuments keeps only rows with Is_delete equal to 0, so an empty result means the
        // row is gone or marked deleted.
        assertTrue(storedDocuments(bookUuid).isEmpty());
        assertTrue(cardTitles(list).isEmpty());
    }

    @Test
    public void editingGivesANoteItsTitleAndCategory() {
        // Two documents at draft_index 0 and 1; only the first gets a category, written with
        // updateDirtyModel before the list opens.
        book_draft_rts people = document(bookUuid, "人物小传", 0);
        people.setCategory("人物");
        dsm.updateDirtyModel(people, false);
        book_draft_rts places = document(bookUuid, "地理志", 1);
        ActivityNoteList list = openNoteList(bookUuid);

        card(list, "地理志").findViewById(R.id.w_draft_list_morebtn).performClick();
        clickMenuItem("标题分类");
        // 标题分类 opens the classify dialog, not the plain input dialog that new notes use.
        PopInputFragment_WithClassifyView editor = dialog(list, PopInputFragment_WithClassifyView.class);
        ((EditText) editor.getView().findViewById(R.id.pop_inspiration_title_et)).setText("山川地理志");
        // findText matches by prefix, so the first view under the indicator row whose text starts
        // with 人物 gets the click.
        findText(editor.getView().findViewById(R.id.pop_inspiration_indicator_ll), "人物").performClick();
        editor.getView().findViewById(R.id.pop_inspiration_commit).performClick();
        settle();

        book_draft_rts stored = storedDocument(places.getUuid());
        assertEquals("山川地理志", stored.getTitle());
        assertEquals("人物", stored.getCategory());
        // the list now shows the category the note went to
        assertEquals(Arrays.asList("人物小传", "山川地理志"), cardTitles(list));
    }

    @Test
    public void typeFilterAndSearchNarrowTheCards() {
        document(bookUuid, "人物小传", 0);
        document(bookUuid, "地理志", 1);
        canvas(bookUuid, "人物草图", 2);
        ActivityNoteList list = openNoteList(bookUuid);

        // The filter button opens a new drop-down on each tap, so it is tapped again before every
        // item.
        list.findViewById(R.id.draft_list_type_filter_btn).performClick();
        clickMenuItem("仅文档");
        // The canvas 人物草图 drops out, and the two documents stay in draft_index order, 0 then 1.
        assertEquals(Arrays.asList("人物小传", "地理志"), cardTitles(list));

        list.findViewById(R.id.draft_list_type_filter_btn).performClick();
        // 全部 first lifts the documents-only filter, so the search below runs over both kinds of
        // note.
        clickMenuItem("全部");
        list.findViewById(R.id.draft_list_type_filter_btn).performClick();
        clickMenuItem("搜索");
        ((EditText) list.findViewById(R.id.w_draft_list_search)).setText("人物");
        // The search reacts to the text change; settle lets the grid rebuild before its cards are
        // read.
        settle();
        // Worked case: of 人物小传, 地理志 and 人物草图, only the two titles containing 人物 remain, one
        // document and one canvas, at indexes 0 and 2.
        assertEquals(Arrays.asList("人物小传", "人物草图"), cardTitles(list));
    }

    @Test
    public void syncNowSendsTheNotesToTheServer() {
        book_draft_rts doc = document(bookUuid, "人物小传", 0);
        ActivityNoteList list = openNoteList(bookUuid);

        // The menu click is handed to awaitEvent, keyed on notify_syncEnd, so the test waits for
        // the sync's end event rather than for a fixed time.
        AppTestSupport.awaitEvent(() -> listMenu(list, "立即同步"), R.string.notify_syncEnd);
        settle();

        book_draft_rts stored = storedDocument(doc.getUuid());
        // After syncing, the row must be marked clean (is_dirty 0) and must carry a USN above 0.
        assertEquals(0, stored.getIs_dirty());
        assertTrue(stored.getUSN() > 0);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void withoutVipAFourthDocumentOrCanvasIsRefused() {
        // Three rounds store documents at indexes 0 to 2 and canvases at 3 to 5, giving three of
        // each kind.
        for (int i = 0; i < 3; i++) {
            document(bookUuid, "文档" + i, i);
            canvas(bookUuid, "画布" + i, 3 + i);
        }
        ActivityNoteList list = openNoteList(bookUuid);

        listMenu(list, "＋新文档");
        // The refusal shows only as a toast whose text must match exactly; the counts checked
        // below prove that nothing new was stored.
        assertEquals("文档已超2件，" + list.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        listMenu(list, "＋新手写");
        assertEquals("画布已超2张，" + list.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());

        assertEquals(3, storedDocuments(bookUuid).size());
        assertEquals(3, storedCanvases(bookUuid).size());
    }

    @Test
    public void aNoteWithoutTitleIsRefused() {
        ActivityNoteList list = openNoteList(bookUuid);

        listMenu(list, "＋新手写");
        // An empty title is committed through the same input dialog that a valid title uses.
        commitInput(list, "");

        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertTrue(storedCanvases(bookUuid).isEmpty());
    }

    /**
     * Fills the title field of the shown PopInputFragment and commits it. dialog returns null when
     * no such fragment is added, so this fails with a NullPointerException if the menu item opened
     * nothing.
     */
    private static void commitInput(ActivityNoteList list, String title) {
        PopInputFragment input = dialog(list, PopInputFragment.class);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText(title);
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();
    }
}
