/*
 * Tests that the classic outline's node menu opens the personality, story and alignment preset
 * screens and adds what is chosen under the selected node. Each test logs in a new user and stores
 * a book, then inserts roles and only afterwards calls open, so the nodes exist when the outline
 * is built. A test focuses a node's title, picks a menu item from the popup and takes the intent
 * the outline started for a result. It builds the preset screen from that intent, picks a row and
 * confirms. It then hands the screen's result code and intent back to the outline and reads the
 * stored roles through greenDAO.
 */
package com.cyvivan.apk.activity.write.treeview;

import static com.cyvivan.apk.AppTestSupport.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.activity.write.Activity_outline;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.roles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zenrabex.greendao.dao.gen.rolesDao;

/**
 * The personality, story and alignment presets, chosen from a node's menu in the classic outline.
 */
@RunWith(RobolectricTestRunner.class)
public class NodePresetsTest {

    private DataSyncManager dsm;
    private String email;
    private String bookUuid;
    /**
     * Set by open(); every helper that finds views or menus reads it, so open() must run first.
     */
    private Activity_outline outline;

    @Before
    public void setUp() {
        // As Activity_launch does when the app starts.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        // The email is kept so that becomeVip() can log the same account in again.
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        book_details book = book_details.initNewBookDetail();
        book.setTitle("长夜");
        dsm.insertAndSync(book, false);
        bookUuid = book.getUuid();
    }

    @Test
    public void personalityPresetAddsATypeNodeWithItsFiveParts() {
        // Without this step the preset screens refuse to add and show the VIP toast instead, as
        // nonVipSeesShortenedPresetsAndCannotAddThem checks.
        becomeVip();
        roles hero = role("阿青");
        open();

        // Robolectric only records the start. The test therefore builds the selector itself from
        // the recorded intent, so that the screen sees the same extras.
        ShadowActivity.IntentForResult started = startFromNodeMenu("阿青", "● 人格预设");
        assertEquals(Activity_BMTISelector.class.getName(), started.intent.getComponent().getClassName());
        Activity_BMTISelector selector = Robolectric.buildActivity(Activity_BMTISelector.class, started.intent).setup().get();
        settle();

        // VIP users see the full label here; a non-VIP user sees it shortened, for example to
        // "I..".
        click(rowIn(selector.findViewById(R.id.node_preset_rv), "INTJ 谋略家"));
        Object[] result = commit(selector, R.id.node_preset_btn_commit);
        // The code checked here is the one passed back to the outline below; the chosen type comes
        // back as the four letters in the mbtiType extra.
        assertEquals(998866, result[0]);
        assertEquals("INTJ", ((Intent) result[1]).getStringExtra("mbtiType"));

        // Passing the original request intent lets Robolectric match the request code when it
        // calls the outline's onActivityResult.
        shadowOf(outline).receiveResult(started.intent, 998866, (Intent) result[1]);
        settle();

        // roleByTitle throws when nothing matches, so this line also asserts that the base node
        // was stored, titled with the prefix 基础人格： followed by the row's label.
        roles base = roleByTitle("基础人格：INTJ 谋略家");
        assertEquals(hero.getUuid(), base.getParent_uuid());
        List<String> parts = new ArrayList<>();
        // Only direct children of the base node are counted; nodes nested deeper would not appear
        // in the list.
        for (roles r : storedRoles()) if (base.getUuid().equals(r.getParent_uuid())) parts.add(r.getTitle());
        // Both lists are sorted, so the check depends only on which five titles exist and not on
        // the order they were created in.
        Collections.sort(parts);
        List<String> expected = new ArrayList<>(Arrays.asList("行为方式", "说话方式", "思维方式", "人格优势", "人格劣势"));
        Collections.sort(expected);
        assertEquals(expected, parts);
    }

