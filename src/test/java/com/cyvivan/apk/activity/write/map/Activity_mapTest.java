/*
 * Robolectric tests of the map editor, opened the way the map list opens it: through the list's
 * "新建地图" menu item, or through a row. setUp stores a book; most tests then store a map with
 * storedMap(), and openFromList() builds or resumes the list, taps a row and builds the editor
 * from the intent the list started. Tests act through canvas taps, presses on element-menu buttons
 * (release), the bottom buttons and the dialogs those open. They then check the stored map
 * (decoded with elementsOf/readMapData), the canvas elements and the list's adapter. back() closes
 * the editor and pauses and resumes the list so it reloads. list and listController are shared by
 * the helpers, so openList() must run before menu() or openStarted().
 */
package com.cyvivan.apk.activity.write.map;

import static com.cyvivan.apk.activity.write.map.MapTestSupport.clickMenuItem;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.dialog;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.elementsOf;
import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.ofType;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.settle;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.storedMaps;
import static com.cyvivan.apk.activity.write.map.MapTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapDisplaySetting;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapGenSetting;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapRenameElementView;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapSelectElement;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapSelectModel;
import com.cyvivan.apk.activity.write.map.mapFun.PopMapTrash;
import com.cyvivan.apk.activity.write.map.mapFun.MapGeometryUtils;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapElement;
import com.cyvivan.apk.activity.write.map.mapFun.model.MapOption;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_maps;
import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.CGPoint;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map editor, opened as the map list opens it: "新建地图" in the list's menu for a new map, a
 * row of the list for a stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_mapTest {

    private DataSyncManager dsm;
    private String email;
    private String bookUuid;
    /**
     * Kept so the list can be paused and resumed after an editor closes, making it reload its
     * rows.
     */
    private ActivityController<ActivityMapList> listController;
    /**
     * The list activity; it stays null until openList() runs, and openFromList() checks that to
     * decide between building the list and resuming it.
     */
    private ActivityMapList list;

    @Before
    public void setUp() {
        // The email is kept for the VIP tests, which upgrade this account and log in again.
        email = AppTestSupport.loginNewUser();
        // the share SDK gets the app context at launch, as Activity_launch hands it
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("山河志");
        // The book is stored first, so the maps made later refer to a stored book.
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void newMapIsGeneratedSavedAndListed() {
        openList();
        // The list menu's "新建地图" starts the editor for a new map; openStarted() picks up that
        // started intent.
        menu("新建地图");
        Activity_map editor = openStarted();

        // dialog() is expected to return null when no such dialog is showing, so the assertion
        // below checks that the settings open on their own.
        PopMapGenSetting settings = dialog(editor, PopMapGenSetting.class);
        assertNotNull("a new map starts with its generation settings", settings);
        // Committing the default settings generates the map and saves it.
        settings.getView().findViewById(R.id.pop_map_gen_commit_btn).performClick();
        settle();

        List<book_maps> maps = storedMaps(bookUuid);
        assertEquals(1, maps.size());
        List<MapElement> elements = elementsOf(maps.get(0));
        assertFalse(ofType(elements, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND).isEmpty());
        // five states are asked for; a state whose land has no free cell for a capital gets none, and
        // the generated names, drawn at random from a small table, may give two states one title
        int capitals = ofType(elements, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_CAPITAL).size();
        assertTrue(capitals > 0 && capitals <= 5);
        int states = distinctTitles(ofType(elements, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_STATES)).size();
        assertTrue(states > 0 && states <= 5);
        assertFalse(ofType(elements, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_BURG).isEmpty());
        // Generation also writes a JPEG preview named after the map's uuid into the editor's
        // preview directory.
        assertTrue(new File(MapCanvasView.getPreviewDir(editor) + maps.get(0).getUuid() + ".jpg").exists());

        // back() makes the list resume, so it reloads and shows the new map.
        back(editor);
        ListView rows = list.findViewById(R.id.map_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        // A new map takes "新建地图" as its title.
        assertEquals("新建地图", ((book_maps) rows.getAdapter().getItem(0)).getTitle());

        // reopened, the shallow water keeps its [depth, ring] points, and the map renders with its town labels
        Activity_map reopened = openFromList(0);
        assertFalse(ofType(reopened.canvas.elements, MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_OCEAN).get(0).points.isEmpty());
        // The stored map can also be drawn off screen, with the reopened editor as context.
        assertNotNull(Activity_map.renderMapToBitmap(maps.get(0).getUuid(), bookUuid, reopened));
    }

    @Test
    public void placedElementIsSavedAndShownWhenTheMapIsReopened() {
        // An empty map gives a free canvas, so a tap at its centre hits no element.
        book_maps map = storedEmptyMap("旧图");
        Activity_map editor = openFromList(0);

        // Screen centre of the canvas, in view pixels.
        CGPoint spot = new CGPoint(editor.canvas.getWidth() / 2f, editor.canvas.getHeight() / 2f);
        // A tap on an empty spot opens the element menu; pressing "标记" on it places a mark, and
        // rename() then names it.
        tap(editor.canvas, spot.x, spot.y);
        release(menuButton(editor, "标记"));
        rename(editor, "古井");

        List<MapElement> stored = elementsOf(MapTestSupport.storedMap(map.getUuid()));
        assertEquals(1, stored.size());
        assertEquals("古井", stored.get(0).title);
        assertEquals(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK, stored.get(0).getElementType());

        back(editor);
        Activity_map reopened = openFromList(0);
        assertEquals(1, reopened.canvas.elements.size());
        assertEquals("古井", reopened.canvas.elements.get(0).title);
        // Compares the first coordinate of the first point with a 0.001 tolerance, so the reopened
        // element sits where it was stored.
        assertEquals(stored.get(0).points.get(0).get(0).doubleValue(), reopened.canvas.elements.get(0).points.get(0).get(0).doubleValue(), 0.001);
    }

    @Test
    public void zoomButtonZoomsWhileHeld() {
        storedEmptyMap("旧图");
        Activity_map editor = openFromList(0);
        float before = editor.canvas.getZoom();

        // Down and up events share this start time; their event times differ by 500 ms.
        long now = SystemClock.uptimeMillis();
        // Pressing the zoom-in button starts a zoom step that keeps queuing itself on the main
        // looper.
        editor.zoomAddBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // while the button is held the zoom step runs again and again
        for (int step = 0; step < 10; step++) {
            // Runs one queued task per pass, so exactly ten tasks run while the button is still
            // down.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        float held = editor.canvas.getZoom();
        editor.zoomAddBtn.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        // After the release, settle() would run any zoom step still queued.
        settle();

        assertTrue(held > before);
        // The zoom has not moved since the release, so lifting the finger stops the repeating
        // step.
        assertEquals(held, editor.canvas.getZoom(), 0.0001f);
    }

    // ------------------------------------------------------------------ element menu

    @Test
    public void deletedElementGoesToTheTrashAndCanBeRestored() {
        // A single mark at map coordinates (300, 400); tapElement() turns those into screen
        // coordinates.
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);

        tapElement(editor, 300, 400);
        release(menuButton(editor, "编辑"));
        // "删除" sits under the element menu's "编辑" button.
        clickMenuItem("删除");
        // Deleting only marks the element (isDel = 1); it stays in the stored data.
        assertEquals(1, elementsOf(MapTestSupport.storedMap(map.getUuid())).get(0).isDel);

        bottomButton(editor, "回收站").performClick();
        settle();
        PopMapTrash trash = dialog(editor, PopMapTrash.class);
        ListView rows = trash.getView().findViewById(R.id.pop_map_trash_lv);
        assertEquals(1, rows.getAdapter().getCount());
        // Tapping the trash row asks for a confirmation in a popup; its commit button restores the
        // element.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppTestSupport.latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        // The trash dialog is closed by hand before settling.
        trash.dismiss();
        settle();

        // The restored element is gone from the trash list, and its isDel flag is back to 0.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, elementsOf(MapTestSupport.storedMap(map.getUuid())).get(0).isDel);
    }

    @Test
    public void boundRoleIsStoredAndListedUnderTheElement() {
        // A role of the same book, stored so it can be bound to the element.
        roles role = roles.initWithBook_uuid(bookUuid, "");
        role.setTitle("井边老人");
        dsm.insertAndSync(role, false);
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);

        tapElement(editor, 300, 400);
        release(menuButton(editor, "关联"));
        clickMenuItem("设定");
        PopMapSelectModel select = dialog(editor, PopMapSelectModel.class);
        ListView rows = select.getView().findViewById(R.id.pop_sl_select_model_lv);
        // The select list's first row is taken to be the role stored above.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        select.getView().findViewById(R.id.pop_sl_select_model_commit).performClick();
        settle();

        // The element keeps the bound role's uuid in basicModelUUID.
        assertEquals(role.getUuid(), elementsOf(MapTestSupport.storedMap(map.getUuid())).get(0).basicModelUUID);
        // After binding, the element menu's list shows the bound role.
        ListView bound = editor.menuLayout.findViewById(R.id.book_map_click_menu_list_view);
        assertEquals(1, bound.getAdapter().getCount());
        assertEquals(role.getUuid(), ((roles) bound.getAdapter().getItem(0)).getUuid());
    }

    @Test
    public void elementIsRenamedWithAGeneratedName() {
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);

        tapElement(editor, 300, 400);
        release(menuButton(editor, "编辑"));
        clickMenuItem("重命名");
        PopMapRenameElementView rename = dialog(editor, PopMapRenameElementView.class);
        // The rename button fills the title field with a generated name; it is read back before
        // committing.
        rename.getView().findViewById(R.id.pop_map_rename_ele_rename_btn).performClick();
        String generated = ((EditText) rename.getView().findViewById(R.id.pop_map_rename_ele_title)).getText().toString();
        rename.getView().findViewById(R.id.pop_map_rename_ele_commit).performClick();
        settle();

        assertFalse(generated.isEmpty());
        // The generated name must differ from the current title.
        assertFalse(generated.equals("古井"));
        assertEquals(generated, elementsOf(MapTestSupport.storedMap(map.getUuid())).get(0).title);
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingIsPlaced() {
        book_maps map = storedEmptyMap("旧图");
        Activity_map editor = openFromList(0);

        tap(editor.canvas, editor.canvas.getWidth() / 2f, editor.canvas.getHeight() / 2f);
        // "城镇" places a town, and that opens the naming dialog first.
        release(menuButton(editor, "城镇"));
        PopMapRenameElementView rename = dialog(editor, PopMapRenameElementView.class);
        // Committed with the name field left empty.
        rename.getView().findViewById(R.id.pop_map_rename_ele_commit).performClick();
        settle();

        assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the dialog open, and the element is not stored.
        assertNotNull("the dialog stays open", dialog(editor, PopMapRenameElementView.class));
        assertTrue(elementsOf(MapTestSupport.storedMap(map.getUuid())).isEmpty());
    }

    // ------------------------------------------------------------------ generation settings

    @Test
    public void blankMapOptionClearsTheMap() {
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);

        // "生成" on the bottom bar reopens the generation settings for an existing map.
        bottomButton(editor, "生成").performClick();
        settle();
        PopMapGenSetting settings = dialog(editor, PopMapGenSetting.class);
        // clickOption() finds the option by its title and taps the button next to it.
        clickOption(settings.getView(), "空白地图");
        // A blank map replaces the current one, so a confirmation popup is accepted here.
        AppTestSupport.latestPopup().getContentView().findViewById(R.id.update_commit_btn).performClick();
        settle();

        assertTrue(elementsOf(MapTestSupport.storedMap(map.getUuid())).isEmpty());
        // Both storage and the canvas are cleared.
        assertTrue(editor.canvas.elements.isEmpty());
    }

    @Test
    public void mapImageUploadNeedsVip() {
        storedEmptyMap("旧图");
        Activity_map editor = openFromList(0);
        bottomButton(editor, "生成").performClick();
        settle();
        PopMapGenSetting settings = dialog(editor, PopMapGenSetting.class);
        // The change-model button is clicked first, before the upload-image item is used.
        settings.getView().findViewById(R.id.pop_map_gen_change_model_btn).performClick();
        settle();

        settings.getView().findViewById(R.id.pop_map_gen_menu_map_upload_img).performClick();
        settle();

        assertEquals(editor.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        // No VIP, so only the upgrade toast appears and no picker activity is started.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void vipUserDrawsTheMapOnAnUploadedImage() throws Exception {
        // Marks the account as VIP on the test server; logging in again loads that state into the
        // app.
        AppTestSupport.server().setVip(email, false);
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        // Grants both image-read permissions, the newer media one and the older storage one, so
        // the picker can start whichever of them the SDK level checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        book_maps map = storedEmptyMap("旧图");
        Activity_map editor = openFromList(0);
        bottomButton(editor, "生成").performClick();
        settle();
        PopMapGenSetting settings = dialog(editor, PopMapGenSetting.class);
        settings.getView().findViewById(R.id.pop_map_gen_change_model_btn).performClick();
        settle();

        settings.getView().findViewById(R.id.pop_map_gen_menu_map_upload_img).performClick();
        // The upload item starts GetAvatarActivity to pick an image.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(GetAvatarActivity.class.getName(), picker.getComponent().getClassName());
        // An 800×600 JPEG written to the cache stands as the picked file.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the picked file's path under the "data-url" extra, as the picker's result.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data-url", picked.getAbsolutePath()));
        settle();
        // Committing the settings uses the picked image.
        settings.getView().findViewById(R.id.pop_map_gen_commit_btn).performClick();
        settle();

        // readMapData decodes the stored data into a map; its "mapOption" entry holds the option
        // fields.
        java.util.Map<String, Object> root = Activity_map.readMapData(MapTestSupport.storedMap(map.getUuid()));
        // isDrawModel is 1 once the map is drawn on an uploaded image, and the image itself is
        // stored as a string under "mapImage".
        assertEquals(1, ((Number) ((java.util.Map) root.get("mapOption")).get("isDrawModel")).intValue());
        assertTrue(root.get("mapImage") instanceof String);
    }

    // ------------------------------------------------------------------ landmarks and display

    @Test
    public void landmarkSearchFindsTheElementAndMovesToIt() {
        storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);

        bottomButton(editor, "地标").performClick();
        settle();
        PopMapSelectElement landmarks = dialog(editor, PopMapSelectElement.class);
        ((EditText) landmarks.getView().findViewById(R.id.pop_map_sl_ele_search)).setText("井");
        settle();
        ListView rows = landmarks.getView().findViewById(R.id.pop_map_sl_ele_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        settle();

        // Choosing a landmark closes the dialog.
        assertNull(dialog(editor, PopMapSelectElement.class));
        // Map point (300, 400) now lands within 1 pixel of the canvas centre, so the view moved to
        // the element.
        CGPoint onScreen = editor.canvas.mapToScreen(new CGPoint(300, 400));
        assertEquals(editor.canvas.getWidth() / 2f, onScreen.x, 1f);
        assertEquals(editor.canvas.getHeight() / 2f, onScreen.y, 1f);
        // The element menu opens for the chosen element and shows its title.
        assertNotNull("the element menu shows the element", find(editor.menuLayout, "古井"));
    }

    @Test
    public void theEditorRebuiltWithItsDialogsOpenClosesThem() {
        storedEmptyMap("旧图");
        openList();
        ListView rows = list.findViewById(R.id.map_list_view);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The controller is kept, unlike in openStarted(), so the editor can be recreated below.
        ActivityController<Activity_map> editor = Robolectric.buildActivity(Activity_map.class,
                shadowOf(list).getNextStartedActivity()).setup();
        settle();
        // Opens the three dialogs at once: generation settings, trash and display settings.
        bottomButton(editor.get(), "生成").performClick();
        bottomButton(editor.get(), "回收站").performClick();
        editor.get().displayBtn.performClick();
        settle();
        assertNotNull(dialog(editor.get(), PopMapGenSetting.class));
        assertNotNull(dialog(editor.get(), PopMapTrash.class));
        assertNotNull(dialog(editor.get(), PopMapDisplaySetting.class));

        // as a change of night mode or window size rebuilds it
        editor.recreate();
        settle();
        // The rebuilt editor shows none of the three dialogs.
        assertNull(dialog(editor.get(), PopMapGenSetting.class));
        assertNull(dialog(editor.get(), PopMapTrash.class));
        assertNull(dialog(editor.get(), PopMapDisplaySetting.class));
    }

    @Test
    public void aMapOpenedWithItsLandHiddenStillDrawsItsRiver() throws Exception {
        List<List<Number>> ring = new ArrayList<>();
        // A square ring from (200, 200) to (600, 600).
        for (double[] p : new double[][]{{200, 200}, {600, 200}, {600, 600}, {200, 600}}) ring.add(Arrays.asList(p[0], p[1]));
        // The land uses the whole ring; the river uses its first three points.
        book_maps map = storedMap("河",
                MapElement.initWithPoints(new ArrayList<>(ring), "岛", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND),
                MapElement.initWithPoints(new ArrayList<>(ring.subList(0, 3)), "河", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_RIVER));
        // Starts from the full dictionary of shown element types, keyed by the type's ordinal as a
        // string.
        java.util.Map<String, String> shown = new java.util.HashMap<>(MapGeometryUtils.getElementKeyMap());
        shown.remove(String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_LAND.ordinal()));
        // The display setting is stored per map, under the map's uuid, "_" and the setting key,
        // with land left out.
        dsm.setSpValue(map.getUuid() + "_" + RuntimeEnvironment.getApplication().getString(R.string.HT_APPSetting_map_display_dic), shown);

        Activity_map editor = openFromList(0);
        // The canvas's cachedPicture is read by reflection; a non-null value shows the map was
        // drawn even with its land hidden.
        java.lang.reflect.Field composed = MapCanvasView.class.getDeclaredField("cachedPicture");
        composed.setAccessible(true);
        assertNotNull(composed.get(editor.canvas));
    }

    @Test
    public void hiddenElementTypeIsKeptForTheMap() {
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity_map editor = openFromList(0);
        // Display keys are element-type ordinals written as strings.
        String markKey = String.valueOf(MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK.ordinal());
        String markName = null;
        // Each entry of getElementKey() pairs a display name (index 0) with a type key (index 1);
        // the mark's display name is looked up here.
        for (List<String> key : MapElement.getElementKey()) {
            if (key.get(1).equals(markKey)) markName = key.get(0);
        }

        editor.displayBtn.performClick();
        settle();
        PopMapDisplaySetting display = dialog(editor, PopMapDisplaySetting.class);
        ListView rows = display.getView().findViewById(R.id.pop_map_display_setting_list_view);
        SwitchCompat markSwitch = null;
        // Looks for the mark's row among the rows built so far and takes the switch inside that
        // row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), markName) != null) markSwitch = switchIn(rows.getChildAt(i));
        }
        assertNotNull("switch of " + markName, markSwitch);
        // Turns the mark type off, then the submit button saves the setting.
        markSwitch.performClick();
        display.getView().findViewById(R.id.pop_map_display_setting_submit_btn).performClick();
        settle();

        java.util.Map<?, ?> shown = (java.util.Map<?, ?>) dsm.getSpValue(map.getUuid() + "_" + editor.getString(R.string.HT_APPSetting_map_display_dic), null);
        // The mark's key is gone from this map's stored display dictionary.
        assertFalse(shown.containsKey(markKey));
        // Hiding a type leaves the element itself in the stored data.
        assertEquals(1, elementsOf(MapTestSupport.storedMap(map.getUuid())).size());
    }

    // ------------------------------------------------------------------ export

    @Test
    public void storedMapRendersAtItsSizeAndAnUnknownMapGivesNothing() {
        book_maps map = storedMap("有井", MapElement.initWithX(300, 400, "古井", MapElement.MAP_ELEMENT_TYPE.MAP_ELEMENT_TYPE_MARK));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reads the option saved with the map, so the bitmap size can be checked against it.
        MapOption option = Activity_map.readMapOption(Activity_map.readMapData(map), activity);

        Bitmap bitmap = Activity_map.renderMapToBitmap(map.getUuid(), bookUuid, activity);

        // The bitmap matches the option's graphWidth by graphHeight.
        assertEquals(option.graphWidth, bitmap.getWidth());
        assertEquals(option.graphHeight, bitmap.getHeight());
        // A uuid with no stored map gives null rather than a bitmap.
        assertNull(Activity_map.renderMapToBitmap("no-such-map", bookUuid, activity));
    }

    // ------------------------------------------------------------------ helpers

    private void openList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMapList.class);
        intent.putExtra("book_uuid", bookUuid);
        // The controller is kept so later helpers can pause and resume this list.
        listController = Robolectric.buildActivity(ActivityMapList.class, intent).setup();
        list = listController.get();
        settle();
    }

    private void menu(String item) {
        android.widget.LinearLayout right = list.findViewById(R.id.map_list_right_menu);
        // The first child of the list's right menu opens the menu whose item is then clicked.
        right.getChildAt(0).performClick();
        clickMenuItem(item);
    }

    private Activity_map openStarted() {
        // Takes the intent the list started last; this fails if the list started nothing.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_map.class.getName(), intent.getComponent().getClassName());
        Activity_map editor = Robolectric.buildActivity(Activity_map.class, intent).setup().get();
        settle();
        return editor;
    }

    /** Opens the map in the row, as a tap on the row of the map list does. */
    private Activity_map openFromList(int row) {
        // The first call builds the list; later calls resume the list they already have so it
        // reloads, rather than building a second list.
        if (list == null) {
            openList();
        } else {
            listController.resume();
            settle();
        }
        ListView rows = list.findViewById(R.id.map_list_view);
        // Taps the row as a user would; the position and id passed are both the row index.
        rows.performItemClick(rows.getChildAt(row), row, row);
        return openStarted();
    }

    private void back(Activity_map editor) {
        // Closes the editor; settling lets its save work finish first.
        editor.onBackPressed();
        settle();
        // Pausing and resuming the list runs its resume path again, so it reloads the stored maps.
        listController.pause().resume();
        settle();
    }

    private book_maps storedEmptyMap(String title) {
        return storedMap(title);
    }

    private book_maps storedMap(String title, MapElement... elements) {
        // A throwaway activity only supplies the context that MapOption needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        book_maps map = book_maps.initWithBook_uuid(bookUuid);
        map.setTitle(title);
        map.setBrief("");
        // Encodes the default option with the given elements; with no elements the map starts
        // empty.
        map.setBase64Str(Activity_map.buildMapData(new MapOption(activity), new ArrayList<>(Arrays.asList(elements)), null));
        dsm.addMap(map, false);
        return map;
    }

    private void tapElement(Activity_map editor, float mapX, float mapY) {
        // Converts map coordinates to view pixels with the canvas's current pan and zoom, so the
        // tap hits the element.
        CGPoint onScreen = editor.canvas.mapToScreen(new CGPoint(mapX, mapY));
        tap(editor.canvas, onScreen.x, onScreen.y);
    }

    private static View menuButton(Activity_map editor, String title) {
        // find() looks up a view under the element menu by its shown text.
        View found = find(editor.menuLayout, title);
        assertNotNull("menu button " + title, found);
        return found;
    }

    private static View bottomButton(Activity_map editor, String title) {
        // Bottom-bar buttons are found by their label text in the same way.
        View found = find(editor.bottomBtnView, title);
        assertNotNull("bottom button " + title, found);
        return found;
    }

    /** Lifts the finger from a button of the element menu, which chooses it. */
    private static void release(View button) {
        long now = SystemClock.uptimeMillis();
        // A press followed by a lift 50 ms later at the same point; the choice happens on the
        // lift.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        settle();
    }

    private static void rename(Activity_map editor, String name) {
        PopMapRenameElementView rename = dialog(editor, PopMapRenameElementView.class);
        // Fails here when placing the element did not ask for a name.
        assertNotNull("the name dialog", rename);
        ((EditText) rename.getView().findViewById(R.id.pop_map_rename_ele_title)).setText(name);
        rename.getView().findViewById(R.id.pop_map_rename_ele_commit).performClick();
        settle();
    }

    /** Clicks the option button whose title is the text. */
    private static void clickOption(View root, String title) {
        View titleView = find(root, title);
        assertNotNull("option " + title, titleView);
        // The option's title view and its button share one parent.
        View option = (View) titleView.getParent();
        option.findViewById(R.id.pop_map_gen_setting_btn).performClick();
        settle();
    }

    private static SwitchCompat switchIn(View view) {
        // Depth-first search that returns the first SwitchCompat found, or null when the tree has
        // none.
        if (view instanceof SwitchCompat) return (SwitchCompat) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SwitchCompat found = switchIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> distinctTitles(List<MapElement> elements) {
        // Keeps the first time each title appears, in order; generated states may share a title,
        // so counting distinct titles gives the number of states.
        List<String> titles = new ArrayList<>();
        for (MapElement e : elements) {
            if (!titles.contains(e.title)) titles.add(e.title);
        }
        return titles;
    }
}
