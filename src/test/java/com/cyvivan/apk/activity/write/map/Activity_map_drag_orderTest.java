/*
 * Drives the map ordering screen end to end under Robolectric. setUp logs in a new user and stores
 * one book holding three maps titled 甲, 乙 and 丙. The test reaches the ordering screen through the
 * map list's menu and drags the first row's handle with raw touch events. It then reads the stored
 * order back through MapTestSupport.storedMaps and presses back, waiting for a sync that must
 * leave every map clean. The two fields carry the sync manager and the book's uuid from setUp to
 * the test and its helpers.
 */
package com.cyvivan.apk.activity.write.map;

import static com.cyvivan.apk.activity.write.map.MapTestSupport.clickMenuItem;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.settle;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.storedMaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.umeng.socialize.UMShareAPI;
import com.yydcdut.sdlv.SlideAndDragListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Map order, opened from "地图排序" in the map list's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_map_drag_orderTest {

    private DataSyncManager dsm;
    private String bookUuid;

    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        // The maps are added in this order, and the expected result 乙, 甲, 丙 after the drag assumes
        // they are first listed in insertion order.
        for (String title : new String[]{"甲", "乙", "丙"}) {
            book_maps map = book_maps.initWithBook_uuid(bookUuid);
            map.setTitle(title);
            map.setBrief("");
            dsm.addMap(map, false);
            // Pauses between inserts so no two maps are created in the same millisecond;
            // storedMaps breaks ties in map index by Created_at.
            SystemClock.sleep(2);
        }
    }

    @Test
    public void draggedMapKeepsItsNewPlaceAndIsSynced() {
        Activity_map_drag_order order = openOrder();
        SlideAndDragListView rows = order.findViewById(R.id.drag_comm_page_lv);

        // the first map's handle is dragged below the second map
        View handle = rows.getChildAt(0).findViewById(R.id.cell_role_drag_rbt);
        // The press starts at the handle's centre in window coordinates, which match the decor
        // view the events are sent to.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float rowHeight = rows.getChildAt(0).getHeight();
        View root = order.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves 20 ms apart each add 0.2 of a row height, ending 1.2 rows below the start:
        // with 100 px rows the pointer goes from y to y + 120, into the second row when the handle
        // sits near its row's middle.
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + rowHeight * 1.2f * step / 6, 0));
        }
        // The pointer is lifted where the last move ended, 200 ms after the press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + rowHeight * 1.2f, 0));
        settle();

        // The new order must already be in storage before the screen is left; storedMaps reads it
        // fresh, sorted by map index.
        assertEquals(listOf("乙", "甲", "丙"), titles(storedMaps(bookUuid)));

        // The back press runs inside awaitEvent, with notify_syncEnd as the event to wait for, so
        // the checks below see the state after the sync.
        AppTestSupport.awaitEvent(() -> order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)), R.string.notify_syncEnd);
        settle();
        // Each map written by the reorder must now be clean (is_dirty 0) and carry a positive USN.
        for (book_maps map : storedMaps(bookUuid)) {
            assertEquals(0, map.getIs_dirty());
            assertTrue(map.getUSN() > 0);
        }
    }

    /**
     * Opens the map list for the book, opens its right-hand menu through the menu bar's first
     * child, and picks 地图排序. The intent that click started is popped, checked, and used to build
     * the ordering activity, so that activity gets the same extras.
     */
    private Activity_map_drag_order openOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMapList.class);
        intent.putExtra("book_uuid", bookUuid);
        ActivityMapList list = Robolectric.buildActivity(ActivityMapList.class, intent).setup().get();
        settle();
        ((LinearLayout) list.findViewById(R.id.map_list_right_menu)).getChildAt(0).performClick();
        clickMenuItem("地图排序");
        // getNextStartedActivity pops the queued intent without launching anything, which is why
        // the activity is built by hand below.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_map_drag_order.class.getName(), started.getComponent().getClassName());
        Activity_map_drag_order order = Robolectric.buildActivity(Activity_map_drag_order.class, started).setup().get();
        settle();
        return order;
    }

    private static List<String> titles(List<book_maps> maps) {
        List<String> titles = new ArrayList<>();
        for (book_maps map : maps) titles.add(map.getTitle());
        return titles;
    }

    /**
     * Returns a mutable ArrayList, which assertEquals compares with the titles list element by
     * element through List.equals.
     */
    private static List<String> listOf(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) list.add(item);
        return list;
    }
}
