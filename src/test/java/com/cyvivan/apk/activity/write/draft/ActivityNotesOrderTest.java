/*
 * Checks that reordering notes by drag is stored. One book holds documents and a canvas at
 * interleaved draft_index values. The note list's 卡片排序 item must start ActivityNotesOrder, and
 * that screen is then built from the very intent the list sent. A touch drag on the first row's
 * handle is replayed through the window. The test then reads the new indexes back from both
 * tables.
 */
package com.cyvivan.apk.activity.write.draft;

import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.canvas;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.document;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.listMenu;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.openNoteList;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.settle;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedCanvases;
import static com.cyvivan.apk.activity.write.draft.NoteTestSupport.storedDocuments;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.umeng.socialize.UMShareAPI;
import com.yydcdut.sdlv.SlideAndDragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Note order, opened from "卡片排序" in the note list's menu: documents and canvases in one list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotesOrderTest {

    private String bookUuid;

    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        DataSyncManager.getInstance().insertAndSync(book, false);
        // The notes start in the order 甲 (document, 0), 乙 (canvas, 1), 丙 (document, 2), so one
        // list must mix both kinds.
        bookUuid = book.getUuid();
        document(bookUuid, "甲", 0);
        canvas(bookUuid, "乙", 1);
        document(bookUuid, "丙", 2);
    }

    @Test
    public void draggedNoteKeepsItsNewPlace() {
        ActivityNoteList list = openNoteList(bookUuid);
        listMenu(list, "卡片排序");
        // The list only sends the intent; the order screen is built by hand from it just below.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityNotesOrder.class.getName(), started.getComponent().getClassName());
        ActivityNotesOrder order = Robolectric.buildActivity(ActivityNotesOrder.class, started).setup().get();
        settle();

        // the first note's handle is dragged below the second note
        SlideAndDragListView rows = order.findViewById(R.id.drag_comm_page_lv);
        // The handle's location in the window is used because the events go to the decor view,
        // whose coordinates are window coordinates.
        View handle = rows.getChildAt(0).findViewById(R.id.cell_role_drag_rbt);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float rowHeight = rows.getChildAt(0).getHeight();
        // Sending to the decor view lets the list's own touch handling see the gesture as a real
        // one would.
        View root = order.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of 0.2 row height each, 20 ms apart, end 1.2 rows lower, which is past the
        // second row's middle; the release lands at the same point.
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + rowHeight * 1.2f * step / 6, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + rowHeight * 1.2f, 0));
        settle();

        // Worked case: after 甲 drops below 乙, the order is 乙, 甲, 丙, so the indexes become 0, 1 and
        // 2 across the two tables.
        assertEquals(0, storedCanvases(bookUuid).get(0).getDraft_index());
        assertEquals("甲", storedDocuments(bookUuid).get(0).getTitle());
        assertEquals(1, storedDocuments(bookUuid).get(0).getDraft_index());
        assertEquals(2, storedDocuments(bookUuid).get(1).getDraft_index());
    }
}
