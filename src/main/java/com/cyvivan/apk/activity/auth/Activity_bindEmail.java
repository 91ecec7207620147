/*
 * Collects an email and password to bind to the current account and checks them locally. It then
 * starts DataSyncManager.bindEmail behind a loading bar and handles the result events that arrive
 * in getMsgDone.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class Activity_bindEmail extends Activity_base {

    @BindView(R.id.auth_bind_email)
    EditText authBindEmail;
    @BindView(R.id.auth_bind_password)
    EditText authBindPassword;
    @BindView(R.id.auth_bind_commite_btn)
    Button authBindCommiteBtn;
    @BindView(R.id.auth_bind_cent_layout)
    LinearLayout authBindCentLayout;

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_bind_email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void getMsgDone(MessageEvent now) {
        // On success the loading bar is hidden and the screen closes 300 ms later.
        if(now.getType()== R.string.notify_bindEmailDone){
            loadingBarCancel();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }else if(now.getType()== R.string.notify_bindEmailErr){
            // On failure the screen stays open and the event's data is shown as the error text; a
            // sync-end event only hides the loading bar.
            loadingBarCancel();
            Toasty.error(this,now.getData().toString(), Toast.LENGTH_SHORT, true).show();
        }else if(now.getType()== R.string.notify_syncEnd){
            loadingBarCancel();
        }
    }

    @OnClick(R.id.auth_bind_commite_btn)
    public void onViewClicked() {
        // Both inputs are trimmed first, so whitespace-only input counts as empty and outer spaces
        // don't count toward the length.
        String email = authBindEmail.getText().toString().trim();
        String password = authBindPassword.getText().toString().trim();

        if (TOOLS.isNullOrEmpty(email) || TOOLS.isNullOrEmpty(password)) {
            Toasty.error(this, "填写不能为空", Toast.LENGTH_SHORT, true).show();
        } else if (password.length() < 6) {
            Toasty.error(this, "请输入六位以上密码", Toast.LENGTH_SHORT, true).show();
        } else {
            // The bar stays up until one of the events handled in getMsgDone arrives.
            loadingBarShow();
            DataSyncManager.getInstance().bindEmail(email, password);
        }
    }
}
