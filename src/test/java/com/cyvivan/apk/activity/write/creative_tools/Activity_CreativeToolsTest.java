/*
 * Covers the writing tools activity reached from the workspace tools menu. The first tab loads the
 * emotion wheel page from the app assets into a WebView; another tab loads the plot cards, and the
 * name tab fills a tag flow layout with generated names. Tests read the last HTML given to the
 * visible WebView, check each name against surnames queried straight from the bundled database,
 * tap a tag to copy it, and for non-VIP users expect the upgrade toast and names cut to one
 * character plus an ellipsis.
 */
package com.cyvivan.apk.activity.write.creative_tools;

import static com.cyvivan.apk.AppTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.umeng.socialize.UMShareAPI;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The writing tools (workspace menu "写作工具"): the web tool pages and the name generator tab,
 * whose names come from the bundled database's gen_* tables.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_CreativeToolsTest {

    private DataSyncManager dsm;
    private String email;
    private String bookUuid;
    private Activity_CreativeTools tools;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // The email is kept so the name test can make this account VIP and log in again.
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void toolsOpenOnTheEmotionWheelAndSwitchToThePlotCards() {
        open();

        assertEquals("情绪轮盘", text(R.id.creative_tools_title));
        assertEquals("说明", text(R.id.creative_tools_help));
        ShadowWebView.LoadDataWithBaseURL wheel = shadowOf(webView()).getLastLoadDataWithBaseURL();
        // Pages are loaded as data with a base URL inside the assets folder, so their relative
        // links resolve there.
        assertEquals("file:///android_asset/vendor/creative_tools/emotion_wheel/", wheel.baseUrl);
        // The page receives a theme variable; a default session gets "day".
        assertTrue(wheel.data.contains("window.creativeToolsTheme=\"day\""));
        assertTrue(wheel.data.contains("window.CreativeEmotionWheel"));

        tapTab("情节卡片");

        assertEquals("情节卡片", text(R.id.creative_tools_title));
        // On the plot cards the help control is INVISIBLE: hidden, but still taking its space in
        // the title bar.
        assertEquals(View.INVISIBLE, tools.findViewById(R.id.creative_tools_help).getVisibility());
        ShadowWebView.LoadDataWithBaseURL cards = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/vendor/creative_tools/plot_cards/", cards.baseUrl);
        assertTrue(cards.data.contains("window.CreativePlotCards"));
    }

    @Test
    public void nameTabGeneratesChineseNamesFromTheBundledTableAndCopiesOne() {
        // VIP is granted on the server, then a fresh login lets the client see it, so names are
        // shown in full.
        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        open();

        tapTab("名字生成");

        assertEquals("刷新", text(R.id.creative_tools_help));
        assertEquals(Arrays.asList("男", "女", "通用"), tags(R.id.generator_flowlayout_menu));
        List<String> names = tags(R.id.generator_name_tag);
        // The name tab shows 50 names.
        assertEquals(50, names.size());
        // Surnames come from the bundled rows keyed k1 and xing; a name passes if it starts with
        // any of them and has a given name after it.
        List<String> surnames = column("k1", "xing");
        for (String name : names) {
            assertTrue(name, name.length() > 1 && startsWithOneOf(name, surnames));
        }

        // Taps the fourth name, at index 3, by touch at its centre; the copy goes to the clipboard
        // and is echoed in a toast.
        tapTag(flow(R.id.generator_name_tag), 3);
        ClipboardManager clipboard = (ClipboardManager) tools.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(names.get(3), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制 " + names.get(3), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipUsersAreToldAndSeeOnlyTheFirstCharacterOfEachName() {
        open();
        assertEquals(tools.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());

        tapTab("名字生成");

        List<String> names = tags(R.id.generator_name_tag);
        assertEquals(50, names.size());
        for (String name : names) {
            // Each name is two characters: its first character followed by U+2026, the ellipsis.
            assertEquals(name, 2, name.length());
            assertTrue(name, name.endsWith("\u2026"));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The workspace of the book, then its tools menu item "写作工具". */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        while (shadowOf(workspace).getNextStartedActivity() != null) ;
        workspace.findViewById(R.id.w_index_top_menu_tools).performClick();
        View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "写作工具");
        assertNotNull("menu item 写作工具", item);
        item.performClick();
        tools = (Activity_CreativeTools) AppTestSupport.startNext();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return ((TextView) tools.findViewById(id)).getText().toString();
    }

    private void tapTab(String title) {
        View tab = find(tools.findViewById(R.id.creative_tools_indicator), title);
        assertNotNull("tab " + title, tab);
        tab.performClick();
        settle();
    }

    /** The web view of the tool tab shown now. */
    private WebView webView() {
        ViewGroup content = tools.findViewById(R.id.creative_tools_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View page = content.getChildAt(i);
            // The shown tool is the visible child page whose first child is a WebView; tabs
            // without one are passed over.
            if (page.getVisibility() == View.VISIBLE && page instanceof ViewGroup
                    && ((ViewGroup) page).getChildAt(0) instanceof WebView) {
                return (WebView) ((ViewGroup) page).getChildAt(0);
            }
        }
        throw new AssertionError("no web tool shown");
    }

    private TagFlowLayout flow(int id) {
        return tools.findViewById(R.id.creative_tools_content).findViewById(id);
    }

    private List<String> tags(int id) {
        TagFlowLayout flow = flow(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Both flows use the same tag layout, so each tag's text is read from its
            // generator_name_tag_tag view.
            texts.add(((TextView) flow.getChildAt(i).findViewById(R.id.generator_name_tag_tag)).getText().toString());
        }
        return texts;
    }

    private void tapTag(TagFlowLayout flow, int index) {
        View tag = flow.getChildAt(index);
        // Tag left and top are relative to the flow, the same frame the flow's own touch events
        // use, so these are the tag's centre in flow coordinates.
        float x = tag.getLeft() + tag.getWidth() / 2f;
        float y = tag.getTop() + tag.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The trimmed contents of the bundled gen_name rows under key_1/key_2. */
    private List<String> column(String key1, String key2) {
        List<String> values = new ArrayList<>();
        // Queries the attached aDB database with bound arguments; each row's content is trimmed so
        // stray whitespace cannot break the prefix match.
        try (Cursor c = dsm.daoSession.getDatabase().rawQuery(
                "SELECT content FROM aDB.gen_name WHERE key_1 = ? AND key_2 = ?", new String[]{key1, key2})) {
            while (c.moveToNext()) values.add(c.getString(0).trim());
        }
        // An empty column would make every name fail; this makes that case fail here, at the
        // query, instead.
        assertTrue(values.size() > 0);
        return values;
    }

    private static boolean startsWithOneOf(String name, List<String> prefixes) {
        // Stops at the first prefix that matches; an empty list gives false.
        for (String p : prefixes) if (name.startsWith(p)) return true;
        return false;
    }
}
