/*
 * Runs the local drafts box against the real files LocalDraftStore writes. Each test saves drafts
 * through the store, then opens ActivityLocalDraftList with openFromShelf, which starts
 * MainActivity, picks the right-menu item and starts the intent that fires. openFromShelf waits
 * until the list holds as many rows as the store lists. The tests check the classify counts,
 * emergency points, deleting and clearing through the confirmation popup, the owner filter, the
 * detail screen, and the external backup folder, whose picker result is backed by
 * FolderDocumentsProvider. Background work is awaited with AppTestSupport.waitFor, and the main
 * looper is idled afterwards so posted view updates land before the asserts.
 */
package com.cyvivan.apk.activity.write.local_draft;

import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static com.cyvivan.apk.AppTestSupport.findText;
import static com.cyvivan.apk.AppTestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The local drafts box, opened from the bookshelf menu "本地草稿" as a signed-in user, with the
 * drafts the editors leave through LocalDraftStore.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLocalDraftListTest {

    private android.app.Application app;
    private DataSyncManager dsm;

    /**
     * Runs before every test. The closing idle lets main-looper work posted during login finish
     * before a test saves drafts.
     */
    @Before
    public void setUp() {
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        app = RuntimeEnvironment.getApplication();
        idle();
    }

    // ---------------------------------------------------------------- job 1: the list

    @Test
    public void theBoxListsTheSavedDraftsByClassify() {
        // The two drafts have different classify values, so the menu must count them apart: 2 in
        // all, 1 under article and 1 under inspiration.
        LocalDraftStore.saveTextDraft(app, "第一章", "", "天刚亮，雪还在下。", "article", "a1");
        LocalDraftStore.saveTextDraft(app, "茶馆", "茶馆", "茶馆", "inspiration", "i1");

        ActivityLocalDraftList box = openFromShelf();

        shownText(list(box), "第一章");
        shownText(list(box), "茶馆");
        shownText(box.menuCV, "全部 2");
        shownText(box.menuCV, "文章 1");
        // After the 灵感 entry is chosen only its one draft remains, and the storage line counts the
        // shown drafts ("当前 1 条") rather than both.
        shownText(box.menuCV, "灵感 1").performClick();
        idle();
        assertEquals(1, box.recyclerView.getAdapter().getItemCount());
        shownText(list(box), "茶馆");
        assertTrue(box.storageInfoTV.getText().toString().startsWith("5分钟一次，当前 1 条草稿 · "));
    }

    @Test
    public void aRoleDraftIsKeptBesideARoleTypeDraftOfTheSameOwner() {
        // The same owner "r1" is used under two chunk types. Both must stay ordinary drafts,
        // neither may move to the emergency points, and both count under 设定.
        LocalDraftStore.saveTextDraft(app, "类型", "", "类型稿", "roleType", "r1");
        LocalDraftStore.saveTextDraft(app, "人物", "", "人物稿", "role", "r1");

        ActivityLocalDraftList box = openFromShelf();

        shownText(list(box), "类型");
        shownText(list(box), "人物");
        shownText(box.menuCV, "设定 2");
        assertTrue(LocalDraftStore.listEmergencyDrafts(app).isEmpty());
    }

    @Test
    public void aSecondSaveWithinFiveMinutesGoesToTheEmergencyPoints() {
        // Two saves for one owner close together still give one list row, while the later text
        // "第二稿" is the one found among the emergency points.
        LocalDraftStore.saveTextDraft(app, "第一章", "", "第一稿", "article", "a1");
        LocalDraftStore.saveTextDraft(app, "第一章", "", "第二稿", "article", "a1");
        ActivityLocalDraftList box = openFromShelf();
        assertEquals(1, box.recyclerView.getAdapter().getItemCount());

        box.emergencyTitleTV.performClick();
        // The wait also requires the title's alpha to rise above 0.8, so the switch to the
        // emergency view has settled before the list is read.
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 1 && box.emergencyTitleTV.getAlpha() > 0.8f);
        idle();

        shownText(list(box), "第一章");
        assertEquals(View.GONE, box.classifyMenuCVLayout.getVisibility());
        assertEquals("第二稿", LocalDraftStore.readDraftContent(LocalDraftStore.listEmergencyDrafts(app).get(0)));
    }

    @Test
    public void onlyTheTenNewestEmergencyPointsAreKept() throws InterruptedException {
        // Thirteen saves are made: the first makes the draft and the next twelve become emergency
        // points. With ten kept newest first, index 0 holds 稿12 and index 9 holds 稿3, so 稿1 and 稿2
        // are gone.
        LocalDraftStore.saveTextDraft(app, "第一章", "", "稿0", "article", "a1");
        for (int i = 1; i <= 12; i++) {
            // The 3 ms pause keeps the save times apart, so the newest-first order of the points
            // is well defined.
            Thread.sleep(3);
            LocalDraftStore.saveTextDraft(app, "第一章", "", "稿" + i, "article", "a1");
        }
        ActivityLocalDraftList box = openFromShelf();

        box.emergencyTitleTV.performClick();
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 10);
        idle();

        assertEquals("稿12", LocalDraftStore.readDraftContent(LocalDraftStore.listEmergencyDrafts(app).get(0)));
        assertEquals("稿3", LocalDraftStore.readDraftContent(LocalDraftStore.listEmergencyDrafts(app).get(9)));
    }

    @Test
    public void deletingOneDraftRemovesItsFile() {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "要删的", "article", "a1");
        LocalDraftStore.saveTextDraft(app, "第二章", "", "留下的", "article", "a2");
        // The file is looked up before deleting, because afterwards the store no longer lists it.
        File gone = draftNamed("第一章");
        ActivityLocalDraftList box = openFromShelf();

        // The row is the title view's grandparent. Its delete button opens a confirmation popup,
        // and the popup's top action confirms.
        View row = (View) shownText(list(box), "第一章").getParent().getParent();
        row.findViewById(R.id.local_draft_delete).performClick();
        idle();
        choose(R.id.pop_three_action_top);
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 1);
        idle();

        assertFalse(gone.exists());
        assertNull(findText(list(box), "第一章"));
        shownText(list(box), "第二章");
    }

    @Test
    public void clearingTheBoxDeletesEveryDraft() {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "一", "article", "a1");
        LocalDraftStore.saveTextDraft(app, "茶馆", "茶馆", "茶馆", "inspiration", "i1");
        ActivityLocalDraftList box = openFromShelf();

        // Clearing goes through the same confirmation popup. Afterwards the store lists nothing
        // and the empty text is shown.
        box.clearBtn.performClick();
        idle();
        choose(R.id.pop_three_action_top);
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 0);
        idle();

        assertTrue(LocalDraftStore.listAllDrafts(app).isEmpty());
        assertEquals(View.VISIBLE, box.emptyTV.getVisibility());
        assertEquals("暂无草稿", box.emptyTV.getText().toString());
    }

    @Test
    public void theEditorsOwnerFilterShowsOnlyThatOwnersDrafts() {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "一", "article", "a1");
        LocalDraftStore.saveTextDraft(app, "第二章", "", "二", "article", "a2");

        // As the chapter editor (Fragment_writing.openLocalDraftList) opens the box for its chapter.
        Intent intent = new Intent(app, ActivityLocalDraftList.class);
        intent.putExtra("filter_chunk_type", "article");
        intent.putExtra("filter_owner_uuid", "a1");
        intent.putExtra("filter_owner_title", "第一章");
        // The box is started directly, not through openFromShelf, so the wait for the filtered
        // list happens here.
        ActivityLocalDraftList box = (ActivityLocalDraftList) AppTestSupport.start(intent);
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 1);
        idle();

        // The owner title extra is shown after "本地草稿┆", and the classify menu is hidden while the
        // filter is set.
        assertEquals("本地草稿┆第一章", box.ownerTitleTV.getText().toString());
        assertEquals(View.GONE, box.classifyMenuCVLayout.getVisibility());
        assertNull(findText(list(box), "第二章"));
    }

    // ---------------------------------------------------------------- job 2: the detail

    @Test
    public void aTappedDraftOpensItsTextAndCopiesIt() {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "天刚亮，雪还在下。", "article", "a1");
        ActivityLocalDraftList box = openFromShelf();

        ((View) shownText(list(box), "第一章").getParent().getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLocalDraftDetail.class.getName(), next.getComponent().getClassName());
        ActivityLocalDraftDetail detail = (ActivityLocalDraftDetail) AppTestSupport.start(next);
        AppTestSupport.waitFor(() -> detail.textScroll.getVisibility() == View.VISIBLE);

        assertEquals("第一章", detail.titleTV.getText().toString());
        assertEquals("天刚亮，雪还在下。", detail.bodyTV.getText().toString());
        detail.copyAllContentBtn.performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("天刚亮，雪还在下。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到粘贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDraftThatIsGoneClosesTheDetail() {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "一", "article", "a1");
        ActivityLocalDraftList box = openFromShelf();
        ((View) shownText(list(box), "第一章").getParent().getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Removing the file named by "draft_path" before the detail starts is what makes it toast
        // "草稿不存在" and finish.
        assertTrue(new File(next.getStringExtra("draft_path")).delete());

        ActivityLocalDraftDetail detail = (ActivityLocalDraftDetail) AppTestSupport.start(next);
        AppTestSupport.waitFor(detail::isFinishing);

        assertEquals("草稿不存在", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 3: the backup folder

    @Test
    public void choosingABackupFolderCopiesTheDraftsThere() throws Exception {
        LocalDraftStore.saveTextDraft(app, "第一章", "", "天刚亮，雪还在下。", "article", "a1");
        // The temp folder plays shared storage, and the provider maps the id "primary:Documents"
        // to its Documents subfolder.
        File storage = tempFolder();
        assertTrue(new File(storage, "Documents").mkdirs());
        Uri documents = FolderDocumentsProvider.install(storage, "Documents");
        ActivityLocalDraftList box = openFromShelf();

        // The first visit asks once for a backup folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        choose(R.id.pop_commit_commit);
        pickFolder(box, documents);

        // The backup copy keeps the draft's own file name, inside the 云上写作草稿 subfolder under the
        // chosen folder.
        File copy = new File(storage, "Documents/云上写作草稿/" + draftNamed("第一章").getName());
        assertTrue(copy.isFile());
        assertEquals("天刚亮，雪还在下。", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals("已双保险到 根目录/Documents/云上写作草稿", box.externalBackupStatusTV.getText().toString());
        assertEquals("同步完成，已开启双保险备份", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draftsInTheBackupFolderComeBackToTheBox() throws Exception {
        File storage = tempFolder();
        Uri documents = FolderDocumentsProvider.install(storage, "Documents");
        File backup = new File(storage, "Documents/云上写作草稿");
        assertTrue(backup.mkdirs());
        // A draft left in the folder by an earlier install.
        Files.write(new File(backup, "旧稿_2026-01-02-03-04_a9_article.txt").toPath(), "旧的文字".getBytes(StandardCharsets.UTF_8));
        // This is marked before the box opens, so the popup chosen below is the one the status
        // line opens.
        LocalDraftStore.markBackupPrompted(app);
        ActivityLocalDraftList box = openFromShelf();
        // The box starts empty, so the one draft that shows up after the folder is picked can only
        // come from the backup folder.
        assertEquals(0, box.recyclerView.getAdapter().getItemCount());

        box.externalBackupStatusTV.performClick();
        idle();
        choose(R.id.pop_three_action_top);
        pickFolder(box, documents);
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == 1);
        idle();

        shownText(list(box), "旧稿");
        assertEquals("旧的文字", LocalDraftStore.readDraftContent(LocalDraftStore.listAllDrafts(app).get(0)));
    }

    @Test
    public void aFolderThatCannotBeOpenedLeavesBackupOff() throws Exception {
        // The tree URI names a path that does not exist under the temp folder, so the provider's
        // query returns no row for it.
        Uri missing = FolderDocumentsProvider.install(tempFolder(), "NoSuchFolder");
        LocalDraftStore.markBackupPrompted(app);
        ActivityLocalDraftList box = openFromShelf();

        box.externalBackupStatusTV.performClick();
        idle();
        choose(R.id.pop_three_action_top);
        pickFolder(box, missing);

        assertEquals("无法创建或访问外部备份文件夹", ShadowToast.getTextOfLatestToast());
        assertFalse(LocalDraftStore.hasBackupRoot(app));
        assertEquals("未启用双保险,软件卸载后草稿将被清空", box.externalBackupStatusTV.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Answers the system folder picker the box opened with folder, then waits for the copy to end. */
    private static void pickFolder(ActivityLocalDraftList box, Uri folder) {
        // Takes the last intent started for a result, which must be the tree picker. It answers
        // with the folder plus read and write grant flags, as the system picker does. It then
        // waits until the progress line is hidden and clear is enabled again, which marks the end
        // of the sync.
        ShadowActivity.IntentForResult picker = shadowOf(box).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Intent chosen = new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(box).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        AppTestSupport.waitFor(() -> box.syncProgressTV.getVisibility() == View.GONE && box.clearBtn.isEnabled());
        idle();
    }

    private static File tempFolder() throws IOException {
        File dir = Files.createTempDirectory("storage").toFile();
        // deleteOnExit removes the directory at JVM exit only if it is empty by then.
        dir.deleteOnExit();
        return dir;
    }

    private ActivityLocalDraftList openFromShelf() {
        MainActivity shelf = (MainActivity) AppTestSupport.start(new Intent(app, MainActivity.class));
        chooseMenu(shelf.findViewById(R.id.main_right_menu_content), "本地草稿");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLocalDraftList.class.getName(), next.getComponent().getClassName());
        ActivityLocalDraftList box = (ActivityLocalDraftList) AppTestSupport.start(next);
        // The expected count is read from the store first, so the wait ends only once every stored
        // draft is listed and the storage line has text.
        int expected = LocalDraftStore.listAllDrafts(app).size();
        AppTestSupport.waitFor(() -> box.recyclerView.getAdapter().getItemCount() == expected
                && box.storageInfoTV.getText().length() > 0);
        idle();
        return box;
    }

    private File draftNamed(String title) {
        for (LocalDraftStore.DraftItem d : LocalDraftStore.listAllDrafts(app)) {
            if (title.equals(d.title)) {
                return d.file;
            }
        }
        // Fails the test with the missing title instead of returning null.
        throw new AssertionError("no draft " + title);
    }

    private static View list(ActivityLocalDraftList box) {
        // Idles first so adapter updates posted to the main looper are bound before rows are
        // searched.
        idle();
        return box.recyclerView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int buttonId) {
        // Acts on the most recently shown popup, which must still be showing.
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(buttonId).performClick();
        idle();
    }

    private static void chooseMenu(View menuArea, String item) {
        // The menu opens from the first child of the shelf's right menu area, and the item is then
        // clicked in the popup that opens.
        View anchor = ((ViewGroup) menuArea).getChildAt(0);
        assertTrue(anchor.performClick());
        idle();
        PopupWindow menu = latestPopup();
        assertTrue(menu.isShowing());
        shownText(menu.getContentView(), item).performClick();
        idle();
    }

}
