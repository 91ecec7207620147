/*
 * Robolectric tests that drive read mode end to end. setUp signs in a fresh user and builds the
 * book 长夜 with three chapters, and the shared fields keep its uuid and the long first chapter.
 * openReadMode then starts the book's workspace, picks 阅读模式 from its tools menu and starts the
 * activity that menu asked for. Each test works read mode's own menu through readMenu and asserts
 * on the views, the database or Robolectric's shadows. Nearly every click is followed by settle(),
 * because the screens deliver their results as posted main-looper work.
 */
package com.cyvivan.apk;

import static com.cyvivan.apk.AppTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.Activity_write_index;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.reading.ReadingAloudService;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/**
 * Read mode, opened from the workspace menu's "阅读模式": the book's chapters in scroll and page
 * mode, the reading background, and read-aloud through the system's text-to-speech engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_readModelTest {

    /**
     * Opens the first chapter and ends in a full stop; the read-aloud test expects exactly this
     * much as the first text spoken.
     */
    private static final String FIRST_SENTENCE = "夜色沉沉，长街上只剩一盏灯。";

    private DataSyncManager dsm;
    private String bookUuid;
    /**
     * Set by openReadMode to the workspace that launched read mode.
     */
    private Activity_write_index workspace;
    /**
     * FIRST_SENTENCE followed by 200 numbered lines, long enough that page mode needs more than
     * one page.
     */
    private String longBody;

    @Before
    public void setUp() {
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // Returns only after the new user's sample book has synced, so no sync is still running
        // when the book below is added.
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
        StringBuilder body = new StringBuilder(FIRST_SENTENCE);
        // Each line carries its index, for example "第0句…" then "第1句…", so no two pages of the
        // paged text are alike.
        for (int i = 0; i < 200; i++) body.append("第").append(i).append("句，风从巷口吹过来，带着雨的气味。\n");
        longBody = body.toString();
        // Chapters join the book's order in this sequence, which is why list row 0 is 开端 and
        // chapter index 1 is 相逢.
        chapter(book, "开端", longBody);
        chapter(book, "相逢", "阿青与他在桥头相遇。");
        chapter(book, "别离", "天亮以后他走了。");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void chaptersShowAndPagesTurnInPageMode() {
        Activity_readModel page = openReadMode();
        ListView list = page.findViewById(R.id.readmodel_list_view);
        // One list row per chapter added in setUp.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("长夜", ((TextView) page.findViewById(R.id.readmodel_book_title)).getText().toString());
        TextView firstBody = list.getChildAt(0).findViewById(R.id.readmodel_cell_body);
        // Scroll mode shows the whole long chapter in a single cell, without splitting it.
        assertEquals(longBody, firstBody.getText().toString());

        readMenu(page, "翻页模式");
        ViewPager pager = page.findViewById(R.id.readmodel_view_pager);
        // Pages are laid out after the menu choice, so the test waits until the adapter holds more
        // than one page.
        AppTestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        String first = shownPageText(pager);
        // The first page must be a prefix of the chapter; the text is passed as the message so a
        // failure shows it.
        assertTrue(first, longBody.startsWith(first));

        // No smooth scroll, so the page moves without needing drawn frames.
        pager.setCurrentItem(1, false);
        settle();
        String second = shownPageText(pager);
        // The second page must continue exactly where the first ended, so their concatenation is
        // still a prefix of the chapter.
        assertTrue(longBody.startsWith(first + second));
    }

    @Test
    public void readAloudSpeaksTheFirstSentenceOnScreen() {
        // Registers a Chinese offline voice; without one, read mode offers the speech settings
        // instead, as the rules test below shows.
        ShadowTextToSpeech.addVoice(new Voice("zh-CN-offline", Locale.CHINA, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // Hosted before read mode starts, so read mode's bindService receives this service's
        // binder.
        ReadingAloudService service = hostService();
        Activity_readModel page = openReadMode();

        readMenu(page, "朗读模式");
        // The engine is created by the menu choice, so it can only report ready after it.
        engineReady();

        Intent speak = nextSpeakCommand();
        // The foreground-service start is only recorded by Robolectric, so the recorded command is
        // delivered to the service by hand.
        service.onStartCommand(speak, 0, 1);
        settle();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(FIRST_SENTENCE, tts.getSpokenTextList().get(0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.readmodel_aloud_bar).getVisibility());
    }

    @Test
    public void roleNameInTheTextOpensItsBriefForEditing() {
        // The role's name 阿青 occurs once in the chapter 相逢, which is what makes exactly one
        // clickable span expected below.
        roles qing = roles.initWithBook_uuid(bookUuid, null);
        qing.setTitle("阿青");
        qing.setBrief("剑客");
        qing.setIs_staged(1L);
        dsm.insertAndSync(qing, false);
        Activity_readModel page = openReadMode();
        ListView list = page.findViewById(R.id.readmodel_list_view);
        // Brings chapter index 1 on screen, since cellBody searches only the rows that are laid
        // out.
        list.setSelection(1);
        settle();

        TextView body = cellBody(list, 1);
        Spanned text = (Spanned) body.getText();
        ClickableSpan[] names = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, names.length);
        assertEquals("阿青", text.subSequence(text.getSpanStart(names[0]), text.getSpanEnd(names[0])).toString());
        names[0].onClick(body);
        settle();
        View input = inputDialog(page);
        assertEquals("剑客", ((TextView) input.findViewById(R.id.pop_input_brief)).getText().toString());
        ((TextView) input.findViewById(R.id.pop_input_brief)).setText("少年剑客");
        input.findViewById(R.id.pop_input_commit).performClick();
        settle();

        // Drops the session's cached entities so the lookup reads the row back from the database,
        // proving the commit saved the brief.
        dsm.daoSession.clear();
        assertEquals("少年剑客", ((roles) dsm.findItemByUuid(qing.getUuid())).getBrief());
    }

    @Test
    public void backgroundColourIsSavedAndShown() {
        Activity_readModel page = openReadMode();
        readMenu(page, "阅读背景");
        Fragment_read_bg_setting setting = bgSetting(page);
        ListView rows = setting.getView().findViewById(R.id.w_bg_setting_list_view);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // 象牙白
        setting.getView().findViewById(R.id.w_bg_setting_commit_btn).performClick();
        settle();

        ImageView bg = page.findViewById(R.id.readmodel_bg_img);
        assertEquals(View.VISIBLE, bg.getVisibility());
        // The ivory row's colour is drawn directly as the background image.
        assertEquals(0xfffcf5eb, ((ColorDrawable) bg.getDrawable()).getColor());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void withoutAChineseVoiceReadAloudOffersTheSpeechSettings() {
        // No voice is added here, so the engine has no Chinese voice.
        hostService();
        Activity_readModel page = openReadMode();

        readMenu(page, "朗读模式");
        engineReady();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
        // The read-aloud bar stays hidden because reading never started.
        assertEquals(View.GONE, page.findViewById(R.id.readmodel_aloud_bar).getVisibility());
    }

    @Test
    public void customBackgroundNeedsVip() {
        Activity_readModel page = openReadMode();
        readMenu(page, "阅读背景");
        Fragment_read_bg_setting setting = bgSetting(page);
        ListView rows = setting.getView().findViewById(R.id.w_bg_setting_list_view);
        // The custom background is the list's last row.
        int custom = rows.getAdapter().getCount() - 1;
        // Clears earlier toasts so the latest one is the reply to this click.
        ShadowToast.reset();
        rows.performItemClick(rows.getAdapter().getView(custom, null, rows), custom, custom);

        assertEquals(page.getString(R.string.str_PleaseUpgradeVIP), ShadowToast.getTextOfLatestToast());
        // The saved background map is still empty, so nothing was stored for a user without VIP.
        assertTrue(((java.util.Map<?, ?>) dsm.getSpValue(page.getString(R.string.HT_APPSetting_READ_BG_MAP),
                new java.util.HashMap<>())).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private void chapter(book_details book, String title, String body) {
        articles article = articles.initWithBook_uuid(bookUuid);
        article.setTitle(title);
        article.setBody(body);
        dsm.insertAndSync(article, false);
        // Appends the chapter to the book's order; the book is then updated so that order is
        // stored too.
        book.addArticleToOrder(article.getUuid());
        dsm.updateDirtyModel(book, false);
    }

    /** The workspace for the book, then "阅读模式" in its tools menu. */
    private Activity_readModel openReadMode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_write_index.class);
        intent.putExtra("bookUUID", bookUuid);
        workspace = (Activity_write_index) AppTestSupport.start(intent);
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        workspace.findViewById(R.id.w_index_top_menu_tools).performClick();
        clickMenuItem("阅读模式");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the workspace opened nothing", next);
        // Read mode must be the activity the menu started, not some other screen.
        assertEquals(Activity_readModel.class.getName(), next.getComponent().getClassName());
        Activity_readModel page = (Activity_readModel) AppTestSupport.start(next);
        settle();
        return page;
    }

    /** The service as the system would create it for read mode's bindService. */
    private ReadingAloudService hostService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ReadingAloudService> controller = Robolectric.buildService(ReadingAloudService.class).create();
        ReadingAloudService service = controller.get();
        // Maps read mode's bind request for this component to the binder of the service built
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReadingAloudService.class),
                service.onBind(new Intent(app, ReadingAloudService.class)));
        return service;
    }

    /** The next command read mode sent to the reading service with startForegroundService. */
    private static Intent nextSpeakCommand() {
        Intent next;
        // Takes started services in order, discarding the others until a speak command turns up.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ReadingAloudService.ACTION_SPEAK.equals(next.getAction())) return next;
        }
        throw new AssertionError("nothing was sent to the reading service");
    }

    /** The text-to-speech engine reports that it has started. */
    private static void engineReady() {
        // Runs posted work first so the engine instance created by the menu exists before it is
        // looked up.
        settle();
        // Simulates the engine finishing start-up successfully by calling its init listener
        // directly.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
    }

    private static void readMenu(Activity_readModel page, String item) {
        // Tapping the title area opens read mode's menu popup.
        page.findViewById(R.id.readmodel_title_bg).performClick();
        clickMenuItem(item);
    }

    private static void clickMenuItem(String item) {
        // The menu is the most recently shown popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View found = find(popup.getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private static TextView cellBody(ListView list, int articleIndex) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.readmodel_cell_body);
            // A cell's tag is its chapter index as an Integer; for example, index 1 matches the 相逢
            // cell once it is on screen.
            if (body != null && Integer.valueOf(articleIndex).equals(body.getTag())) return body;
        }
        throw new AssertionError("chapter " + articleIndex + " is not on screen");
    }

    private static View inputDialog(Activity_readModel page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // The editing fields live in the dialog's window, not in the fragment's own view.
            if (f instanceof PopInputFragment) return ((PopInputFragment) f).getDialog().getWindow().getDecorView();
        }
        throw new AssertionError("no input dialog");
    }

    private static Fragment_read_bg_setting bgSetting(Activity_readModel page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_read_bg_setting) return (Fragment_read_bg_setting) f;
        }
        throw new AssertionError("no background setting");
    }

    private static String shownPageText(ViewPager pager) {
        // Used only in the failure message.
        int current = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) child.getLayoutParams();
            // Decor children are skipped; the page on screen is the TextView whose left edge lines
            // up with the pager's scroll position.
            if (!lp.isDecor && child.getLeft() - pager.getScrollX() == 0 && child instanceof TextView) {
                return ((TextView) child).getText().toString();
            }
        }
        throw new AssertionError("no page shown at " + current);
    }

    private static void settle() {
        // Moves the main looper's clock on by 500 ms, so work posted with a delay shorter than
        // that also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
