/*
 * Robolectric tests of Activity_inspiration, the per-book list of inspirations. They are driven
 * through the menus a user taps and checked against the greenDAO table and the list rows. setUp
 * signs in a new user and stores one book titled BOOK, and seed() adds inspirations to it before
 * the screen opens. openFromShelf() starts MainActivity, finds the book's card and its "感" button,
 * and starts the screen from the intent that click recorded. Reads go through stored() and
 * storedOne(), which clear the DAO session first so the database itself is checked.
 */
package com.cyvivan.apk.activity.write;

import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.AppTestSupport.confirmPopup;
import static com.cyvivan.apk.AppTestSupport.chooseMenu;
import static com.cyvivan.apk.AppTestSupport.findText;
import static com.cyvivan.apk.AppTestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.write.local_draft.ActivityLocalDraftList;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.inspirations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import zenrabex.greendao.dao.gen.inspirationsDao;

/**
 * The inspirations of one book, opened as the bookshelf's "感" button under the book's card opens
 * them, as a signed-in, non-VIP user of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_inspirationTest {

    /**
     * The book title. It is used to find the card on the shelf and as the prefix of exported file
     * names.
     */
    private static final String BOOK = "雪国";

    private DataSyncManager dsm;
    /**
     * Uuid of the book created in setUp. Every seeded inspiration and every query is scoped to it,
     * and openFromShelf checks that the started intent carries it.
     */
    private String bookUuid;

    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle(BOOK);
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        idle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void addingFromTheMenuShowsAndStoresTheInspiration() {
        Activity_inspiration ideas = openFromShelf();

        // The right menu's first child opens the popup that holds the menu items; chooseMenu picks
        // an item by its text.
        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "＋新灵感");
        PopInputFragment_WithClassifyView add = shownDialog(ideas, PopInputFragment_WithClassifyView.class);
        type(add, R.id.pop_inspiration_brief_et, "雨夜里的茶馆");
        tap(add, R.id.pop_inspiration_commit);

        // stored() re-reads only non-deleted rows of this book, so a count of one means the dialog
        // saved exactly once.
        assertEquals(1, stored().size());
        assertEquals("雨夜里的茶馆", stored().get(0).getBrief());
        shownText(ideas.inspirationListView, "雨夜里的茶馆");
    }

    @Test
    public void editingFromTheRowMenuChangesTheBrief() {
        inspirations ins = seed("旧的灵感", null);
        Activity_inspiration ideas = openFromShelf();

        rowMenu(ideas, 0, "修改灵感");
        PopInputFragment_WithClassifyView edit = shownDialog(ideas, PopInputFragment_WithClassifyView.class);
        assertEquals("旧的灵感", text(edit, R.id.pop_inspiration_brief_et));
        type(edit, R.id.pop_inspiration_brief_et, "新的灵感");
        tap(edit, R.id.pop_inspiration_commit);

        assertEquals("新的灵感", storedOne(ins.getUuid()).getBrief());
        shownText(ideas.inspirationListView, "新的灵感");
    }

    @Test
    public void pinningPutsTheInspirationFirstWithItsMark() {
        seed("第一条", null);
        inspirations later = seed("第二条", null);
        seed("第三条", null);
        Activity_inspiration ideas = openFromShelf();
        // Rows are found by their brief because their order depends on modify time.
        int row = rowOf(ideas, "第二条");

        rowMenu(ideas, row, "置顶");

        // Pinning stores is_top as 1, moves the row to position 0 and adds the "置顶" mark to its
        // date line.
        assertEquals(1L, storedOne(later.getUuid()).getIs_top());
        assertEquals(0, rowOf(ideas, "第二条"));
        TextView date = rowView(ideas, 0).findViewById(R.id.inspiration_date);
        assertTrue(date.getText().toString().contains("置顶"));
    }

    @Test
    public void deletingAfterConfirmRemovesTheRow() {
        inspirations gone = seed("要删的", null);
        seed("留下的", null);
        Activity_inspiration ideas = openFromShelf();

        rowMenu(ideas, rowOf(ideas, "要删的"), "删除");
        confirmPopup();

        assertEquals(1, stored().size());
        assertEquals("留下的", stored().get(0).getBrief());
        assertNull(findText(ideas.inspirationListView, "要删的"));
        // Either outcome of a delete is accepted: the row is gone from the table, or it remains
        // with a non-zero is_delete.
        assertTrue(storedOne(gone.getUuid()) == null || storedOne(gone.getUuid()).getIs_delete() != 0);
    }

    @Test
    public void classifyTagsCountTheirItemsAndFilterTheList() {
        seed("老板娘", "人物");
        seed("账房先生", "人物");
        seed("后院的井", "场景");
        Activity_inspiration ideas = openFromShelf();

        // Each tag chip shows its name and its count, and "全部" counts all three seeded items.
        shownText(ideas.menuCV, "全部 3");
        shownText(ideas.menuCV, "人物 2");
        shownText(ideas.menuCV, "场景 1").performClick();
        idle();

        // getItemCount counts adapter items, not laid-out views, so the filter is checked apart
        // from what is on screen.
        assertEquals(1, ideas.inspirationListView.getAdapter().getItemCount());
        shownText(ideas.inspirationListView, "后院的井");
        assertNull(findText(ideas.inspirationListView, "老板娘"));
    }

    @Test
    public void searchShowsOnlyMatchesAndTheirCount() {
        seed("茶馆夜话", null);
        seed("山间小路", null);
        Activity_inspiration ideas = openFromShelf();

        assertTrue(ideas.showSearchBtn.performClick());
        idle();
        assertEquals(View.VISIBLE, ideas.searchLayout.getVisibility());
        ideas.searchInput.setText("茶馆");
        // The looper is idled so that work posted by the text change has run before the count is
        // read.
        idle();

        // Of the two briefs, only "茶馆夜话" contains "茶馆".
        assertEquals("共 1 条", ideas.searchResultCountLB.getText().toString());
        assertEquals(1, ideas.inspirationListView.getAdapter().getItemCount());
        assertNull(findText(ideas.inspirationListView, "山间小路"));
    }

    @Test
    public void exportWritesTheShownInspirationsToATxtFile() throws Exception {
        seed("茶馆夜话", null);
        seed("山间小路", null);
        Activity_inspiration ideas = openFromShelf();

        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "导出TXT");
        // The export goes through a confirmation popup; once it is accepted, a later popup reports
        // "导出成功".
        confirmPopup();

        shownText(latestPopup().getContentView(), "导出成功");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Files are matched by book title, the "┆灵感┆" marker and .txt. Exactly one must exist, and
        // the rest of the name is left open.
        File[] files = documents.listFiles((dir, name) -> name.startsWith(BOOK + "┆灵感┆") && name.endsWith(".txt"));
        assertNotNull(files);
        assertEquals(1, files.length);
        String body = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(body.contains("茶馆夜话"));
        assertTrue(body.contains("山间小路"));
        assertTrue(body.startsWith("----- "));
    }

    @Test
    public void anEditLeavesALocalDraftThatTheDraftsMenuShows() {
        seed("旧的灵感", null);
        Activity_inspiration ideas = openFromShelf();
        rowMenu(ideas, 0, "修改灵感");
        PopInputFragment_WithClassifyView edit = shownDialog(ideas, PopInputFragment_WithClassifyView.class);
        type(edit, R.id.pop_inspiration_brief_et, "改过的灵感");
        tap(edit, R.id.pop_inspiration_commit);

        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "本地草稿");
        // The drafts item records an intent to ActivityLocalDraftList instead of starting it, so
        // the test starts it by hand.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityLocalDraftList.class.getName(), next.getComponent().getClassName());
        ActivityLocalDraftList drafts = (ActivityLocalDraftList) AppTestSupport.start(next);
        // The drafts list fills after the screen opens, so the test polls for a row with the
        // edited brief.
        AppTestSupport.waitFor(() -> findText(drafts.findViewById(R.id.local_draft_recycler), "改过的灵感") != null);
    }

    @Test
    public void syncNowSendsTheUnsyncedInspirationAndClearsItsMark() {
        inspirations ins = seed("待同步的灵感", null);
        Activity_inspiration ideas = openFromShelf();
        View flag = rowView(ideas, 0).findViewById(R.id.inspiration_sync_flag);
        // A freshly seeded row has not been synced and shows its sync flag.
        assertEquals(View.VISIBLE, flag.getVisibility());

        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "立即同步");
        // Waits until the manager no longer reports isInitialized, then idles so the list redraws
        // with the new state.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();

        assertEquals(0L, storedOne(ins.getUuid()).getIs_dirty());
        assertEquals(View.GONE, rowView(ideas, 0).findViewById(R.id.inspiration_sync_flag).getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aNonVipUserWithMoreThanAHundredInspirationsCannotAddMore() {
        // 101 seeded rows put this non-VIP user past the 100-item limit.
        for (int i = 0; i < 101; i++) {
            seed("灵感" + i, null);
        }
        Activity_inspiration ideas = openFromShelf();

        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "＋新灵感");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("条数已超100条"));
        // The limit blocks the add before any dialog is attached, and the stored count stays at
        // 101.
        assertNull(findDialog(ideas, PopInputFragment_WithClassifyView.class));
        assertEquals(101, stored().size());
    }

    @Test
    public void anEmptyInspirationIsNotStored() {
        Activity_inspiration ideas = openFromShelf();

        chooseMenu(ideas.inspiration_right_menu.getChildAt(0), "＋新灵感");
        PopInputFragment_WithClassifyView add = shownDialog(ideas, PopInputFragment_WithClassifyView.class);
        type(add, R.id.pop_inspiration_brief_et, "   ");
        tap(add, R.id.pop_inspiration_commit);

        // A whitespace-only brief is rejected with a toast and nothing is stored.
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());
    }

    // ---------------------------------------------------------------- helpers

    private Activity_inspiration openFromShelf() {
        MainActivity shelf = (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The TextView with the book title sits inside the card. The card's parent holds the
        // button bar as its second child, and the bar's third child is "感".
        ViewGroup card = (ViewGroup) shownText(shelfList(shelf), BOOK).getParent();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) card.getParent()).getChildAt(1);
        TextView ideasButton = (TextView) buttons.getChildAt(2);
        assertEquals("感", ideasButton.getText().toString());
        ideasButton.performClick();
        // Under Robolectric the click only records the intent. The test checks its book_uuid extra
        // and then starts the activity itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bookUuid, next.getStringExtra("book_uuid"));
        Activity_inspiration ideas = (Activity_inspiration) AppTestSupport.start(next);
        idle();
        return ideas;
    }

    private static View shelfList(MainActivity shelf) {
        return shelf.findViewById(R.id.main_bookListView);
    }

    private inspirations seed(String brief, String tag) {
        inspirations ins = inspirations.initWithBook_uuid(bookUuid);
        ins.setBrief(brief);
        // The tag is stored as parent_uuid; null leaves the inspiration untagged.
        ins.setParent_uuid(tag);
        dsm.insertAndSync(ins, false);
        // Rows sort by modify time; keep each one distinct.
        try {
            // A 5 ms pause gives each seeded row its own modify time, so the list order is fixed.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return ins;
    }

    private List<inspirations> stored() {
        // clear() empties greenDAO's identity scope, so entities are reloaded from the database
        // rather than returned as objects cached in the session.
        dsm.daoSession.clear();
        return dsm.daoSession.getInspirationsDao().queryBuilder()
                .where(inspirationsDao.Properties.Book_uuid.eq(bookUuid))
                .where(inspirationsDao.Properties.Is_delete.eq(0)).list();
    }

    private inspirations storedOne(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getInspirationsDao().queryBuilder()
                .where(inspirationsDao.Properties.Uuid.eq(uuid)).unique();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View rowView(Activity_inspiration ideas, int position) {
        idle();
        // RecyclerView lays out only visible rows. Scrolling and then idling ensures the row at
        // this position exists for findViewByPosition.
        ideas.inspirationListView.scrollToPosition(position);
        idle();
        View row = ideas.inspirationListView.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " not laid out", row);
        return row;
    }

    private static int rowOf(Activity_inspiration ideas, String brief) {
        idle();
        int count = ideas.inspirationListView.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Scans every adapter position, scrolling to each in turn, and compares that row's
            // brief text.
            if (brief.equals(briefOf(rowView(ideas, i)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + brief);
    }

    /** The row's brief; the adapter gives it the row's position as its id. */
    private static EditText briefOf(View row) {
        // Depth-first search: the first EditText met in child order is returned, or null if the
        // row has none.
        if (row instanceof EditText) {
            return (EditText) row;
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                EditText found = briefOf(((ViewGroup) row).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void rowMenu(Activity_inspiration ideas, int position, String item) {
        chooseMenu(rowView(ideas, position).findViewById(R.id.inspiration_morebtn), item);
    }

    private static <T extends Fragment> T findDialog(Activity_inspiration ideas, Class<T> type) {
        idle();
        T found = null;
        for (Fragment f : ideas.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                // If several fragments of the type are added, the last one in the manager's list
                // wins; the result is null if there are none.
                found = type.cast(f);
            }
        }
        return found;
    }

    /** The dialog shown, once the 200 ms it takes to focus its field have passed, as they do before a user types. */
    private static <T extends Fragment> T shownDialog(Activity_inspiration ideas, Class<T> type) {
        T found = findDialog(ideas, type);
        // 300 ms leaves margin over the 200 ms focus delay. The fragment was found before the
        // wait, and that reference is the one returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull("no " + type.getSimpleName() + " shown", found);
        return found;
    }

    private static String text(Fragment dialog, int id) {
        return ((EditText) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void type(Fragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    private static void tap(Fragment dialog, int id) {
        // performClick returns true only if a listener ran. The idle afterwards lets work posted
        // by the click finish.
        assertTrue(dialog.getView().findViewById(id).performClick());
        idle();
    }
}
