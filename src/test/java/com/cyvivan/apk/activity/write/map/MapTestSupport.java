/*
 * Static helpers shared by the map tests, all working on Robolectric's main looper and the
 * DataSyncManager singleton. The touch and menu helpers end with settle, so queued UI work has run
 * before the caller asserts. The storage readers clear the DAO session first, so rows come from
 * the database and not from entities already held in memory. elementsOf and ofType read a stored
 * map's elements and filter them by type.
 */
package com.cyvivan.apk.activity.write.map;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_maps;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zenrabex.greendao.dao.gen.book_mapsDao;

/**
 * What the map tests share: running the main looper, clicking drop-down menu items, finding the
 * shown dialog fragment and reading the maps stored for a book.
 */
final class MapTestSupport {

    private MapTestSupport() {
    }

    static void settle() {
        // Moves the paused main looper's clock forward 500 ms and runs every task that falls due
        // in that time, so posted work and short delays finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks the item with the title in the drop-down menu that is showing. */
    static void clickMenuItem(String item) {
        View found = find(latestPopup().getContentView(), item);
        // The message names the item, so a failure says which entry was not found in the popup.
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    /** The shown dialog fragment of the type, or null. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        T found = null;
        // Every added fragment of the type is checked, so if several are present the last one in
        // the manager's list is returned; null when none is added.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) found = type.cast(f);
        }
        return found;
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point, in the view's own coordinates because the
        // events go straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static List<book_maps> storedMaps(String bookUuid) {
        DataSyncManager dsm = DataSyncManager.getInstance();
        // Clearing the session drops cached entities, so the query below reflects what the
        // activity has written to the database.
        dsm.daoSession.clear();
        // Only rows of the book with Is_delete 0 are returned, sorted by Map_index and then by
        // Created_at for maps with equal index.
        return dsm.daoSession.getBook_mapsDao().queryBuilder()
                .where(book_mapsDao.Properties.Book_uuid.eq(bookUuid), book_mapsDao.Properties.Is_delete.eq(0))
                .orderAsc(book_mapsDao.Properties.Map_index).orderAsc(book_mapsDao.Properties.Created_at).list();
    }

    static book_maps storedMap(String uuid) {
        DataSyncManager dsm = DataSyncManager.getInstance();
        dsm.daoSession.clear();
        // load returns null when no row has the uuid.
        return dsm.daoSession.getBook_mapsDao().load(uuid);
    }

    /** The elements kept in a stored map. */
    static List<MapElement> elementsOf(book_maps map) {
        Map<String, Object> root = Activity_map.readMapData(map);
        // A map with no readable data yields an empty list rather than null.
        return root == null ? new ArrayList<>() : Activity_map.readElements(root);
    }

    static List<MapElement> ofType(List<MapElement> elements, MapElement.MAP_ELEMENT_TYPE type) {
        List<MapElement> found = new ArrayList<>();
        for (MapElement e : elements) {
            if (e.getElementType() == type) found.add(e);
        }
        return found;
    }
}
