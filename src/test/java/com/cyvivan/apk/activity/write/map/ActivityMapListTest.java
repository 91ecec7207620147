/*
 * Robolectric tests that drive the book's map list the way the workspace opens it, and check what
 * the list stores and shows. setUp logs a user in, starts the share SDK and stores one book. Each
 * test first stores its maps with map() and only then calls open(), so the list loads them as
 * rows. rowMenu() taps a row's more button and picks a menu item, and the dialogs it opens are
 * filled in and committed. Results are read back both from storage (storedMap/storedMaps) and from
 * the list's adapter, with settle() between steps so queued work finishes before anything is read.
 */
package com.cyvivan.apk.activity.write.map;

import static com.cyvivan.apk.activity.write.map.MapTestSupport.clickMenuItem;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.dialog;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.settle;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.storedMap;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.storedMaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.umeng.socialize.UMShareAPI;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map list, opened as the workspace's map icon opens it (extra "book_uuid").
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapListTest {

    /**
     * Shared data manager; the tests store books and maps through it and log in again through it.
     */
    private DataSyncManager dsm;
    /**
     * Email of the user logged in by setUp; the VIP tests use it to mark that account on the test
     * server and to log in again.
     */
    private String email;
    private String bookUuid;
    /**
     * The list activity under test; it stays null until open() builds it.
     */
    private ActivityMapList list;

    @Before
    public void setUp() {
        // The returned email is kept so a test can later upgrade this same account.
        email = AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        // The book is stored before any map, so the maps' book_uuid points at a stored book.
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void editingTheBriefStoresTitleAndBrief() {
        // Stored before open(), so this map is row 0 when the list loads.
        book_maps map = map("旧图", "");
        open();

        // The row's "修改简介" item opens an input dialog holding both the title and the brief.
        rowMenu(0, "修改简介");
        PopInputFragment input = dialog(list, PopInputFragment.class);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("北境");
        ((EditText) input.getView().findViewById(R.id.pop_input_brief)).setText("雪原与冰湖");
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        // Lets the save finish before storage is read below.
        settle();

        book_maps stored = storedMap(map.getUuid());
        assertEquals("北境", stored.getTitle());
        assertEquals("雪原与冰湖", stored.getBrief());
        // The edit leaves the record dirty (1); syncNowSendsTheMapsToTheServer shows a sync resets
        // it to 0.
        assertEquals(1, stored.getIs_dirty());
        // The row picks up the new title without the activity being reopened.
        assertEquals("北境", ((book_maps) rows().getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void vipUserDuplicatesAMapAfterTheTip() {
        // Marks the account as VIP on the test server; logging in again below is what brings that
        // state into the app.
        AppTestSupport.server().setVip(email, false);
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        // The map holds one mark element, so the copy's encoded data can be compared with real
        // content.
        book_maps map = map("旧图", "简介", MapElement.initWithX(10, 20, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        open();

        rowMenu(0, "复制地图");
        // the first pick only explains what a copy is for
        AppTestSupport.latestPopup().getContentView().findViewById(R.id.update_commit_btn).performClick();
        // Picking the same item a second time, after the tip was closed, opens the naming dialog.
        rowMenu(0, "复制地图");
        PopInputFragment input = dialog(list, PopInputFragment.class);
        // The name field is prefilled with the old title plus "(复制)".
        assertEquals("旧图(复制)", ((EditText) input.getView().findViewById(R.id.pop_input_title)).getText().toString());
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();

        List<book_maps> maps = storedMaps(bookUuid);
        assertEquals(2, maps.size());
        // The order of the stored maps is not assumed; the copy is whichever map has a different
        // uuid.
        book_maps copy = maps.get(0).getUuid().equals(map.getUuid()) ? maps.get(1) : maps.get(0);
        assertEquals("旧图(复制)", copy.getTitle());
        // The copy carries the same encoded map data as the source.
        assertEquals(map.getBase64Str(), copy.getBase64Str());
        assertEquals(2, rows().getAdapter().getCount());
    }

    @Test
    public void deletingNeedsTheTitleTypedExactly() {
        book_maps map = map("旧图", "");
        open();

        // Deleting asks the user to type the map's title as a confirmation.
        rowMenu(0, "删除");
        PopInputFragment input = dialog(list, PopInputFragment.class);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("旧");
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();
        // A partial title ("旧" against "旧图") is refused with a toast, and the map stays stored.
        assertEquals("名字确认有误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, storedMaps(bookUuid).size());

        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("旧图");
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();
        assertTrue(storedMaps(bookUuid).isEmpty());
        // The row leaves the list as well as storage.
        assertEquals(0, rows().getAdapter().getCount());
    }

    @Test
    public void syncNowSendsTheMapsToTheServer() {
        book_maps map = map("旧图", "");
        open();

        ((LinearLayout) list.findViewById(R.id.map_list_right_menu)).getChildAt(0).performClick();
        // The first child of the right menu opens the list menu; awaitEvent waits for the sync-end
        // notification raised by "立即同步".
        AppTestSupport.awaitEvent(() -> clickMenuItem("立即同步"), R.string.notify_syncEnd);
        settle();

        book_maps stored = storedMap(map.getUuid());
        assertEquals(0, stored.getIs_dirty());
        // A positive USN shows the server accepted the map during the sync.
        assertTrue(stored.getUSN() > 0);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void duplicatingIsRefusedWithoutVip() {
        // No VIP here, unlike vipUserDuplicatesAMapAfterTheTip, so the same steps end in a
        // refusal.
        map("旧图", "");
        open();

        rowMenu(0, "复制地图");
        AppTestSupport.latestPopup().getContentView().findViewById(R.id.update_commit_btn).performClick();
        rowMenu(0, "复制地图");

        // After the tip, a non-VIP pick only toasts the upgrade message and stores no copy.
        assertEquals(list.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        assertEquals(1, storedMaps(bookUuid).size());
    }

    @Test
    public void aBriefEditWithoutTitleIsRefused() {
        book_maps map = map("旧图", "");
        open();

        rowMenu(0, "修改简介");
        PopInputFragment input = dialog(list, PopInputFragment.class);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("");
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        settle();

        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        // The stored title is unchanged after the refusal.
        assertEquals("旧图", storedMap(map.getUuid()).getTitle());
    }

    // ------------------------------------------------------------------ helpers

    private void open() {
        // The list finds its book through the "book_uuid" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMapList.class);
        intent.putExtra("book_uuid", bookUuid);
        // setup() takes the activity through create, start and resume before the test touches it.
        list = Robolectric.buildActivity(ActivityMapList.class, intent).setup().get();
        settle();
    }

    private ListView rows() {
        return list.findViewById(R.id.map_list_view);
    }

    /** Opens the more menu of the row and clicks the item. */
    private void rowMenu(int row, String item) {
        // Settling first lets the list lay out its rows; getChildAt only sees rows that have been
        // built as views.
        settle();
        ListView rows = rows();
        // Fails with the row number when the list has fewer built rows than asked.
        assertNotNull("row " + row, rows.getChildAt(row));
        rows.getChildAt(row).findViewById(R.id.ic_w_map_list_morebtn).performClick();
        clickMenuItem(item);
    }

    private book_maps map(String title, String brief, MapElement... elements) {
        // A throwaway activity only supplies the context that MapOption needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        book_maps map = book_maps.initWithBook_uuid(bookUuid);
        map.setTitle(title);
        map.setBrief(brief);
        // buildMapData encodes the default option and the given elements into the string stored on
        // the map; with no elements the map is empty.
        map.setBase64Str(Activity_map.buildMapData(new MapOption(activity), new ArrayList<>(Arrays.asList(elements)), null));
        // Stored straight through the data manager, without going through any screen.
        dsm.addMap(map, false);
        return map;
    }
}
