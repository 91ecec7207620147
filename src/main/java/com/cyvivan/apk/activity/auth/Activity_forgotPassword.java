/*
 * Screen that asks the server to email a password reset. The commit button reads the trimmed
 * email, shows the loading bar and calls DataSyncManager.resetEmail, and the outcome arrives later
 * as a MessageEvent in getMsgDone. On success the screen switches to a done state: the email field
 * shows a message and the button closes the activity. The email field starts prefilled with the
 * last login email kept in settings.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

public class Activity_forgotPassword extends Activity_base {

    @BindView(R.id.auth_fgpw_email)
    EditText authFgpwEmail;
    @BindView(R.id.auth_fgpw_commitBtn)
    Button authFgpwCommitBtn;

    private void requestPasswordReset() {
        String email = authFgpwEmail.getText().toString().trim();
        // Whitespace-only input trims to empty and gets an error toast, and no request is sent.
        if (!TOOLS.isNullOrEmpty(email)) {
            this.loadingBarShow();
            DataSyncManager.getInstance().resetEmail(email);
        } else {
            Toasty.error(this, "请填写您的邮件", Toast.LENGTH_SHORT, true).show();

        }
    }

    private void showResetDone() {
        authFgpwEmail.setText("密码已发送,请查收您的邮箱.");
        authFgpwEmail.setTextColor(getResources().getColor(R.color.CELLSELECTED));
        authFgpwEmail.clearFocus();
        authFgpwCommitBtn.setText("返回");
        // Replaces the debounced ButterKnife click listener, so later presses close the screen
        // instead of sending another reset request.
        authFgpwCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        if (event.getCode() == R.string.notify_resetEmailDone) {
            loadingBarCancel();
            Toasty.success(this, event.getData().toString(), Toast.LENGTH_LONG, true).show();
            showResetDone();
        } else if (event.getCode() == R.string.notify_resetEmailErr) {
            loadingBarCancel();
            Toasty.error(this, event.getData().toString(), Toast.LENGTH_SHORT, true).show();
        } else if (event.getCode() == R.string.notify_syncEnd) {
            loadingBarCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_forgot_password);
        // Defaults to an empty string, so a missing setting leaves the field blank.
        String lastRegisteredUserEmail = DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), "").toString();
        if (!TOOLS.isNullOrEmpty(lastRegisteredUserEmail)) {
            authFgpwEmail.setText(lastRegisteredUserEmail.toString());
        }
    }

    @OnClick(R.id.auth_fgpw_commitBtn)
    public void onViewClicked() {
        this.requestPasswordReset();
    }
}
