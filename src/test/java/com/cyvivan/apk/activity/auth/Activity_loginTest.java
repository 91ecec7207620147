package com.cyvivan.apk.activity.auth;

import static com.cyvivan.apk.activity.auth.AccountSteps.PASSWORD;
import static com.cyvivan.apk.activity.auth.AccountSteps.click;
import static com.cyvivan.apk.activity.auth.AccountSteps.idleFor;
import static com.cyvivan.apk.activity.auth.AccountSteps.newEmail;
import static com.cyvivan.apk.activity.auth.AccountSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.MainActivity;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_loginTest {

    private static Activity_login openLogin() {
        // The cast holds because the intent names Activity_login.
        return (Activity_login) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_login.class));
    }

    private static void typeLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.auth_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.auth_login_pass_word)).setText(password);
    }

    private static String lastLoginEmail() {
        // Reads the last-login email the app saved in its settings, falling back to the given
        // default when none is stored.
        return DataSyncManager.getInstance().getSpValue(
                RuntimeEnvironment.getApplication().getString(R.string.HT_APPSetting_lastLoginUserEmail), "").toString();
    }

    @Test
    public void emailLoginSignsInAndOpensTheUsersDatabase() {
        String email = newEmail();
        AccountSteps.register("writer", email);
        // The account must be verified, or the login would open the resend page instead, as a
        // later test shows.
        AccountSteps.verify(email);

        Activity_login login = openLogin();
        typeLogin(login, email, PASSWORD);
        click(login.findViewById(R.id.auth_privacy_chk));
        click(login.findViewById(R.id.loginBtn));

        DataSyncManager dsm = DataSyncManager.getInstance();
        // The login screen closes only after the server's reply is handled, so the test waits on
        // isFinishing.
        AccountSteps.waitUntil(login::isFinishing);
        // A non-null daoSession shows that the user's database was opened.
        assertNotNull(dsm.daoSession);
        assertEquals(email, dsm.getLoginUser().getEmail());
        assertEquals(email, lastLoginEmail());
    }

    @Test
    public void newUserRegistersVerifiesLogsInAndLandsOnTheBookshelfFromTheLauncher() {
        AppTestSupport.launchApp();
        // On a fresh install the launcher's first request is the guide.
        Activity guide = AppTestSupport.startNext();
        ((HorizontalScrollView) guide.findViewById(R.id.guide_v2_scroll)).scrollTo(Integer.MAX_VALUE / 2, 0);
        // This runs what the scroll posted before the start button is tapped.
        AccountSteps.idle();
        guide.findViewById(R.id.guide_v2_start).performClick();
        // The bookshelf is built with a controller rather than AppTestSupport.start, so the test
        // can later pause, stop and restart it as if returning from login.
        ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        AccountSteps.idle();
        // Nobody is signed in: the bookshelf sends the user to the login screen.
        Activity login = AppTestSupport.startNext();
        assertTrue(login instanceof Activity_login);
        // This moves the bookshelf to the background, as the login screen would cover it.
        shelf.pause().stop();

        // Timestamp markers in the output separate the phases of this long test.
        System.out.println("T login " + System.currentTimeMillis());
        click(login.findViewById(R.id.auth_privacy_chk));
        click(login.findViewById(R.id.auth_login_regsiterBtn));
        Activity register = AppTestSupport.startNext();
        String email = newEmail();
        ((EditText) register.findViewById(R.id.auth_reg_name)).setText("writer");
        ((EditText) register.findViewById(R.id.auth_reg_email)).setText(email);
        ((EditText) register.findViewById(R.id.auth_reg_passWord)).setText(PASSWORD);
        click(register.findViewById(R.id.auth_reg_loginBtn));
        AccountSteps.waitUntil(register::isFinishing);
        // Registering must send exactly one mail, the verification mail.
        assertEquals(1, AppTestSupport.server().mailsTo(email).size());

        System.out.println("T verify " + System.currentTimeMillis());
        AccountSteps.verify(email);
        // The same login activity is used again, since the register screen closed on top of it.
        typeLogin(login, email, PASSWORD);
        click(login.findViewById(R.id.loginBtn));
        AccountSteps.waitUntil(login::isFinishing);

        System.out.println("T back " + System.currentTimeMillis());
        // Back on the bookshelf, with the new user's database open.
        shelf.restart().start().resume();
        // This runs the work the resumed bookshelf posted.
        AccountSteps.idle();
        // No new request means the bookshelf no longer sends the user to login now that someone is
        // signed in.
        assertNull(nextStarted());
        assertNotNull(DataSyncManager.getInstance().daoSession);
        assertEquals(email, DataSyncManager.getInstance().getLoginUser().getEmail());
        assertFalse(shelf.get().isFinishing());
    }

    @Test
    public void everyButtonNeedsThePrivacyBoxChecked() {
        Activity_login login = openLogin();
        typeLogin(login, "someone@example.com", PASSWORD);
        // Every button on the screen that starts a flow is checked, the three third-party sign-ins
        // included.
        int[] buttons = {R.id.loginBtn, R.id.auth_login_regsiterBtn, R.id.auth_login_forgot_pw, R.id.qqLoginBtn,
                R.id.weixinLoginBtn, R.id.weiboLoginBtn};
        for (int id : buttons) {
            // Resetting each round makes sure the toast read below came from this button's click
            // and not from an earlier one.
            ShadowToast.reset();
            click(login.findViewById(id));
            assertEquals("请勾选同意 用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
            // nextStarted pops the queue, so each round checks only what its own click asked for.
            assertNull(nextStarted());
            assertNull(ShadowDialog.getLatestDialog());
        }

        // Tapping the agreement text ticks the box too; then the buttons work.
        click(login.findViewById(R.id.auth_privacy_info_btn));
        click(login.findViewById(R.id.auth_login_regsiterBtn));
        // After the box is ticked, the same register button asks for the register screen.
        assertEquals(Activity_regsiter.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backDoesNotLeaveTheLoginScreen() {
        Activity_login login = openLogin();
        // Back is handled on the key-up that follows a tracked key-down, so both events are sent.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AccountSteps.idle();
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginBeforeTheVerificationLinkOpensTheResendVerificationPage() {
        String email = newEmail();
        // The account is registered but its verification link is never opened.
        AccountSteps.register("writer", email);

        Activity_login login = openLogin();
        typeLogin(login, email, PASSWORD);
        click(login.findViewById(R.id.auth_privacy_chk));
        click(login.findViewById(R.id.loginBtn));

        // A one-element array lets the lambda store the intent, since a lambda can capture only
        // effectively final locals.
        Intent[] page = new Intent[1];
        // nextStarted removes the intent from the queue, so it has to be kept the moment it is
        // found.
        AppTestSupport.waitFor(() -> (page[0] = nextStarted()) != null);
        assertEquals(Activity_webView.class.getName(), page[0].getComponent().getClassName());
        String url = page[0].getStringExtra("url");
        assertEquals(AppTestSupport.server().baseUrl() + "resendVerificationEmailPage/req?email=" + Uri.encode(email), url);
        Activity web = AppTestSupport.start(page[0]);
        // The web screen loads the passed url into its WebView unchanged.
        assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.about_web_view)).getLastLoadedUrl());
        assertEquals(200, AppTestSupport.openUrl(url));

        // No stored user info means the unverified login signed nobody in.
        assertTrue(TOOLS.isNullOrEmpty(DataSyncManager.getInstance().getUserInfoJson()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void thirdPartyButtonsGoThroughTheSignInStandInWhichSignsNobodyIn() {
        Activity_login login = openLogin();
        click(login.findViewById(R.id.auth_privacy_chk));

        click(login.findViewById(R.id.qqLoginBtn));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        // The loading dialog was created and has already been dismissed once the looper went idle.
        assertFalse(loading.isShowing());
        click(login.findViewById(R.id.weiboLoginBtn));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TOOLS.isNullOrEmpty(DataSyncManager.getInstance().getUserInfoJson()));
        assertFalse(login.isFinishing());

        // WeChat first asks how to sign in; cancelling closes the question.
        click(login.findViewById(R.id.weixinLoginBtn));
        // The WeChat button opens a popup rather than a dialog, so it is read from the application
        // shadow.
        PopupWindow wx = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(wx.isShowing());
        assertEquals("微信登录", ((TextView) wx.getContentView().findViewById(R.id.pop_wx_login_btn_normal)).getText().toString());
        click(wx.getContentView().findViewById(R.id.pop_wx_login_btn_cancel));
        assertFalse(wx.isShowing());
    }
}
