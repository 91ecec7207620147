/*
 * Drives a book's workspace under Robolectric for a newly signed-in non-VIP user, whose first book
 * in shelf order must be the sample book checked in setUp. Tests reach the workspace as a user
 * does: openWorkspace taps the book card on the shelf, and openRecentChapter taps the shelf's
 * recent-edit line and lands on the editor page. Both drain every already-started Intent so later
 * getNextStarted calls see only those the test causes. After each action a main-looper helper
 * (idle, later or settle) must run, and waitFor or awaitEvent cover work that ends off the main
 * thread. Results are read from widgets, toasts, shared preferences, the DAO and the server
 * reached through AppTestSupport.
 */
package com.cyvivan.apk.activity.write;

import static com.cyvivan.apk.AppTestSupport.shownDialog;
import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.AppTestSupport.confirmPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.CommonPopDisplaySetting;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.activity.write.map.ActivityMapList;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.utils.SPUtils;
import com.google.gson.Gson;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The workspace of a book (Activity_write_index) as a signed-in, non-VIP user reaches it from the
 * bookshelf: typing-speed stats, custom quick-input buttons, the writing background, the local
 * recycle bin, the share box and the menu settings of the top icons.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_write_indexMoreTest {

    /**
     * Title of the book expected first on the shelf; it also finds the book card and titles the
     * book share.
     */
    private static final String SAMPLE_BOOK = "永生茶";

    private DataSyncManager dsm;
    private String email;
    /**
     * The sample book, whose uuid scopes chapters, shares and the quick-button storage checks.
     */
    private book_details book;

    @Before
    public void setUp() {
        // As Activity_launch does when the app starts.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // Lets work posted during sign-in run before the shelf's books are read.
        idle();
        book = dsm.getBooksInOrder().get(0);
        assertEquals(SAMPLE_BOOK, book.getTitle());
    }

    // ------------------------------------------------------------------ job 7: typing speed

    @Test
    public void typedWordsShowAsARecordOnTheTypingSpeedPageWhereItCanBeDeleted() {
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);
        EditText body = workspace.findViewById(R.id.w_writing_body);
        assertEquals("山里起了雾。", body.getText().toString());

        body.requestFocus();
        // Seven characters are appended after the six already in the body.
        body.getText().insert(body.length(), "远处传来钟声。");
        later(2000);
        // Ends editing and waits for the sync that follows, so the typing record is stored before
        // the stats page opens.
        tapDone(workspace);
        menu(topMoreButton(workspace), "码字速度");

        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(ActivityWritingStats.class.getName(), started.getComponent().getClassName());
        // The captured Intent is started for real to read the stats screen it opens.
        Activity stats = AppTestSupport.start(started);
        assertEquals("第一章 茶山", ((TextView) stats.findViewById(R.id.writing_stats_title)).getText().toString());
        String summary = ((TextView) stats.findViewById(R.id.writing_stats_summary)).getText().toString();
        // Net growth is 7, the length of the appended text.
        assertTrue(summary, summary.contains("净增7字"));
        assertTrue(summary, summary.contains("统计节点1个"));
        ListView list = stats.findViewById(R.id.writing_stats_list);
        String row = ((TextView) list.getChildAt(0).findViewById(R.id.cell_comm_title)).getText().toString();
        // The row leads with the body's total length, 6 + 7 = 13 characters.
        assertTrue(row, row.startsWith("13字┊"));
        // The typing record is kept in the chapter's mentions JSON under the key value "ws".
        assertTrue(storedArticle(chapter.getUuid()).getMentions().contains("\"k\":\"ws\""));

        // Deleting the record empties the stats and leaves the text alone.
        list.getChildAt(0).findViewById(R.id.cell_comm_more_btn).performClick();
        confirmPopup();
        summary = ((TextView) stats.findViewById(R.id.writing_stats_summary)).getText().toString();
        assertTrue(summary, summary.contains("统计节点0个"));
        articles stored = storedArticle(chapter.getUuid());
        // Deleting the only record leaves mentions empty while the body keeps both sentences.
        assertEquals("", stored.getMentions());
        assertEquals("山里起了雾。远处传来钟声。", stored.getBody());
    }

    // ------------------------------------------------------------------ job 8: quick-input buttons

    @Test
    public void customQuickInputButtonIsSavedInTheBookSyncedAndTypesItsText() {
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);
        EditText body = workspace.findViewById(R.id.w_writing_body);
        body.requestFocus();
        settle();
        // The quick-input bar is checked only after the body has focus and the looper has settled.
        ViewGroup bar = workspace.findViewById(R.id.w_writing_quick_layout);
        find(bar, "自定义").performClick();
        settle();

        // The editor is started for a result; the Intent is kept so the same request can be
        // answered when returning.
        Intent started = shadowOf(workspace).getNextStartedActivityForResult().intent;
        assertEquals(Activity_quick_menu_custom.class.getName(), started.getComponent().getClassName());
        Activity_quick_menu_custom editor = (Activity_quick_menu_custom) AppTestSupport.start(started);
        editor.findViewById(R.id.w_quick_menu_custom_new_bt).performClick();
        // inputDialog idles first so the dialog shown by the new button is attached before it is
        // looked up.
        PopInputFragment input = inputDialog(editor);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("【】");
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        idle();
        assertEquals("添加成功", latestToast());

        book_details stored = storedBook();
        List<Map<String, String>> buttons = stored.loadBookSetting().getCustomButtonArr();
        assertEquals("【】", buttons.get(buttons.size() - 1).get("content"));
        // After the add, the stored list must hold nine buttons with the new one last.
        assertEquals(9, buttons.size());
        assertEquals(1L, stored.getIs_dirty());

        // Back to the editor: the bar is rebuilt and the book synced.
        editor.finish();
        // Answering the request, even with RESULT_CANCELED, is expected to rebuild the bar and
        // sync the book, so the sync-end event is awaited.
        AppTestSupport.awaitEvent(() -> shadowOf(workspace).receiveResult(started, Activity.RESULT_CANCELED, null),
                R.string.notify_syncEnd);
        settle();
        assertEquals(0L, storedBook().getIs_dirty());
        body.requestFocus();
        // The cursor goes to the end so the button's text is appended after the body.
        body.setSelection(body.length());
        settle();
        find(bar, "【】").performClick();
        assertEquals("山里起了雾。【】", body.getText().toString());
        // The custom entry must still be on the bar after the rebuild.
        assertNotNull(find(bar, "自定义"));
    }

    @Test
    public void anEmptyQuickInputIsRefusedAndTheEditorNeedsTheNetwork() {
        // The editor is started directly with the book uuid in the "bookUUID" extra, without the
        // workspace.
        Activity_quick_menu_custom editor = (Activity_quick_menu_custom) AppTestSupport.start(
                new Intent(RuntimeEnvironment.getApplication(), Activity_quick_menu_custom.class).putExtra("bookUUID", book.getUuid()));
        editor.findViewById(R.id.w_quick_menu_custom_new_bt).performClick();
        PopInputFragment input = inputDialog(editor);
        input.getView().findViewById(R.id.pop_input_commit).performClick();
        idle();
        assertEquals("请填写内容", latestToast());
        // A refused empty entry leaves the dialog open and stores no button list at all.
        assertTrue(input.isAdded());
        assertNull(storedBook().loadBookSetting().getCustomButtonArr());

        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);
        workspace.<EditText>findViewById(R.id.w_writing_body).requestFocus();
        settle();
        // Clearing the active network makes the custom button refuse to open the editor.
        shadowOf((ConnectivityManager) workspace.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        find(workspace.findViewById(R.id.w_writing_quick_layout), "自定义").performClick();
        idle();
        assertEquals("请连接网络", latestToast());
        // Nothing is started for a result when offline.
        assertNull(shadowOf(workspace).getNextStartedActivityForResult());
    }

    // ------------------------------------------------------------------ job 9: writing background

    @Test
    public void chosenBackgroundColourIsStoredAndShownBehindTheEditor() {
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);
        ImageView bg = workspace.findViewById(R.id.w_index_bg_img);
        // The background image stays GONE until a background is chosen.
        assertEquals(View.GONE, bg.getVisibility());

        menu(topMoreButton(workspace), "写字背景");
        Fragment_w_write_bg_setting setting = shownDialog(workspace, Fragment_w_write_bg_setting.class);
        ListView list = setting.getView().findViewById(R.id.w_bg_setting_list_view);
        // Row 3 is read straight from the adapter to check which colour is picked by the click
        // below.
        assertEquals("浅竹青", rowTitle(list, 3));
        list.performItemClick(null, 3, 3);
        setting.getView().findViewById(R.id.w_bg_setting_commit_btn).performClick();
        settle();

        // The choice is stored in the app settings as a map of "type" and "data" under the
        // write-background key.
        Map<String, String> stored = (Map<String, String>) dsm.getSpValue(workspace.getString(R.string.HT_APPSetting_WRITE_BG_MAP), null);
        assertEquals("color", stored.get("type"));
        assertEquals("#dbe4c7", stored.get("data"));
        assertEquals(View.VISIBLE, bg.getVisibility());
        assertEquals(Color.parseColor("#dbe4c7"), ((ColorDrawable) bg.getDrawable()).getColor());
    }

    @Test
    public void vipUserPicksACustomBackgroundImage() throws IOException {
        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        // Waits until the manager is no longer initializing after the new login, so isVip reflects
        // the server.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        assertTrue(dsm.isVip());
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);

        menu(topMoreButton(workspace), "写字背景");
        Fragment_w_write_bg_setting setting = shownDialog(workspace, Fragment_w_write_bg_setting.class);
        ListView list = setting.getView().findViewById(R.id.w_bg_setting_list_view);
        // The custom-image entry is the last row of the list.
        int last = list.getAdapter().getCount() - 1;
        assertEquals("+ 自定义背景", rowTitle(list, last));
        list.performItemClick(null, last, last);
        idle();
        // The first button of the upload popup opens the image picker for a result.
        latestPopup().getContentView().findViewById(R.id.pop_upload_img_btn1).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(workspace).getNextStartedActivityForResult();
        assertEquals(GetAvatarActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is asked for input type 2.
        assertEquals(2, pick.intent.getIntExtra("input-type", 0));

        // The picker's answer is faked with the path of a generated PNG in the "data-url" extra.
        shadowOf(workspace).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data-url", pngFile().getPath()));
        idle();
        Map<String, String> stored = (Map<String, String>) dsm.getSpValue(workspace.getString(R.string.HT_APPSetting_WRITE_BG_MAP), null);
        assertEquals("custom", stored.get("type"));
        // The stored data is a path of an existing file and the type is "custom".
        assertTrue(new File(stored.get("data")).exists());
        setting.getView().findViewById(R.id.w_bg_setting_commit_btn).performClick();
        settle();
        ImageView bg = workspace.findViewById(R.id.w_index_bg_img);
        assertEquals(View.VISIBLE, bg.getVisibility());
        // After commit the editor background is drawn from a bitmap rather than a colour.
        assertTrue(bg.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void customBackgroundImageIsRefusedToNonVipUsers() {
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        Activity_write_index workspace = openRecentChapter(chapter);
        menu(topMoreButton(workspace), "写字背景");
        Fragment_w_write_bg_setting setting = shownDialog(workspace, Fragment_w_write_bg_setting.class);
        ListView list = setting.getView().findViewById(R.id.w_bg_setting_list_view);
        // Remembered so the check below can tell that no new upload popup was shown.
        PopupWindow before = latestPopup();

        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        idle();

        assertEquals(workspace.getString(R.string.str_PleaseUpgradeVIP), latestToast());
        assertTrue(latestPopup() == before || !latestPopup().isShowing());
        // An empty default map stands in when nothing is stored, so an empty result means no
        // choice was saved.
        Map<String, String> stored = (Map<String, String>) dsm.getSpValue(workspace.getString(R.string.HT_APPSetting_WRITE_BG_MAP), new HashMap<>());
        assertTrue(stored.isEmpty());
    }

    // ------------------------------------------------------------------ job 10: local recycle bin

    @Test
    public void recycleBinShowsADeletedChapterAndClearsAll() {
        articles chapter = chapter("第二章 雾散", "雾散了，山门开了。");
        // The chapter is synced and the manager left idle before the delete, so the bin receives a
        // synced chapter.
        AppTestSupport.awaitEvent(() -> dsm.startSync(), R.string.notify_syncEnd);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        dsm.deleteOrMarkDeleted(storedArticle(chapter.getUuid()), false);
        Activity_write_index workspace = openWorkspace();

        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "回 收 站");
        Fragment_localRecycle bin = shownDialog(workspace, Fragment_localRecycle.class);
        View view = bin.getView();
        assertEquals("本机回收站", ((TextView) view.findViewById(R.id.w_history_title)).getText().toString());
        ListView list = view.findViewById(R.id.w_history_list_view);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // Each bin row's date line begins with the chapter title.
        String date = ((TextView) row.findViewById(R.id.w_histroy_date)).getText().toString();
        assertTrue(date, date.startsWith("第二章 雾散"));

        // Clicking a row opens its preview pane with the deleted body.
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.w_history_body_content).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.w_history_body)).getText().toString().contains("雾散了，山门开了。"));
        view.findViewById(R.id.w_history_close_btn).performClick();

        view.findViewById(R.id.w_history_clear_btn).performClick();
        idle();
        // Clearing asks for confirmation first; afterwards both the list and the trash directory
        // under dataDir must be empty.
        confirmPopup();
        assertEquals(0, list.getAdapter().getCount());
        File dir = new File(workspace.getApplicationInfo().dataDir + workspace.getString(R.string.str_local_trash_dir));
        assertEquals(0, dir.list().length);
    }

    // ------------------------------------------------------------------ job 11: share box

    @Test
    public void shareBoxListsTheSharesAndDeletesOneThenAll() {
        articles chapter = chapter("第一章 茶山", "山里起了雾。");
        // Two shares are made, one for the chapter and one for the whole book, through the same
        // request path the workspace uses.
        share("shareArticle", "第一章 茶山", chapter.getUuid());
        share("shareBook", SAMPLE_BOOK, null);
        Activity_write_index workspace = openWorkspace();

        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "分享盒子");
        Intent started = shadowOf(workspace).getNextStartedActivityForResult().intent;
        assertEquals(Activity_share_box.class.getName(), started.getComponent().getClassName());
        Activity box = AppTestSupport.start(started);
        ListView list = box.findViewById(R.id.w_share_box_list_view);
        // The list loads from the server asynchronously, so the test waits for both rows.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        settle();
        // The book share is listed before the article share.
        assertEquals(Arrays.asList("书籍：" + SAMPLE_BOOK, "文章：第一章 茶山"), rowTitles(list));

        list.getChildAt(0).findViewById(R.id.cell_comm_more_btn).performClick();
        idle();
        // The confirm message names the share and warns that it stops working once deleted.
        assertEquals(SAMPLE_BOOK + "\n【 删除后该分享将失效 】",
                ((TextView) latestPopup().getContentView().findViewById(R.id.pop_commit_message)).getText().toString());
        confirmPopup();
        // The row count drops only after the server answers the single delete.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        settle();
        assertEquals(Arrays.asList("文章：第一章 茶山"), rowTitles(list));
        assertEquals("已成功撤回分享", latestToast());

        box.findViewById(R.id.w_share_box_clear_all_btn).performClick();
        idle();
        confirmPopup();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        // The server holds none of them any more.
        assertEquals(0, AppTestSupport.start(started).<ListView>findViewById(R.id.w_share_box_list_view).getAdapter().getCount());
    }

    @Test
    public void aFailedShareBoxLoadShowsTheServerMessageAndClosesTheLoadingBar() {
        share("shareBook", SAMPLE_BOOK, null);
        Activity_write_index workspace = openWorkspace();
        // The session has run out on the server side.
        SPUtils.put(workspace, "localToken", "expired");

        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "分享盒子");
        Activity box = AppTestSupport.start(shadowOf(workspace).getNextStartedActivityForResult().intent);
        AppTestSupport.waitFor(() -> "登录已失效，请重新登录".equals(latestToast()));
        idle();

        // The loading dialog must be dismissed even though the load failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, box.<ListView>findViewById(R.id.w_share_box_list_view).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ job 12: menu settings

    @Test
    public void menuSettingsHideTopIconsAndTheMenuOffersThemInstead() {
        Activity_write_index workspace = openWorkspace();
        View outlineIcon = workspace.findViewById(R.id.ic_w_outline);
        View mapIcon = workspace.findViewById(R.id.ic_w_map);
        // The map icon is shown by default before any setting is changed.
        assertEquals(View.VISIBLE, mapIcon.getVisibility());

        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "菜单设置");
        CommonPopDisplaySetting setting = shownDialog(workspace, CommonPopDisplaySetting.class);
        View dialog = setting.getDialog().getWindow().getDecorView();
        assertEquals("顶部菜单显示", ((TextView) dialog.findViewById(R.id.common_pop_display_setting_title)).getText().toString());
        ((Switch) find(dialog, "地图")).setChecked(false);
        ((Switch) find(dialog, "设定")).setChecked(false);
        dialog.findViewById(R.id.common_pop_display_setting_commit).performClick();
        settle();

        assertEquals(View.GONE, mapIcon.getVisibility());
        assertEquals(View.GONE, outlineIcon.getVisibility());
        // Icons left switched on stay visible.
        assertEquals(View.VISIBLE, workspace.findViewById(R.id.ic_w_draft).getVisibility());
        // The hidden ones move into the tools menu.
        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "⦁ 地图");
        assertEquals(ActivityMapList.class.getName(), shadowOf(workspace).getNextStartedActivity().getComponent().getClassName());

        // Shown again, they leave the menu.
        menu(workspace.findViewById(R.id.w_index_top_menu_tools), "菜单设置");
        setting = shownDialog(workspace, CommonPopDisplaySetting.class);
        dialog = setting.getDialog().getWindow().getDecorView();
        // The dialog reopens with the saved state, here the map switch still off.
        assertFalse(((Switch) find(dialog, "地图")).isChecked());
        ((Switch) find(dialog, "地图")).setChecked(true);
        dialog.findViewById(R.id.common_pop_display_setting_commit).performClick();
        settle();
        assertEquals(View.VISIBLE, mapIcon.getVisibility());
        // The outline icon stays hidden because only the map switch was turned back on.
        assertEquals(View.GONE, outlineIcon.getVisibility());
        workspace.findViewById(R.id.w_index_top_menu_tools).performClick();
        // The tools menu lists only the icons still hidden.
        assertNull(find(latestPopup().getContentView(), "⦁ 地图"));
        assertNotNull(find(latestPopup().getContentView(), "⦁ 设定"));
    }


    // ------------------------------------------------------------------ helpers

    private book_details storedBook() {
        // Clears the session cache so the book is read back from the database.
        dsm.daoSession.clear();
        return dsm.daoSession.getBook_detailsDao().load(book.getUuid());
    }

    /** Shares as the share actions of the workspace do, through the server stand-in. */
    private void share(String action, String title, String articleUuid) {
        // The request is JSON with the action, title and book uuid, plus the article uuid only for
        // an article share.
        Map<String, String> request = new HashMap<>();
        request.put("action", action);
        request.put("title", title);
        request.put("book_uuid", book.getUuid());
        if (articleUuid != null) request.put("article_uuid", articleUuid);
        // Both share actions are awaited on the article-done notification, which is also passed to
        // requestShare.
        AppTestSupport.awaitEvent(() -> dsm.requestShare(new Gson().toJson(request), R.string.notify_shareCreator_ArticleDone),
                R.string.notify_shareCreator_ArticleDone);
        idle();
    }

    /** Taps the editor's 完成 button, which ends editing and syncs. */
    private void tapDone(Activity_write_index workspace) {
        // The 完成 button is looked up by text inside the top right layout, and the sync it starts
        // is awaited.
        AppTestSupport.awaitEvent(() -> find(workspace.findViewById(R.id.outline_top_menu_right_layout), "完成").performClick(),
                R.string.notify_syncEnd);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        settle();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds the row from the adapter directly, so rows outside the visible area can be read
        // too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.w_bg_setting_item_title)).getText().toString();
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only attached rows are read, so the order matches what is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cell_comm_title)).getText().toString());
        }
        return titles;
    }

    private static PopInputFragment inputDialog(Activity_base activity) {
        idle();
        // Returns the first added input dialog, so a detached one left from earlier is skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopInputFragment && f.isAdded()) return (PopInputFragment) f;
        }
        throw new AssertionError("no input dialog");
    }

    private static File pngFile() throws IOException {
        BufferedImage image = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 200; y++) {
                // Each pixel gets red 2x, green y and blue 0x40; at (10,3) that is 0x140340, so
                // the image is a gradient rather than one flat colour.
                image.setRGB(x, y, (x * 2) << 16 | y << 8 | 0x40);
            }
        }
        // A temp file is used so the picker result can point at a real path.
        File file = File.createTempFile("paper", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private articles chapter(String title, String body) {
        articles a = articles.initWithBook_uuid(book.getUuid());
        a.setTitle(title);
        a.setBody(body);
        dsm.insertAndSync(a, false);
        return a;
    }

    private articles storedArticle(String uuid) {
        dsm.daoSession.clear();
        return dsm.daoSession.getArticlesDao().load(uuid);
    }

    private MainActivity openShelf() {
        return (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Taps the book's card on the shelf, as a user opens its workspace. */
    private Activity_write_index openWorkspace() {
        MainActivity shelf = openShelf();
        // The card is found by its title text; the click goes to the title's parent, which holds
        // the card's handler.
        View title = find(shelf.findViewById(R.id.main_bookListView), SAMPLE_BOOK);
        assertNotNull(title);
        ((View) title.getParent()).performClick();
        // startNext launches the Intent the shelf just started and returns that screen.
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.startNext();
        settle();
        // Waits out any initialization triggered by opening the book before the test acts.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        settle();
        drainStarted(workspace);
        return workspace;
    }

    /** Opens the chapter through the shelf's recent-edit panel, which lands on the editor page. */
    private Activity_write_index openRecentChapter(articles chapter) {
        MainActivity shelf = openShelf();
        // Gives the shelf time to fill the recent-edit line before it is read.
        later(500);
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
        TextView recent = shelf.findViewById(R.id.main_recent_edit_title);
        assertEquals("最近：" + chapter.getTitle(), recent.getText().toString());
        recent.performClick();
        later(300);
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.startNext();
        settle();
        settle();
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        settle();
        // Page 1 of the pager is the editor page, where a recent chapter must open.
        assertEquals(1, ((ViewPager) workspace.findViewById(R.id.w_index_view_page)).getCurrentItem());
        drainStarted(workspace);
        return workspace;
    }

    /**
     * Empties three queues so started activities from opening do not leak into the test's own
     * checks: the activity's starts, the application's starts and the activity's starts for a
     * result.
     */
    private static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
    }

    private static View topMoreButton(Activity_write_index workspace) {
        // Here the more button is child 0 of the right layout.
        return ((ViewGroup) workspace.findViewById(R.id.outline_top_menu_right_layout)).getChildAt(0);
    }

    private static void idle() {
        // Runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        // Moves the looper clock ahead, so tasks delayed up to ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void settle() {
        later(500);
    }

    /** Opens the anchor's drop-down menu and taps the item with the title. */
    private static void menu(View anchor, String item) {
        // The anchor must report the click as handled before its popup is searched.
        assertTrue(anchor.performClick());
        idle();
        View found = find(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
