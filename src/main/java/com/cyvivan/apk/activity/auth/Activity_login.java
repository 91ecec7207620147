/*
 * Login screen offering email and password sign-in, password reset, registration and third-party
 * sign-in through the UMeng share SDK for QQ, WeChat and Weibo. Every button handled in
 * onViewClicked first requires the privacy checkbox, whose state is tracked in privacyAccepted.
 * Requests go to DataSyncManager, and results come back as MessageEvent codes in getMsgDone, which
 * hides the loading bar and then finishes, redirects or shows an error. WeChat sign-in goes
 * through a popup and can continue into a second confirmation popup that upgrades an old account;
 * each of these steps first loads a WeChat key pair through JNIUtils. The screen also closes
 * itself on resume whenever stored user info exists.
 */
package com.cyvivan.apk.activity.auth;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.BindView;
import butterknife.OnClick;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.WxLoginPopup;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.key.JNIUtils;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.util.Map;

public class Activity_login extends Activity_base {

  /**
   * Modes for handleWeixinAuth: REGISTER_MODE sends the authorization data to thirdPartyLogin and
   * UPGRADE_MODE sends it to upgradeThirdPartyAccount; any other value makes onComplete do
   * nothing.
   */
  private static int REGISTER_MODE = 1;
  private static int UPGRADE_MODE = 2;
  /**
   * Rebuilt by showWxLoginPopup on each press and null until that first runs; getMsgDone dismisses
   * it on the old-user check event.
   */
  private WxLoginPopup wxLoginPopup;

  @BindView(R.id.auth_login_email)
  EditText userEmail;
  @BindView(R.id.auth_login_pass_word)
  EditText passWord;
  @BindView(R.id.loginBtn)
  Button loginBtn;
  @BindView(R.id.auth_login_regsiterBtn)
  Button regsiterBtn;
  @BindView(R.id.auth_login_forgot_pw)
  Button forgotPWBtn;
  @BindView(R.id.auth_login_email_clear_bt)
  ImageButton clearEmailBtn;
  @BindView(R.id.auth_login_view_password_btn)
  ImageButton viewPasswordBtn;

  @BindView(R.id.qqLoginBtn)
  ImageButton qqLoginBtn;
  @BindView(R.id.weixinLoginBtn)
  ImageButton weixinLoginBtn;
  @BindView(R.id.weiboLoginBtn)
  ImageButton weiboLoginBtn;

  //----隐私声明
  @BindView(R.id.auth_privacy_chk)
  AppCompatCheckBox privacyCheckBox;
  @BindView(R.id.auth_privacy_info_btn)
  Button privacyInfoBtn;
  @BindView(R.id.auth_privacy_url_btn)
  Button privacyURLBtn;
  @BindView(R.id.auth_login_third_party_brief)
  TextView thirdPartyBrief;
  /**
   * Holds 1 while the privacy checkbox is checked and 0 otherwise; onPrivacyCheckChanged and the
   * info button keep it in step with the box.
   */
  private int privacyAccepted = 0;

  /**
   * Runs WeChat authorization for both popups. loginType is passed through unchanged, and
   * passInStr is used only in UPGRADE_MODE. onStart shows the loading bar and error or cancel
   * hides it; on completion the bar stays up until a DataSyncManager result reaches getMsgDone.
   */
  private void handleWeixinAuth(SHARE_MEDIA platform, int loginType, int authMode, String passInStr) {
    UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {

      @Override
      public void onStart(SHARE_MEDIA platform) {
        Activity_login.this.loadingBarShow();
      }

      @Override
      public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        Log.d("app_auth", "onComplete 授权完成");
        String userId = data.get("uid");
        String openId = data.get("openid");
        String unionId = data.get("unionid");
        String token = data.get("access_token");
        String refreshToken = data.get("refresh_token");
        String expiration = data.get("expires_in");
        String userName = data.get("name");
        String sex = data.get("gender");
        String icon = data.get("iconurl");

        if (authMode == Activity_login.REGISTER_MODE) {
          DataSyncManager.getInstance().thirdPartyLogin(data, "weixin", loginType);
        } else if (authMode == Activity_login.UPGRADE_MODE) {
          DataSyncManager.getInstance().upgradeThirdPartyAccount(data, "weixin", passInStr);
        }
      }

      @Override
      public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        Log.d("app_auth", "onError 授权失败");
        Activity_login.this.loadingBarCancel();
      }

