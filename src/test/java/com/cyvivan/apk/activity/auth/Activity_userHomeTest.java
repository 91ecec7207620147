/*
 * Robolectric tests of the user centre and the account screens it opens: rename, email binding,
 * feedback, login devices, account closing, logout and VIP invitation sharing. Each screen is
 * reached as a user reaches it: openUserCentre starts MainActivity, opens its avatar menu and
 * picks "用户中心". Every test signs in a fresh user in setUp and works through the DataSyncManager
 * singleton, whose sync the @After step waits out. Results are checked in the views, in
 * DataSyncManager state, and on the server object from AppTestSupport.server(), which records
 * mails, feedback and tokens.
 */
package com.cyvivan.apk.activity.auth;

import static com.cyvivan.apk.AppTestSupport.find;
import static com.cyvivan.apk.activity.auth.AccountSteps.PASSWORD;
import static com.cyvivan.apk.activity.auth.AccountSteps.click;
import static com.cyvivan.apk.activity.auth.AccountSteps.idle;
import static com.cyvivan.apk.activity.auth.AccountSteps.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import event.MessageEvent;

/**
 * The user centre, opened from the bookshelf's avatar menu "用户中心" by a signed-in non-VIP user,
 * and the account screens it leads to, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_userHomeTest {

    private DataSyncManager dsm;
    /**
     * Address of the user created in setUp. It is reused to log in again and to sign in on a
     * second device.
     */
    private String email;
    /**
     * Set by openUserCentre to the bookshelf it started.
     */
    private MainActivity shelf;

    @Before
    public void setUp() {
        // As Activity_launch does when the app starts.
        UMShareAPI.get(RuntimeEnvironment.getApplication());
        email = AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        // Runs main-looper work posted during login, so each test begins with it settled.
        idle();
    }

    /** A sync still on its way would land in the next test's fresh state. */
    @After
    public void letTheLastSyncEnd() {
        // Polls until the manager no longer reports isInitialized, so later tests do not see a
        // sync begun here.
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void renameShowsTheNewNameAndStoresIt() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_name_edit_btn));
        // shownInput fails the test at once if the edit button has not attached an input dialog
        // with a view by this point.
        PopInputFragment input = shownInput(home);
        ((EditText) input.getView().findViewById(R.id.pop_input_title)).setText("青衫客");
        click(input.getView().findViewById(R.id.pop_input_commit));

        TextView name = home.findViewById(R.id.userhome_name);
        // The name view changes some time after the commit click, so it is polled. The stored user
        // is checked only once the view shows the new name.
        AppTestSupport.waitFor(() -> "青衫客".contentEquals(name.getText()));
        assertEquals("青衫客", dsm.getLoginUser().getName());
    }

    @Test
    public void bindEmailMailsAVerificationLinkToTheNewAddress() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_email));
        Activity bind = AppTestSupport.startNext();
        assertTrue(bind instanceof Activity_bindEmail);

        String address = newEmail();
        ((EditText) bind.findViewById(R.id.auth_bind_email)).setText(address);
        ((EditText) bind.findViewById(R.id.auth_bind_password)).setText("newpass1");
        click(bind.findViewById(R.id.auth_bind_commite_btn));

        // The bind screen finishing is the signal that the request is done; the server checks come
        // after it.
        AccountSteps.waitUntil(bind::isFinishing);
        // Exactly one mail must have reached the new address, and its link must begin with the
        // server's base URL.
        assertEquals(1, AppTestSupport.server().mailsTo(address).size());
        assertTrue(AccountSteps.lastMailLink(address).startsWith(AppTestSupport.server().baseUrl()));
    }

    @Test
    public void feedbackReachesTheServer() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_suggestionn));
        Activity feedback = AppTestSupport.startNext();
        assertTrue(feedback instanceof Activity_userResponse);

        ((EditText) feedback.findViewById(R.id.auth_user_response)).setText("希望增加竖排模式");
        click(feedback.findViewById(R.id.auth_user_response_Btn));

        AccountSteps.waitUntil(feedback::isFinishing);
        assertTrue(AppTestSupport.server().userResponses().contains("希望增加竖排模式"));
    }

    @Test
    public void loginDevicesListsThemAndLogsAnotherOneOut() {
        // A second login to the same account under another device name. Its token is kept so the
        // test can use it again after that device is logged out.
        String otherToken = AccountSteps.loginOnAnotherDevice(email, "Pixel 9");
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_login_device_handle));
        Activity devices = AppTestSupport.startNext();
        assertTrue(devices instanceof Activity_login_device_handle);

        ListView list = devices.findViewById(R.id.auth_login_device_list_view);
        // Two rows are expected, this device and the one logged in above. The list fills after a
        // reply, hence the wait.
        AppTestSupport.waitFor(() -> list.getChildCount() == 2);
        View self = row(list, true);
        View other = row(list, false);
        // This device is marked and has no close button.
        assertEquals(View.GONE, self.findViewById(R.id.cell_comm_more_btn).getVisibility());
        assertEquals("Pixel 9", ((TextView) other.findViewById(R.id.cell_comm_title)).getText().toString());

        click(other.findViewById(R.id.cell_comm_more_btn));
        // The close button opens a confirmation popup, which is the latest popup the shadow
        // application tracks.
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(confirm.getContentView().findViewById(R.id.pop_commit_commit));

        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.cell_comm_title)).getText().toString().startsWith("本机："));
        // callWithToken sends the other device's saved token to api/getAuthenticate_2, and the
        // test requires the result 3 after the logout above.
        assertEquals(3, AccountSteps.callWithToken("api/getAuthenticate_2", otherToken));
    }

    @Test
    public void closeAccountAsksForThePasswordAndSubmitsTheRequest() {
        Activity close = openCloseAccountPasswordPrompt();
        PopInputFragment password = shownInput(close);
        ((EditText) password.getView().findViewById(R.id.pop_input_title)).setText(PASSWORD);
        click(password.getView().findViewById(R.id.pop_input_commit));

        // Success is recognised by the toast text, which is polled because it appears only after
        // the server replies.
        AppTestSupport.waitFor(() -> "注销已提交".equals(ShadowToast.getTextOfLatestToast()));
        // The latest popup is still showing after the success toast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // awaitEvent runs the login and waits for either the done or the error notification.
        // Getting the error shows the account can no longer sign in with its password.
        MessageEvent relogin = AppTestSupport.awaitEvent(() -> dsm.login(email, PASSWORD),
                R.string.notify_loginDone, R.string.notify_loginErr);
        assertEquals(R.string.notify_loginErr, relogin.getCode());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLogin() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_login_out));
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(confirm.getContentView().findViewById(R.id.pop_commit_commit));

        // Confirming the logout finishes the user centre without any wait and empties the stored
        // user JSON.
        assertTrue(home.isFinishing());
        assertTrue(TOOLS.isNullOrEmpty(dsm.getUserInfoJson()));
        // The shelf restarts itself, finds nobody signed in and opens the login screen.
        Activity freshShelf = AppTestSupport.startNext();
        assertTrue(freshShelf instanceof MainActivity);
        // The activity started after the fresh shelf must be the login screen.
        Activity login = AppTestSupport.startNext();
        assertTrue(login instanceof Activity_login);
    }

    @Test
    public void vipInvitationIsSharedThroughTheShareBoard() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_vip_image));
        Activity share = AppTestSupport.startNext();
        assertTrue(share instanceof Activity_vip_share);
        // A non-VIP user has no expiry line.
        assertEquals(View.GONE, share.findViewById(R.id.vip_last_title).getVisibility());

        click(share.findViewById(R.id.vip_share_bt));
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // The last item on the share board is the one that copies the link; clicking it puts the
        // invitation URL on the clipboard.
        shadowOf(board).clickOnItem(board.getListView().getCount() - 1);
        idle();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link is the server base URL plus api/invitation, with the current user's uuid as
        // invite_from. openUrl then requires the server to answer it with 200.
        assertEquals(AppTestSupport.server().baseUrl() + "api/invitation?invite_from=" + dsm.getCurrentUser().getUuid(), link);
        assertEquals(200, AppTestSupport.openUrl(link));

        // A platform has nothing behind it in the share stand-in, which says so.
        click(share.findViewById(R.id.vip_share_bt));
        board = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is a share platform. The toast text for it begins with a space, which the
        // assertion keeps.
        shadowOf(board).clickOnItem(0);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" 分享出问题了"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void emptyFeedbackAndShortBindPasswordAreRefused() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_suggestionn));
        Activity feedback = AppTestSupport.startNext();
        ((EditText) feedback.findViewById(R.id.auth_user_response)).setText("   ");
        click(feedback.findViewById(R.id.auth_user_response_Btn));
        assertEquals("请填写一些内容,亲", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        // The user centre from the start of the test is used again while the feedback screen is
        // still open.
        click(home.findViewById(R.id.userhome_email));
        Activity bind = AppTestSupport.startNext();
        String address = newEmail();
        ((EditText) bind.findViewById(R.id.auth_bind_email)).setText(address);
        ((EditText) bind.findViewById(R.id.auth_bind_password)).setText("12345");
        click(bind.findViewById(R.id.auth_bind_commite_btn));
        assertEquals("请输入六位以上密码", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.server().mailsTo(address).isEmpty());
    }

    @Test
    public void closeAccountWithAWrongPasswordIsRefusedByTheServer() {
        Activity close = openCloseAccountPasswordPrompt();
        PopInputFragment password = shownInput(close);
        ((EditText) password.getView().findViewById(R.id.pop_input_title)).setText("wrong-pass");
        click(password.getView().findViewById(R.id.pop_input_commit));

        AppTestSupport.waitFor(() -> "注销失败".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the real password still succeeds, so a refused close leaves the account
        // usable.
        MessageEvent relogin = AppTestSupport.awaitEvent(() -> dsm.login(email, PASSWORD),
                R.string.notify_loginDone, R.string.notify_loginErr);
        assertEquals(R.string.notify_loginDone, relogin.getCode());
    }

    // ------------------------------------------------------------------ helpers

    /** The bookshelf, its avatar, "用户中心" in the menu; returns the user centre it starts. */
    private Activity openUserCentre() {
        shelf = (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Clears the record of activities started so far, so startNext later yields the user
        // centre and not something the shelf started on its own.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // performClick returns true only when a click listener ran, so this asserts that the
        // avatar button has one.
        assertTrue(shelf.findViewById(R.id.w_index_top_menu_tools).performClick());
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // find searches the menu's views for the item showing "用户中心"; null means the menu lacks
        // it.
        View item = find(menu.getContentView(), "用户中心");
        assertNotNull(item);
        click(item);
        Activity home = AppTestSupport.startNext();
        assertTrue(home instanceof Activity_userHome);
        return home;
    }

    /**
     * The user centre's "close account", its notice page loaded, the warning confirmed; returns the
     * screen once the server has allowed the close and the password prompt shows.
     */
    private Activity openCloseAccountPasswordPrompt() {
        Activity home = openUserCentre();
        click(home.findViewById(R.id.userhome_close_account));
        Activity close = AppTestSupport.startNext();
        assertTrue(close instanceof Activity_close_account_info);
        // The notice page, served by the server, has loaded.
        WebView page = close.findViewById(R.id.auth_close_account_web_view);
        // Robolectric's WebView loads nothing, so the last loaded URL is fetched directly and must
        // answer 200. Then progress 100 is reported to the screen's WebChromeClient by hand.
        assertEquals(200, AppTestSupport.openUrl(shadowOf(page).getLastLoadedUrl()));
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);

        click(close.findViewById(R.id.auth_close_account_btn));
        PopupWindow warning = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(warning.getContentView().findViewById(R.id.update_commit_btn));
        // The password prompt appears only after the server allows the close, so the helper polls
        // for an input dialog.
        AppTestSupport.waitFor(() -> hasInput(close));
        return close;
    }

    private static boolean hasInput(Activity activity) {
        // Only a PopInputFragment whose view exists counts, meaning one already created and shown,
        // not merely added. shownInput below applies the same rule.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof PopInputFragment && f.getView() != null) return true;
        }
        return false;
    }

    private static PopInputFragment shownInput(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof PopInputFragment && f.getView() != null) return (PopInputFragment) f;
        }
        throw new AssertionError("no input dialog");
    }

    /** The device row that is (or is not) this device's. */
    private static View row(ListView list, boolean self) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row belongs to this device when its title starts with "本机：". The first row of the
            // requested kind is returned.
            boolean isSelf = ((TextView) row.findViewById(R.id.cell_comm_title)).getText().toString().startsWith("本机：");
            if (isSelf == self) return row;
        }
        throw new AssertionError("no such row");
    }
}
