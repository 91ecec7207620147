/*
 * Registers and verifies a fresh account, opens the forgot-password screen from login and submits
 * the email. The result is checked in place: the field shows a confirmation, the button's label
 * turns to a back label and the newest mail on the server holds a reset link. A second tap then
 * closes the screen without sending another mail.
 */
package com.cyvivan.apk.activity.auth;

import static com.cyvivan.apk.activity.auth.AccountSteps.click;
import static com.cyvivan.apk.activity.auth.AccountSteps.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity_forgotPasswordTest {

    @Test
    public void forgotPasswordMailsAResetLink() {
        String email = newEmail();
        AccountSteps.register("writer", email);
        AccountSteps.verify(email);

        Activity login = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_login.class));
        // The privacy box is ticked first, because the login screen refuses every button until it
        // is.
        click(login.findViewById(R.id.auth_privacy_chk));
        click(login.findViewById(R.id.auth_login_forgot_pw));
        Activity forgot = AppTestSupport.startNext();
        assertTrue(forgot instanceof Activity_forgotPassword);

        EditText field = forgot.findViewById(R.id.auth_fgpw_email);
        field.setText(email);
        Button commit = forgot.findViewById(R.id.auth_fgpw_commitBtn);
        click(commit);

        // The label change is the sign that the server's reply has reached the screen.
        AppTestSupport.waitFor(() -> "返回".contentEquals(commit.getText()));
        assertEquals("密码已发送,请查收您的邮箱.", field.getText().toString());
        assertTrue(AccountSteps.lastMailLink(email).startsWith(AppTestSupport.server().baseUrl() + "resetPassword?code="));
        // The button now only closes the screen.
        int mails = AppTestSupport.server().mailsTo(email).size();
        click(commit);
        assertTrue(forgot.isFinishing());
        // The count was taken before the second tap, so an equal count means the tap sent nothing.
        assertEquals(mails, AppTestSupport.server().mailsTo(email).size());
    }
}
