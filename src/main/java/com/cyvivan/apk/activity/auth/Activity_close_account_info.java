/*
 * Runs the account-closing flow: a notice page from the "url" intent extra is shown in a WebView,
 * then a chain of confirmations follows. Each DataSyncManager call answers through a bus event
 * handled in getMsgDone. The order is confirm popup, checkCloseAccount, password prompt,
 * closeAccount with the account email and entered password, then a final popup whose confirm
 * clears local data. The loading bar is shown before each server call and hidden when the next
 * event arrives.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ExportResultPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

public class Activity_close_account_info extends Activity_base {
    @BindView(R.id.auth_close_account_web_progressBar)
    ProgressBar aboutWebProgressBar;
    @BindView(R.id.auth_close_account_web_view)
    WebView aboutWebView;
    @BindView(R.id.auth_close_account_btn)
    Button summitBtn;

    ExportResultPopup popup;

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_close_account);

        String url = getIntent().getStringExtra("url");
        // With no URL there is nothing to show, so the screen closes; returning skips the WebView
        // setup and button wiring.
        if (TextUtils.isEmpty(url)) {
            DataSyncManager.getInstance().showToast("缺少访问地址", DataSyncManager.TOAST_ERROR);
            finish();
            return;
        }

        init();
        aboutWebView.loadUrl(url);

        summitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only allow submitting once the notice page has fully loaded
                if (aboutWebProgressBar.getProgress() == aboutWebProgressBar.getMax()) {
                    showCloseConfirm();
                } else {
                    DataSyncManager.getInstance().showToast("请稍等…", DataSyncManager.TOAST_INFO);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    PopInputFragment passwordPrompt;
    @Override
    public void getMsgDone(MessageEvent now) {
        // The loading bar is hidden for every event, including unrelated ones, before the type is
        // checked.
        loadingBarCancel();
        if (now.getType() == R.string.notify_closeAccountCheckDone) {
            // A passed server check leads to the password prompt.
            showPasswordPrompt();
        } else if (now.getType() == R.string.notify_closeAccountCheckErr) {
        } else if (now.getType() == R.string.notify_closeAccountActionDone) {
            DataSyncManager.getInstance().showToast("注销已提交", DataSyncManager.MSG_TYPE_SUCCESS);
            // After a successful close request comes the popup that clears local data.
            showCloseSubmitted();
        } else if (now.getType() == R.string.notify_closeAccountActionErr) {
            DataSyncManager.getInstance().showToast("注销失败", DataSyncManager.TOAST_ERROR);
        }
    }

    private void showPasswordPrompt() {
        // A new prompt is made for each passed check and kept in a field so the commit listener
        // can dismiss it.
        passwordPrompt = new PopInputFragment();
        // The signed-in user's email is shown in the intro and sent with the password.
        final users account = DataSyncManager.getInstance().getCurrentUser();
        Bundle bundle=new Bundle();
        bundle.putString("intro","即将注销： "+account.getEmail());
        bundle.putString("titleHintStr","请输入此账号登陆密码");
        // The title input becomes the password field and the brief input is hidden, so onCommit's
        // title holds the password and brief is not used.
        bundle.putBoolean("setInputTitleAsPassword",true);
        bundle.putBoolean("setInputBriefGone",true);
        passwordPrompt.setArguments(bundle);
        passwordPrompt.show(getSupportFragmentManager(), null);
        passwordPrompt.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // An empty password keeps the prompt open with an error toast; otherwise the
                // prompt closes once the request has started.
                if(!TOOLS.isNullOrEmpty(title)){
                    loadingBarShow();
                    DataSyncManager.getInstance().closeAccount(account.getEmail(),title);
                    passwordPrompt.dismiss();
                }else{
                    Toasty.error(getBaseContext(),"请填写登陆密码", Toast.LENGTH_SHORT,true).show();
                }
            }
        });
    }

    /**
     * Links the page follows load in the same WebView, and the progress bar tracks loading so the
     * submit button can tell when the notice is complete.
     */
    private void init() {
        // 设置不调用系统浏览器
        aboutWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        aboutWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (aboutWebProgressBar != null) {
                    aboutWebProgressBar.setProgress(newProgress);
                }
            }
        });
    }

    private void showCloseConfirm() {
        ViewGroup view = (ViewGroup)getWindow().getDecorView();
        // Both popups share the popup field and each listener dismisses through it, so the field
        // must hold the popup on screen; only the commit button ID starts an action.
        popup = new ExportResultPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId()==R.id.update_commit_btn){
                    loadingBarShow();
                    DataSyncManager.getInstance().checkCloseAccount();
                    popup.dismiss();
                }
            }
        });
        popup.setTitle("敬告！");
        // The popup's extra area is hidden for this notice.
        popup.extraView.setVisibility(View.GONE);
        popup.setContent("注销后你的账户将被永久删除。\n\n提交后，请15日内不再登陆云上写作。");

        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void showCloseSubmitted() {
        ViewGroup view = (ViewGroup)getWindow().getDecorView();
        popup = new ExportResultPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId()==R.id.update_commit_btn){
                    // Clears local data once the user confirms the submission, then dismisses the
                    // popup.
                    DataSyncManager.getInstance().clearAllData(true);
                    popup.dismiss();
                }
            }
        });
        popup.setTitle("注销已提交");
        popup.extraView.setVisibility(View.GONE);
        popup.setContent("点击【确定】清空APP。\n\n请15日内不再登陆云上写作。");

        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
