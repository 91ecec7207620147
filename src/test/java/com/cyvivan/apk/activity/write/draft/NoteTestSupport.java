package com.cyvivan.apk.activity.write.draft;

import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zenrabex.greendao.dao.gen.book_draft_rtsDao;
import zenrabex.greendao.dao.gen.book_draftsDao;

/**
 * What the note tests share: opening the note list from the bookshelf's "稿" button, running
 * the main looper, clicking drop-down menu items, finding the shown dialog and reading the
 * documents and canvases stored for a book.
 */
public final class NoteTestSupport {

    private NoteTestSupport() {
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The note list of the book, opened by tapping "稿" on the book's row of the bookshelf. */
    public static ActivityNoteList openNoteList(String bookUuid) {
        String title = ((book_details) DataSyncManager.getInstance().findItemByUuid(bookUuid)).getTitle();
        MainActivity shelf = (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        View row = findShown(shelf.getWindow().getDecorView(), title);
        // a shelf with more books shows the row once the user scrolls down to it
        RecyclerView books = shelf.findViewById(R.id.main_bookListView);
        for (int i = 0; row == null && i < books.getAdapter().getItemCount(); i++) {
            books.scrollToPosition(i);
            settle();
            row = findShown(books, title);
        }
        assertNotNull("book on the shelf: " + title, row);
        while (findShown(row, "稿") == null) row = (View) row.getParent();
        findShown(row, "稿").performClick();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !ActivityNoteList.class.getName().equals(next.getComponent().getClassName())) {
            // screens the shelf opened before
        }
        assertNotNull("the note list was not opened", next);
        ActivityNoteList list = Robolectric.buildActivity(ActivityNoteList.class, next).setup().get();
        settle();
        return list;
    }

    private static View findShown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the item of the list's top-right menu. */
    public static void listMenu(ActivityNoteList list, String item) {
        ((LinearLayout) list.findViewById(R.id.draft_list_right_menu)).getChildAt(0).performClick();
        clickMenuItem(item);
    }

    /** Clicks the item whose text starts with the label in the drop-down menu that is showing. */
    public static void clickMenuItem(String label) {
        View found = findText(latestPopup().getContentView(), label);
        assertNotNull("menu item " + label, found);
        found.performClick();
        settle();
    }

    public static View findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The note cards shown in the list's grid, each the root view of one card. */
    public static List<View> cards(ActivityNoteList list) {
        List<View> cards = new ArrayList<>();
        collectCards(list.findViewById(R.id.draft_list_content_rv), cards);
        return cards;
    }

    private static void collectCards(View view, List<View> out) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getId() == R.id.cell_draft_list_content) out.add(group.getChildAt(i));
            else collectCards(group.getChildAt(i), out);
        }
    }

    /** The titles on the shown cards. */
    public static List<String> cardTitles(ActivityNoteList list) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(list)) {
            titles.add(((TextView) card.findViewById(R.id.w_draft_list_title)).getText().toString());
        }
        return titles;
    }

    /** The card with the title. */
    public static View card(ActivityNoteList list, String title) {
        for (View card : cards(list)) {
            if (title.equals(((TextView) card.findViewById(R.id.w_draft_list_title)).getText().toString())) return card;
        }
        throw new AssertionError("no card " + title + " among " + cardTitles(list));
    }

    /** The shown dialog fragment of the type, or null. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) found = type.cast(f);
        }
        return found;
    }

    public static List<book_draft_rts> storedDocuments(String bookUuid) {
        DataSyncManager dsm = DataSyncManager.getInstance();
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_draft_rtsDao().queryBuilder()
                .where(book_draft_rtsDao.Properties.Book_uuid.eq(bookUuid), book_draft_rtsDao.Properties.Is_delete.eq(0))
                .orderAsc(book_draft_rtsDao.Properties.Draft_index).list();
    }

    public static book_draft_rts storedDocument(String uuid) {
        DataSyncManager dsm = DataSyncManager.getInstance();
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_draft_rtsDao().load(uuid);
    }

    public static List<book_drafts> storedCanvases(String bookUuid) {
        DataSyncManager dsm = DataSyncManager.getInstance();
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_draftsDao().queryBuilder()
                .where(book_draftsDao.Properties.Book_uuid.eq(bookUuid), book_draftsDao.Properties.Is_delete.eq(0))
                .orderAsc(book_draftsDao.Properties.Draft_index).list();
    }

    /** A document of the book stored as the list's "＋新文档" stores one. */
    public static book_draft_rts document(String bookUuid, String title, long index) {
        book_draft_rts doc = book_draft_rts.initWithBook_uuid(bookUuid);
        doc.setTitle(title);
        doc.setDraft_index(index);
        DataSyncManager.getInstance().insertAndSync(doc, false);
        return doc;
    }

    /** A canvas of the book stored as the list's "＋新手写" stores one. */
    public static book_drafts canvas(String bookUuid, String title, long index) {
        book_drafts canvas = book_drafts.initWithBook_uuid(bookUuid);
        canvas.setTitle(title);
        canvas.setDraft_index(index);
        DataSyncManager.getInstance().insertAndSync(canvas, false);
        return canvas;
    }
}