    @Test
    public void storyPresetAddsTheChosenEntryUnderTheNode() {
        becomeVip();
        roles hero = role("阿青");
        open();

        ShadowActivity.IntentForResult started = startFromNodeMenu("阿青", "● 剧情预设");
        // Activity_presetComm loads its rows from the file named in this extra; the alignment test
        // reaches the same screen with preset_side.json.
        assertEquals("preset_story.json", started.intent.getStringExtra("jsonFileName"));
        Activity_presetComm presets = Robolectric.buildActivity(Activity_presetComm.class, started.intent).setup().get();
        settle();

        click(rowIn(presets.findViewById(R.id.node_preset_story_rv), "援救"));
        Object[] result = commit(presets, R.id.node_preset_story_btn_commit);
        assertEquals(998855, result[0]);

        shadowOf(outline).receiveResult(started.intent, 998855, (Intent) result[1]);
        settle();

        roles added = roleByTitle("援救");
        assertEquals(hero.getUuid(), added.getParent_uuid());
        // The new entry must be drawn in the tree as well as stored.
        assertNotNull(titleRow("援救"));
    }

    @Test
    public void alignmentPresetsComeFromTheirOwnFile() {
        becomeVip();
        role("阿青");
        open();

        ShadowActivity.IntentForResult started = startFromNodeMenu("阿青", "● 阵营预设");
        assertEquals("preset_side.json", started.intent.getStringExtra("jsonFileName"));
        Activity_presetComm presets = Robolectric.buildActivity(Activity_presetComm.class, started.intent).setup().get();
        settle();

        assertNotNull(rowIn(presets.findViewById(R.id.node_preset_story_rv), "守序善良"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void nonVipSeesShortenedPresetsAndCannotAddThem() {
        // There is no becomeVip() here, so the user keeps the non-VIP state that loginNewUser
        // leaves.
        role("阿青");
        open();

        ShadowActivity.IntentForResult story = startFromNodeMenu("阿青", "● 剧情预设");
        Activity_presetComm presets = Robolectric.buildActivity(Activity_presetComm.class, story.intent).setup().get();
        settle();
        RecyclerView list = presets.findViewById(R.id.node_preset_story_rv);
        assertNotNull(rowIn(list, "求助与拯救"));
        // Non-VIP users see the group title, but the entry's label is shortened: "援救" is absent
        // and "援.." appears instead.
        assertNull(rowIn(list, "援救"));
        click(rowIn(list, "援.."));
        // The add button is pressed without the confirm popup, because the screen refuses before
        // it asks.
        presets.findViewById(R.id.node_preset_story_btn_commit).performClick();
        settle();
        assertEquals("请升级为VIP会员后使用", ShadowToast.getTextOfLatestToast());
        // The screen stays open, so no result ever reaches the outline.
        assertFalse(presets.isFinishing());

        // The story start was already taken from the queue above, so the next start recorded for a
        // result is the personality screen's.
        ShadowActivity.IntentForResult personality = startFromNodeMenu("阿青", "● 人格预设");
        Activity_BMTISelector selector = Robolectric.buildActivity(Activity_BMTISelector.class, personality.intent).setup().get();
        settle();
        click(rowIn(selector.findViewById(R.id.node_preset_rv), "I.."));
        selector.findViewById(R.id.node_preset_btn_commit).performClick();
        settle();
        assertEquals("请升级为VIP会员后使用", ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());
    }

    @Test
    public void presetsNeedANodeTitle() {
        role("");
        open();

        // titleRow returns the first title field whose text is empty, which is the only node here.
        select("");
        // menu() is called directly because startFromNodeMenu would fail when nothing is started.
        menu(outline.findViewById(R.id.outline_menu_btn_more), "● 剧情预设");

        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        // A null here shows that the outline started no activity for a result.
        assertNull(shadowOf(outline).getNextStartedActivityForResult());
    }

    // ------------------------------------------------------------------ helpers

    private void becomeVip() {
        // The server marks the account as VIP. The new login makes the client load that state;
        // awaitEvent waits for the login-done notification.
        assertTrue(AppTestSupport.server().setVip(email, false));
        AppTestSupport.awaitEvent(() -> dsm.login(email, "secret1"), R.string.notify_loginDone);
        assertTrue(dsm.isVip());
    }

    private roles role(String title) {
        roles role = roles.initWithBook_uuid(bookUuid, null);
        role.setTitle(title);
        dsm.insertAndSync(role, false);
        return role;
    }

    private void open() {
        // A bare activity serves only as the context that openOutline starts the outline from.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(dsm.openOutline(launcher, bookUuid, null, -1, false));
        // Robolectric also lists the start among the starts for a result.
        shadowOf(launcher).getNextStartedActivityForResult();
        // The outline is built from the recorded plain start, so it gets the extras openOutline
        // put in.
        outline = Robolectric.buildActivity(Activity_outline.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
    }

    private void settle() {
        // Runs every main-looper task due within the next 500 ms, delayed posts included; each UI
        // helper calls it after acting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ShadowActivity.IntentForResult startFromNodeMenu(String nodeTitle, String item) {
        // The node is focused first; the menu items then act on that node.
        select(nodeTitle);
        menu(outline.findViewById(R.id.outline_menu_btn_more), item);
        ShadowActivity.IntentForResult started = shadowOf(outline).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    private void select(String title) {
        // A missing title makes titleRow return null, and this call then fails with a
        // NullPointerException.
        titleRow(title).requestFocus();
        settle();
    }

    private EditText titleRow(String title) {
        settle();
        List<View> found = new ArrayList<>();
        // Only rows currently attached to the window are found, because the search walks the live
        // view tree.
        collect(outline.getWindow().getDecorView(), found);
        for (View v : found) {
            // The first match in the depth-first walk wins, so duplicate titles resolve to the
            // earliest row.
            if (v.getId() == R.id.outline_tree_node_item_title && title.equals(((EditText) v).getText().toString())) {
                return (EditText) v;
            }
        }
        return null;
    }

    /**
     * A pre-order walk: each view is added before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void menu(View anchor, String item) {
        anchor.performClick();
        // latestPopup gives the most recently shown popup, which is the one the click just opened.
        View found = withText(latestPopup().getContentView(), item);
        assertNotNull("menu item " + item, found);
        found.performClick();
        settle();
    }

    private static View withText(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            // The whole text must match, so "援.." does not find "援救" and "援救" does not find "援..".
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    /** The row of the list whose title reads the text, or null. */
    private View rowIn(RecyclerView list, String title) {
        // Only rows the list has laid out are scanned; a row scrolled out of view reads as null.
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), title) != null) return list.getChildAt(i);
        }
        return null;
    }

    private void click(View row) {
        assertNotNull(row);
        // The click goes to the cell's inner layout, which holds the click listener, rather than
        // to the row itself.
        row.findViewById(R.id.cell_comm_LinearLayout).performClick();
        settle();
    }

    /** Presses the add button and confirms; answers the result code and data the screen set. */
    private Object[] commit(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        settle();
        // The first click only opens the confirm popup; this press on its commit button makes the
        // screen set its result and finish.
        latestPopup().getContentView().findViewById(R.id.pop_commit_commit).performClick();
        settle();
        assertTrue(screen.isFinishing());
        // Element 0 is the boxed result code and element 1 is the result intent.
        return new Object[]{shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()};
    }

    private List<roles> storedRoles() {
        // The session cache is cleared so the query reads rows as the outline wrote them and does
        // not reuse entities held from the inserts.
        dsm.daoSession.clear();
        return dsm.daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Book_uuid.eq(bookUuid), rolesDao.Properties.Is_delete.eq(0))
                .orderAsc(rolesDao.Properties.Created_at).list();
    }

    private roles roleByTitle(String title) {
        for (roles r : storedRoles()) if (title.equals(r.getTitle())) return r;
        // Throwing instead of returning null makes a missing node fail with its title.
        throw new AssertionError("no role " + title);
    }
}
