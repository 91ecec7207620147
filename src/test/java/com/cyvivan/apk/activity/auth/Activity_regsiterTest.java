/*
 * Drives the register screen as the login screen opens it. A valid form closes the screen with a
 * toast, and a verification link is mailed by the server. A five-character password is refused by
 * a toast before any request is made: no dialog appears, no mail is sent and the screen stays
 * open.
 */
package com.cyvivan.apk.activity.auth;

import static com.cyvivan.apk.activity.auth.AccountSteps.PASSWORD;
import static com.cyvivan.apk.activity.auth.AccountSteps.click;
import static com.cyvivan.apk.activity.auth.AccountSteps.idleFor;
import static com.cyvivan.apk.activity.auth.AccountSteps.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_regsiterTest {

    /** The register screen as the login screen opens it. */
    private static Activity openRegisterFromLogin() {
        // The register button works only after the privacy box is ticked, so the helper ticks it
        // before asking for the register screen.
        Activity login = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_login.class));
        click(login.findViewById(R.id.auth_privacy_chk));
        click(login.findViewById(R.id.auth_login_regsiterBtn));
        // This returns the register activity that the login click asked for.
        return AppTestSupport.startNext();
    }

    private static void fill(Activity register, String name, String email, String password) {
        ((EditText) register.findViewById(R.id.auth_reg_name)).setText(name);
        ((EditText) register.findViewById(R.id.auth_reg_email)).setText(email);
        ((EditText) register.findViewById(R.id.auth_reg_passWord)).setText(password);
    }

    @Test
    public void registerCreatesAnAccountThatWaitsForItsVerificationLink() {
        Activity register = openRegisterFromLogin();
        String email = newEmail();
        fill(register, "writer", email, PASSWORD);
        click(register.findViewById(R.id.auth_reg_loginBtn));

        // The screen closes only once the server's reply arrives.
        AccountSteps.waitUntil(register::isFinishing);
        assertEquals("已发送一封验证邮件到您的邮箱，请前往激活", ShadowToast.getTextOfLatestToast());
        String link = AccountSteps.lastMailLink(email);
        // The mail's first link must point at the server's verification path.
        assertTrue(link.startsWith(AppTestSupport.server().baseUrl() + "verifyEmail?code="));
    }

    @Test
    public void passwordUnderSixCharactersIsRefused() {
        Activity register = openRegisterFromLogin();
        String email = newEmail();
        // "12345" has five characters, one fewer than the screen accepts.
        fill(register, "writer", email, "12345");
        click(register.findViewById(R.id.auth_reg_loginBtn));

        assertEquals("请输入六位以上密码", ShadowToast.getTextOfLatestToast());
        // No loading dialog shows that the check stopped the flow before any request was sent.
        assertNull(ShadowDialog.getLatestDialog());
        // Letting a second of posted work run first means a late request would have had time to
        // send its mail.
        idleFor(1000);
        assertTrue(AppTestSupport.server().mailsTo(email).isEmpty());
        assertFalse(register.isFinishing());
    }
}
