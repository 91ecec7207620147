/*
 * Robolectric tests of Activity_material, reached the way the editor reaches it. editor() stores a
 * book with a one-chapter body, opens Activity_write_index on it, puts the cursor at the end and
 * waits for the material lookup to finish. open() then clicks the material button and starts the
 * screen from the recorded intent. Checks cover the overview of types and their tag chips, copying
 * an item by long press, a type page in the ViewPager, the VIP-dependent cut of text, and the
 * refusal when nothing matches.
 */
package com.cyvivan.apk.activity.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.umeng.socialize.UMShareAPI;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The material screen for the two characters before the editor's cursor, opened from the editor's
 * material button with what the bundled material database holds for them.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_materialTest {

    private DataSyncManager dsm;
    /**
     * The signed-in user's address, used to log in again after the server's VIP flag changes.
     */
    private String email;
    /**
     * Set by open(); every view helper below reads from it.
     */
    private Activity_material material;

    @Before
    public void setUp() {
        // Only the side effect of obtaining the UMShareAPI instance for the application is wanted.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
    }

    @Test
    @Config(qualifiers = "h800dp") // a screen tall enough to show all five type rows at once
    public void overviewListsTheTypesAndCopiesAnOpenedMaterial() {
        open();

        assertEquals("春天", ((TextView) material.findViewById(R.id.w_material_target_word)).getText().toString());
        // The five type rows in the order the overview lists them.
        assertEquals(Arrays.asList("成语", "美句", "俗语", "古文", "比喻"), overviewTypes());

        TagFlowLayout idioms = overviewRow("成语").findViewById(R.id.material_page_index_flowlayout);
        assertEquals("春天(1)", ((TextView) idioms.getChildAt(0).findViewById(R.id.materila_index_stag_title)).getText().toString());
        // The chip is tapped with a real down/up touch pair at its centre rather than with
        // performClick.
        tapTag(idioms, 0);
        // The row is fetched again after the tap, because the list may have re-bound its views.
        idioms = overviewRow("成语").findViewById(R.id.material_page_index_flowlayout);
        LinearLayout items = idioms.getChildAt(0).findViewById(R.id.material_index_btag_LinearLayout);
        TextView item = (TextView) items.getChildAt(0);
        // A long press copies the item's text to the clipboard and shows the "已复制 " toast followed
        // by that text.
        item.performLongClick();

        ClipboardManager clipboard = (ClipboardManager) material.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(item.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制 " + item.getText(), ShadowToast.getTextOfLatestToast());

        material.findViewById(R.id.w_material_close).performClick();
        assertTrue(material.isFinishing());
    }

    @Test
    public void typePageListsItsMaterialsUnderTheirTag() {
        open();

        turnTo(5);

        List<String> rows = categoryRows();
        assertEquals(1, rows.size());
        // The row's brief is cut short with "...", as it is for this user on page 1 in the VIP
        // test.
        assertEquals("时...", rows.get(0));
        TextView header = visibleCategoryList().getChildAt(0).findViewById(R.id.material_page_category_title);
        assertEquals("春天(1)", header.getText().toString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void onlyVipUsersSeeTheWholeText() {
        open();
        // For the user signed in by setUp, the VIP tip shows and page 1 rows are cut to a prefix
        // followed by "...".
        assertEquals(View.VISIBLE, material.findViewById(R.id.w_material_vip_tip).getVisibility());
        turnTo(1);
        assertEquals(Arrays.asList("春..."), categoryRows());

        // The server's account record is changed with setVip, and the user logs in again so the
        // new state reaches the app. After that, the tip is gone and page 1 shows the full text.
        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        open();
        assertEquals(View.GONE, material.findViewById(R.id.w_material_vip_tip).getVisibility());
        turnTo(1);
        assertEquals(Arrays.asList("春暖花开"), categoryRows());
    }

    @Test
    public void charactersWithoutMaterialOpenNothing() {
        Activity_write_index workspace = editor("又是一年秋天");

        // "秋天" has no material, so the button only shows a toast and starts no activity.
        workspace.findViewById(R.id.w_writing_r_btn2).performClick();

        assertEquals("没有查询到素材", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(workspace).getNextStartedActivityForResult());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the editor on the material found for "春天" (the two characters before the cursor) by its button. */
    private void open() {
        Activity_write_index workspace = editor("又是一年春天");
        Button button = workspace.findViewById(R.id.w_writing_r_btn2);
        // The button's label is the two characters before the cursor, found by the lookup in
        // editor().
        assertEquals("春天", button.getText().toString());
        button.performClick();
        // The material screen is started for a result, which Robolectric records rather than runs.
        Intent started = shadowOf(workspace).getNextStartedActivityForResult().intent;
        assertEquals(Activity_material.class.getName(), started.getComponent().getClassName());
        material = (Activity_material) AppTestSupport.start(started);
        settle();
    }

    /**
     * Opens a chapter with the body in the editor as the bookshelf does, puts the cursor at its end and lets
     * the editor's one-second tick look up the two characters before it in the material database.
     */
    private Activity_write_index editor(String text) {
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        articles chapter = articles.initWithBook_uuid(book.getUuid());
        chapter.setTitle("第一章");
        chapter.setBody(text);
        dsm.insertAndSync(chapter, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", book.getUuid());
        intent.putExtra("articleUUID", chapter.getUuid());
        // With both uuids and autoOpenWriting set, the chapter opens straight in the writing view.
        intent.putExtra("autoOpenWriting", true);
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        // the workspace starts a sync 500 ms after its first resume; the test goes on after it
        AppTestSupport.waitFor(() -> !DataSyncManager.getInstance().isSyncing());
        EditText body = workspace.findViewById(R.id.w_writing_body);
        body.requestFocus();
        body.setSelection(body.length());
        // awaitEvent runs 1100 ms of looper time, enough for the one-second tick, and waits for
        // notify_materialSearchingEnd.
        AppTestSupport.awaitEvent(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)), R.string.notify_materialSearchingEnd);
        settle();
        while (shadowOf(workspace).getNextStartedActivityForResult() != null) ;
        return workspace;
    }

    private void settle() {
        // Advances the main looper by 500 ms so posted and delayed UI work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Turns the pager to the page; it moves only while drawn and comes to rest within a second of frames. */
    private void turnTo(int page) {
        ((ViewPager) material.findViewById(R.id.w_material_view_page)).setCurrentItem(page);
        AppTestSupport.drawnFrames(material, 1000);
        settle();
    }

    private List<View> overviewRows() {
        settle();
        ListView list = material.findViewById(R.id.materila_page_index_listview);
        List<View> rows = new ArrayList<>();
        // Only laid-out children are collected, which is why the first test asks for a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> overviewTypes() {
        List<String> types = new ArrayList<>();
        for (View row : overviewRows()) types.add(((TextView) row.findViewById(R.id.material_page_index_title)).getText().toString());
        return types;
    }

    private View overviewRow(String type) {
        for (View row : overviewRows()) {
            if (type.equals(((TextView) row.findViewById(R.id.material_page_index_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + type);
    }

    private void tapTag(TagFlowLayout flow, int index) {
        View tag = flow.getChildAt(index);
        // getLeft and getTop are relative to the flow layout, the same frame the touch events are
        // sent in, so this is the chip's centre there.
        float x = tag.getLeft() + tag.getWidth() / 2f;
        float y = tag.getTop() + tag.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, making a short tap rather
        // than a long press.
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The list of the type page the pager shows. */
    private ListView visibleCategoryList() {
        ViewPager pager = material.findViewById(R.id.w_material_view_page);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ListView list = page.findViewById(R.id.materila_page_category_listview);
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // Neighbouring pages the pager keeps are skipped.
            if (list != null && page.getLeft() - pager.getScrollX() == 0) return list;
        }
        throw new AssertionError("no type page shown");
    }

    private List<String> categoryRows() {
        ListView list = visibleCategoryList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView brief = list.getChildAt(i).findViewById(R.id.material_page_category_brief);
            // Children without a brief view are skipped, so only material rows are listed.
            if (brief != null) rows.add(brief.getText().toString());
        }
        assertNotNull(rows);
        return rows;
    }
}
