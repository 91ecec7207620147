/*
 * Drives the book analyzer end to end under Robolectric. Setup signs in a fresh user and stores a
 * book with two staged roles, one linked to the other, and three chapters; each test then reaches
 * the analyzer through the workspace tools menu. The pages compute on worker threads, and some
 * repost their drawing without end, so the helpers pump the main looper in bounded 16 ms frames
 * and redraw the window while polling until an adapter fills. Row texts, counts and one word-cloud
 * weight are then compared with numbers traced from the chapter bodies, for VIP and non-VIP
 * accounts.
 */
package com.cyvivan.apk.activity.write.analyzer;

import static com.cyvivan.apk.AppTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.activity.write.relationship.Relationship;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The writing analyzer, opened from the workspace's tools menu "创作分析" for a book with three
 * chapters and two roles.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_analyzerTest {

    private DataSyncManager dsm;
    private String email;
    private String bookUuid;
    private Activity_analyzer analyzer;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // The returned email is kept so becomeVip can grant VIP to this same account and log in
        // again.
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        roles qing = role("青衣");
        roles huang = role("黄衫");
        // Gives 青衣 one relationship pointing at 黄衫's uuid, stored as JSON; this single link is
        // what the relations page later reports as 1 条关系.
        qing.setRole_relationship(Relationship.create(huang.getUuid(), "师兄", "", false).toJsonString());
        dsm.updateDirtyModel(qing, false);
        // Counts traced from these bodies: 青衣 appears 2+2+1 = 5 times and 黄衫 1+0+1 = 2 times, and
        // only chapters one and three name both roles.
        chapter("第一章", "青衣在山门前练剑。黄衫来了，青衣很高兴，二人一起下山。");
        chapter("第二章", "青衣独自赶路，夜里下雨，青衣很难过。");
        chapter("第三章", "黄衫在城中等候青衣。");
    }

    // ------------------------------------------------------------------ job

    @Test
    public void pagesShowResultsComputedFromTheBook() {
        becomeVip();
        open();

        // word counts: the book's facts
        ListView info = page(0).findViewById(R.id.w_analyer_article_listview);
        // Row 3 is read next, so the adapter must hold at least four rows before the chapter-count
        // row can be checked.
        waitUntil(() -> info.getAdapter().getCount() > 3);
        assertEquals("章数 ┊ 3", rowTitle(info, 3));

        // role appearances: the staged roles
        showPage(1);
        // The role page is filled asynchronously, so the name's view appears only after its worker
        // result lands on the main looper.
        waitUntil(() -> find(page(1), "青衣") != null);
        assertNotNull(find(page(1), "黄衫"));

        // fate lines: each role with the roles it shares paragraphs with
        showPage(3);
        ListView fates = page(3).findViewById(R.id.w_analyer_fate_listview);
        waitUntil(() -> fates.getAdapter().getCount() > 0);
        assertEquals("青衣", rowTitle(fates, 0));
        // The 2 is the number of bodies naming both roles, chapters one and three; chapter two
        // names 青衣 alone.
        assertEquals("黄衫/2  ", rowBrief(fates, 0));

        // relations: both roles and their one link
        showPage(4);
        // Two roles were staged in setUp and one relationship was set between them, giving 2 and
        // 1.
        assertTrue(text(page(4), R.id.analyzer_role_relationship_info).startsWith("2 个情报 · 1 条关系"));
        assertEquals(View.GONE, page(4).findViewById(R.id.analyzer_role_relationship_empty_text).getVisibility());

        // word frequency: names counted in the text, most frequent first
        showPage(5);
        ListView words = page(5).findViewById(R.id.w_wordfreq_listview);
        waitUntil(() -> words.getAdapter().getCount() > 0);
        // Ranked by count: 青衣 at 5 comes before 黄衫 at 2, matching the tally traced from the setUp
        // bodies.
        assertEquals("1. 青衣", rowTitle(words, 0));
        assertEquals("出现 5 次", rowBrief(words, 0));
        assertEquals("2. 黄衫", rowTitle(words, 1));
        assertEquals("出现 2 次", rowBrief(words, 1));

        // emotion: one row per chapter
        showPage(6);
        ListView emo = page(6).findViewById(R.id.w_analyer_emo_listview);
        waitUntil(() -> emo.getAdapter().getCount() > 0);
        // One row per chapter, so the three setUp chapters give exactly 3, titled in order and
        // numbered from 1.
        assertEquals(3, emo.getAdapter().getCount());
        assertEquals("1. 第一章", rowTitle(emo, 0));
    }

    @Test
    public void wordCloudOfAShortBookShowsEveryListedWordWithTheTopOneLargest() {
        // Every chapter is rewritten to the same short body, so each name appears once per chapter
        // and the word list stays small.
        for (articles chapter : dsm.getArticleArrInOrder(bookUuid)) {
            chapter.setBody("青衣与黄衫。");
            dsm.updateDirtyModel(chapter, false);
        }
        becomeVip();
        open();

        showPage(5);
        ListView words = page(5).findViewById(R.id.w_wordfreq_listview);
        waitUntil(() -> words.getAdapter().getCount() > 0);
        // One more frame after the list fills, so the cloud view gets drawn with the finished list
        // before its fields are read.
        frame();

        // Reads the view's private words field by reflection and expects one cloud entry per row
        // of the frequency list.
        List<?> cloud = ReflectionHelpers.getField(page(5).findViewById(R.id.w_analyer_wordfreq_cloudview), "words");
        assertEquals(words.getAdapter().getCount(), cloud.size());
        // The first cloud entry is the most frequent word, and the test expects it at weight 50,
        // the largest in the cloud.
        assertEquals(50, (int) ReflectionHelpers.getField(cloud.get(0), "weight"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipIsToldToUpgradeAndSeesNamesCutToOneCharacter() {
        // Without becomeVip the new account is not VIP, so opening the analyzer shows the upgrade
        // toast.
        open();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());

        showPage(5);
        ListView words = page(5).findViewById(R.id.w_wordfreq_listview);
        waitUntil(() -> words.getAdapter().getCount() > 0);
        // For a non-VIP user the name is cut to its first character plus "..", while the count
        // stays the full 5.
        assertEquals("1. 青..", rowTitle(words, 0));
        assertEquals("出现 5 次", rowBrief(words, 0));
    }

    // ------------------------------------------------------------------ helpers

    private void becomeVip() {
        // The VIP flag is set on the server, then a fresh login makes the client pick it up;
        // awaitEvent waits for the login-done notification.
        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        assertTrue(dsm.isVip());
    }

    /** The workspace for the book, its tools menu, "创作分析". */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        // The loop discards every activity the workspace launched on start, so the later
        // getNextStartedActivity returns the analyzer and nothing queued before it.
        Activity_write_index workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        while (shadowOf(workspace).getNextStartedActivity() != null) ;
        workspace.findViewById(R.id.w_index_top_menu_tools).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(menu.getContentView(), "创作分析");
        assertNotNull(item);
        item.performClick();
        settle();
        Intent started = shadowOf(workspace).getNextStartedActivity();
        assertEquals(Activity_analyzer.class.getName(), started.getComponent().getClassName());
        analyzer = (Activity_analyzer) AppTestSupport.start(started);
    }

    private View page(int index) {
        // Page numbers are positions in the fragment manager's list, so they follow the order in
        // which the pager added its fragments.
        return analyzer.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /**
     * As a tap on the page's title in the indicator: the pager scrolls there (a second of frames
     * drawn) and comes to rest.
     */
    private void showPage(int index) {
        analyzer.selectPage(index);
        ViewPager pager = analyzer.findViewById(R.id.w_analyer_view_page);
        // Sixty 16 ms frames make 960 ms of clock, enough for the pager's scroll to finish.
        for (int f = 0; f < 60; f++) {
            frame();
        }
        // At rest the scroll offset is a whole number of page widths, e.g. page 3 of a 480 px wide
        // pager rests at 1440.
        assertEquals(index * pager.getWidth(), pager.getScrollX());
    }

    /**
     * One 16 ms frame: the clock moves on, what is due on the main looper runs (at most 200 tasks,
     * as the fate and heat pages repost their drawing at once, for ever) and the window is drawn.
     */
    private void frame() {
        // Moving the clock makes delayed messages due, including the pager scroll steps and
        // reposted drawing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 200-task cap is what ends the frame, since pages that repost their drawing at once
        // never leave the looper idle; without it this loop would not return.
        for (int k = 0; k < 200 && !looper.isIdle(); k++) {
            looper.runOneTask();
        }
        View decor = analyzer.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap of its size, so every view's draw code
        // runs once per frame.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The pages compute on worker threads; their results arrive on the main looper. */
    private void waitUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, because the worker threads run in real time while the
        // Android clock only moves in frames.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Pauses between polls, then pumps a frame so results the workers posted are delivered
            // before the condition is checked again.
            SystemClock.sleep(5);
            frame();
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String rowTitle(ListView list, int row) {
        // Passing a null convertView builds a fresh row view, so rows can be read even when the
        // list has not laid them out.
        return text(list.getAdapter().getView(row, null, list), R.id.cell_comm_title);
    }

    private static String rowBrief(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.cell_comm_brief);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private roles role(String title) {
        roles role = roles.initWithBook_uuid(bookUuid, null);
        role.setTitle(title);
        role.setBrief("");
        // Marked staged; the role pages work from staged roles.
        role.setIs_staged(1L);
        dsm.insertAndSync(role, false);
        // Spaces inserts apart in time, so records made one after another do not share a
        // timestamp.
        SystemClock.sleep(2);
        return role;
    }

    private void chapter(String title, String body) {
        articles chapter = articles.initWithBook_uuid(bookUuid);
        chapter.setTitle(title);
        chapter.setBody(body);
        dsm.insertAndSync(chapter, false);
        SystemClock.sleep(2);
    }
}
