/*
 * Email registration screen. The submit button reads name, email and password, checks them locally
 * and passes valid input to DataSyncManager.registerByEmail. The outcome comes back asynchronously
 * through getMsgDone. On success the loading bar is hidden and the screen closes after a short
 * delay; on a registration error the message carried by the event is shown as a toast.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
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

public class Activity_regsiter extends Activity_base {
  @BindView(R.id.auth_reg_loginBtn)
  Button authRegLoginBtn;
  @BindView(R.id.auth_reg_name)
  EditText authRegName;
  @BindView(R.id.auth_reg_email)
  EditText authRegEmail;
  @BindView(R.id.auth_reg_passWord)
  EditText authRegPassWord;
  @BindView(R.id.auth_reg_cent_layout)
  LinearLayout loginCentLayout;


  @OnClick(R.id.auth_reg_loginBtn)
  public void onViewClicked() {
    submitRegister();
  }

  private void submitRegister() {
    // validate
    String nameString = authRegName.getText().toString().trim();
    String emailString = authRegEmail.getText().toString().trim();
    String passwordString = authRegPassWord.getText().toString().trim();

    // All three fields are trimmed first, so input made only of spaces counts as empty.
    boolean isNullOrEmpty = TOOLS.isNullOrEmpty(nameString) || TOOLS.isNullOrEmpty(emailString) || TOOLS.isNullOrEmpty(passwordString);
    if (isNullOrEmpty) {
      Toasty.error(this, "填写不能为空", Toast.LENGTH_SHORT, true).show();
      return;
    } else if(passwordString.length() < 6) {
      Toasty.error(this, "请输入六位以上密码", Toast.LENGTH_SHORT, true).show();
    } else {
      loadingBarShow();
      DataSyncManager.getInstance().registerByEmail(nameString, emailString, passwordString);
    }
  }

  @Override
  public void getMsgDone(MessageEvent msg) {
    if (msg.getCode() == R.string.notify_emailRegisterDone) {
      // 注册成功
      loadingBarCancel();
      // Finishes after 3 * 100 = 300 ms instead of at once.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          // go back
          finish();
        }
      }, 3 * 100);
    } else if (msg.getCode() == R.string.notify_regsiterErr) {
      loadingBarCancel();
      Toasty.error(this, msg.getData().toString(), Toast.LENGTH_SHORT, true).show();
    } else if (msg.getCode() == R.string.notify_syncEnd) {
      loadingBarCancel();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
    setContentView(R.layout.activity_auth_regsiter);
    // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input fields and button can
    // stay reachable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }
}