      @Override
      public void onCancel(SHARE_MEDIA platform, int action) {
        Log.d("app_auth", "onCancel 授权取消");
        Activity_login.this.loadingBarCancel();
      }
    });
  }

  private void showWeixinUpgradePopup(final String checkParamStr) {

    // Cancel only dismisses. Commit switches to the key pair from configureWeixinKey and starts
    // authorization in UPGRADE_MODE, handing checkParamStr (the old-user event data) on to
    // upgradeThirdPartyAccount; commit does not dismiss the popup here.
    mPopCommitWin = new ConfirmPopup(this, v -> {
      switch (v.getId()) {
        case R.id.pop_commit_cancel:
          mPopCommitWin.dismiss();
          break;
        case R.id.pop_commit_commit:
          this.configureWeixinKey();
          handleWeixinAuth(SHARE_MEDIA.WEIXIN, 2, UPGRADE_MODE, checkParamStr);
          break;
        default:
          break;
      }
    });
    mPopCommitWin.setCommitText("下一步");
    String popTitle = "你将\n【注册新账户】\n或【升级老账户数据】";
    mPopCommitWin.setTitleText(popTitle);

    // 显示窗口
    ViewGroup rootView = ((ViewGroup) this.getWindow().getDecorView());
    mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
  }

  /**
   * Gate for every button in onViewClicked: it shows an error toast and returns false while
   * privacyAccepted is 0.
   */
  private boolean isPrivacyChecked() {
    if (privacyAccepted == 0) {
      DataSyncManager.getInstance().showToast("请勾选同意 用户协议与隐私政策", DataSyncManager.TOAST_ERROR);
      return false;
    } else {
      return true;
    }
  }

  /**
   * QQ and Weibo sign-in. Unlike handleWeixinAuth, it always ends in oauthLogin with a platform
   * tag.
   */
  private void loginWithThirdParty(SHARE_MEDIA platform) {
    UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {

      @Override
      public void onStart(SHARE_MEDIA platform) {
        Activity_login.this.loadingBarShow();
      }

      @Override
      public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        Log.d("app_auth", "onComplete 授权完成");
        String userId = data.get("uid");
        String openId = data.get("openid");
        String unionId = data.get("unionid");
        String token = data.get("access_token");
        String refreshToken = data.get("refresh_token");
        String expiration = data.get("expires_in");
        String userName = data.get("name");
        String sex = data.get("gender");
        String icon = data.get("iconurl");

        // The tags qq, weixin and weibo are the same strings setUpViewAndData checks for the
        // last-used hint; any other platform leaves the tag empty.
        String oauthPlatform = "";

        if (platform == SHARE_MEDIA.QQ) {
          oauthPlatform = "qq";
        } else if (platform == SHARE_MEDIA.WEIXIN) {
          oauthPlatform = "weixin";
        } else if (platform == SHARE_MEDIA.SINA) {
          oauthPlatform = "weibo";
        }
        DataSyncManager.getInstance().oauthLogin(data, oauthPlatform);
      }

      @Override
      public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        Log.d("app_auth", "onError 授权失败");
        Activity_login.this.loadingBarCancel();
      }

      @Override
      public void onCancel(SHARE_MEDIA platform, int action) {
        Log.d("app_auth", "onCancel 授权取消");
        Activity_login.this.loadingBarCancel();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result to the share SDK, which needs it to finish an authorization it started
    // through getPlatformInfo.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private void onWxPopupClick(View v) {
    switch (v.getId()) {
      case R.id.pop_wx_login_btn_cancel:
        wxLoginPopup.dismiss();
        break;
      case R.id.pop_wx_login_btn_normal:
        // Normal WeChat sign-in uses the key pair from resetWeixinKey and REGISTER_MODE; the last
        // argument is ignored in that mode.
        this.resetWeixinKey();
        handleWeixinAuth(SHARE_MEDIA.WEIXIN, 3, REGISTER_MODE, "无需该参数");
        break;
      default:
        break;
    }
  }

  private void onEmailFocusChanged(View v, boolean hasFocus) {
    // The clear button hides when the email field loses focus and shows when it gains it;
    // afterTextChanged can also show it.
    if (!hasFocus) {
      clearEmailBtn.setVisibility(View.GONE);
    } else {
      clearEmailBtn.setVisibility(View.VISIBLE);
    }
  }

  private void onPasswordFocusChanged(View v, boolean hasFocus) {
    // The visibility toggle shows only while the password field has focus.
    viewPasswordBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
  }

  private void onPasswordToggleClicked(View v) {
    togglePasswordVisibility();
  }

  private void onPrivacyCheckChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      privacyAccepted = 1;
    } else {
      privacyAccepted = 0;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the back key so it does nothing on this screen; any other key returns false without
    // calling the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return false;
  }

  private void doLogin() {
    String mail = userEmail.getText().toString().trim();
    String pass = passWord.getText().toString().trim();
    // Both fields are trimmed, so whitespace-only input counts as empty, and a password with
    // leading or trailing spaces is sent without them.
    if (!TOOLS.isNullOrEmpty(mail) && !TOOLS.isNullOrEmpty(pass)) {
      this.loadingBarShow();
      DataSyncManager.getInstance().login(mail, pass);
    } else {
      Toasty.error(this, "邮件 或 密码不能为空", Toast.LENGTH_SHORT, true).show();
    }
  }

  @Override
  public void getMsgDone(MessageEvent event) {
    // This if is separate from the chain below. On login success it hides the bar and closes the
    // screen 300 ms later through a Handler on the current thread's looper.
    if (event.getCode() == R.string.notify_loginDone) {
      loadingBarCancel();
      Handler handler = new Handler();
      Runnable runnable = new Runnable() {
        public void run() {
          finish();
        }
      };
      handler.postDelayed(runnable, 300);
    }

    if (event.getCode() == R.string.notify_emailNeedVerify) {
      loadingBarCancel();
      Intent intent = new Intent(this.getBaseContext(), Activity_webView.class);
      intent.putExtra("url", DataSyncManager.serverUrl("http://www.app-service.example/resendVerificationEmailPage/req?email=")
          + Uri.encode(userEmail.getText().toString().trim()));
      startActivity(intent);
    } else if (event.getCode() == R.string.notify_loginErr) {
      loadingBarCancel();
      Toasty.error(this, event.getData().toString(), Toast.LENGTH_SHORT, true).show();
    } else if (event.getCode() == R.string.notify_syncEnd) {
      loadingBarCancel();
    } else if (event.getCode() == R.string.notify_WXCheckUpdateOldUser) {
      // Closes the WeChat choice popup and opens the upgrade confirmation with the event data,
      // which later reaches upgradeThirdPartyAccount.
      loadingBarCancel();
      wxLoginPopup.dismiss();
      DataSyncManager.getInstance().showToast("请继续", DataSyncManager.TOAST_SUCCESS);
      this.showWeixinUpgradePopup(event.getData().toString());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A non-empty stored user info string means someone is signed in, so the screen closes
    // whenever it comes back to the foreground in that state.
    String userInfo = DataSyncManager.getInstance().getUserInfoJson();
    if (!TOOLS.isNullOrEmpty(userInfo)) {
      finish();
    }
  }

  private void showWxLoginPopup() {
    // A new popup is built on each press and replaces the reference held in wxLoginPopup.
    wxLoginPopup = new WxLoginPopup(Activity_login.this, event -> Activity_login.this.onWxPopupClick(event));
    ViewGroup rootView = ((ViewGroup) this.getWindow().getDecorView());
    wxLoginPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
  }

  @OnClick({R.id.loginBtn, R.id.auth_login_forgot_pw, R.id.auth_login_regsiterBtn, R.id.qqLoginBtn, R.id.weixinLoginBtn,
           R.id.weiboLoginBtn})
  public void onViewClicked(View view) {
    // Every listed button, including forgot password and register, does nothing but toast until
    // the privacy box is checked.
    if (!this.isPrivacyChecked()) {
      return;
    }

    switch (view.getId()) {
      case R.id.loginBtn:
        this.doLogin();
        break;
      case R.id.auth_login_forgot_pw:
        Intent intent = new Intent(this, Activity_forgotPassword.class);
        startActivity(intent);
        break;
      case R.id.auth_login_regsiterBtn:
        Intent intent1 = new Intent(this, Activity_regsiter.class);
        startActivity(intent1);
        break;
      case R.id.qqLoginBtn:
        loginWithThirdParty(SHARE_MEDIA.QQ);
        break;
      // WeChat goes through a popup first instead of calling loginWithThirdParty directly.
      case R.id.weixinLoginBtn:
        showWxLoginPopup();
        break;
      case R.id.weiboLoginBtn:
        loginWithThirdParty(SHARE_MEDIA.SINA);
        break;
    }
  }

  /**
   * Turns on auth when getting user info and registers the WeChat pair from entries 11 and 12 of
   * the JNIUtils key array; this is used for normal WeChat sign-in.
   */
  public void resetWeixinKey() {
    Log.d("app_auth", "--- 重置为新的微信KEY ---");
    UMShareConfig config = new UMShareConfig();
    config.isNeedAuthOnGetUserInfo(true);
    UMShareAPI.get(this.getBaseContext()).setShareConfig(config);
    JNIUtils jni = new JNIUtils();
    String[] strings = jni.getAuthKeyArr(this);
    //微信 appid appsecret
    PlatformConfig.setWeixin(strings[11], strings[12]);
  }

  @Override
  public void setScreenOrientation() {
    //不使用父类的屏幕方向设置
  }

  /**
   * Same setup as resetWeixinKey but with entries 8 and 9, used before the upgrade flow. Whichever
   * of the two ran last decides the WeChat keys for the next authorization.
   */
  public void configureWeixinKey() {
    //微信 appid appsecret
    UMShareConfig config = new UMShareConfig();
    config.isNeedAuthOnGetUserInfo(true);
    UMShareAPI.get(this.getBaseContext()).setShareConfig(config);
    JNIUtils jni = new JNIUtils();
    String[] strings = jni.getAuthKeyArr(this);
    PlatformConfig.setWeixin(strings[8], strings[9]);
  }

  @Override
  protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
    setContentView(R.layout.activity_auth_login);
    //自动填写上次登录的用户email
    String lastRegisteredUserEmail = DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_lastLoginUserEmail), "").toString();
    if (!TOOLS.isNullOrEmpty(lastRegisteredUserEmail)) {
      userEmail.setText(lastRegisteredUserEmail.toString());
    }

    userEmail.setOnFocusChangeListener((v, hasFocus) -> Activity_login.this.onEmailFocusChanged(v, hasFocus));
    userEmail.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        clearEmailBtn.setVisibility(View.VISIBLE);
      }
    });
    clearEmailBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // setText fires afterTextChanged, which shows this button, so hiding it has to come after
        // clearing the text.
        userEmail.setText("");
        v.setVisibility(View.GONE);
      }
    });

    //添加密码显示 hide toggle
    passWord.setOnFocusChangeListener((v, hasFocus) -> Activity_login.this.onPasswordFocusChanged(v, hasFocus));
    viewPasswordBtn.setOnClickListener(v -> Activity_login.this.onPasswordToggleClicked(v));

    //显示上次第三方登录
    String thirdPartyTag = DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_lastThirdPartyTag), "").toString();
    // An unknown tag leaves the hint text as laid out.
    if (!TextUtils.isEmpty(thirdPartyTag)) {
      if (thirdPartyTag.equals("weixin")) {
        thirdPartyBrief.setText("── 上次登录使用：" + "微信 ──");
      } else if (thirdPartyTag.equals("qq")) {
        thirdPartyBrief.setText("── 上次登录使用：" + "QQ ──");
      } else if (thirdPartyTag.equals("weibo")) {
        thirdPartyBrief.setText("── 上次登录使用：" + "微博 ──");
      }
    }
    // ---------------------------隐私声明
    privacyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> Activity_login.this.onPrivacyCheckChanged(buttonView, isChecked));
    // Tapping the agreement text toggles the flag and the box together; setChecked also fires
    // onPrivacyCheckChanged, which writes the same value.
    privacyInfoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (privacyAccepted == 0) {
          privacyAccepted = 1;
          privacyCheckBox.setChecked(true);
        } else {
          privacyAccepted = 0;
          privacyCheckBox.setChecked(false);
        }
      }
    });
    privacyURLBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        privacyURLBtn.setBackgroundColor(getResources().getColor(R.color.TEXT));
        privacyURLBtn.setTextColor(getResources().getColor(R.color.BG));
        Uri uri = Uri.parse(DataSyncManager.serverUrl("http://www.app-service.example/yszc.html"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        // The pressed colours set above are undone 500 ms later through the button's message
        // queue, independent of the browser launch.
        privacyURLBtn.postDelayed(() -> resetStyle(), 500);
      }

      private void resetStyle() {
        privacyURLBtn.setBackgroundColor(Color.TRANSPARENT);
        privacyURLBtn.setTextColor(Color.parseColor("#47ABBF"));
      }
    });
  }

  private void togglePasswordVisibility() {
    // The cursor is read before switching because changing the transformation method can move it;
    // -1 means no selection, and then nothing is restored. The restore is clamped to the length,
    // e.g. a start of 5 in an 8-character password is restored to 5.
    int selectionStart = passWord.getSelectionStart();
    if (passWord.getTransformationMethod() instanceof PasswordTransformationMethod) {
      passWord.setTransformationMethod(null);
      viewPasswordBtn.setImageResource(R.drawable.ic_password_visible);
      viewPasswordBtn.setContentDescription(getString(R.string.password_hide));
    } else {
      passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
      viewPasswordBtn.setImageResource(R.drawable.ic_password_hidden);
      viewPasswordBtn.setContentDescription(getString(R.string.password_show));
    }
    if (selectionStart >= 0) {
      passWord.setSelection(Math.min(selectionStart, passWord.length()));
    }
  }
}
