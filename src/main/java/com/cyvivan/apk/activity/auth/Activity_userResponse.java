/*
 * Feedback screen: a button press posts the typed text through DataSyncManager while a loading bar
 * shows. The result arrives later as a MessageEvent in getMsgDone, which hides the bar and, on
 * success, closes the screen.
 */
package com.cyvivan.apk.activity.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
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

public class Activity_userResponse extends Activity_base {

    @BindView(R.id.auth_user_response)
    EditText authUserResponse;
    @BindView(R.id.auth_user_response_Btn)
    Button authUserResponseBtn;

    /**
     * Only two event types are handled: a finished feedback post shows a success toast and
     * finishes the activity 300 ms later, and a sync end only hides the loading bar; other types
     * are ignored.
     */
    @Override
    public void getMsgDone(MessageEvent messageEvent) {
        if (messageEvent.getType() == R.string.notify_userResponseDone) {
            Toasty.success(this, "感谢您的意见,么么哒!", Toast.LENGTH_SHORT, true).show();
            loadingBarCancel();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        } else if (messageEvent.getType() == R.string.notify_syncEnd) {
            loadingBarCancel();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    /**
     * Input of only whitespace trims to empty and gets an error toast instead, so nothing is
     * posted and no loading bar is shown.
     */
    @OnClick(R.id.auth_user_response_Btn)
    public void onViewClicked() {
        String content = this.authUserResponse.getText().toString().trim();
        if (!TOOLS.isNullOrEmpty(content)) {
            loadingBarShow();
            DataSyncManager.getInstance().postUserResponse(content);
        } else {
            Toasty.error(this, "请填写一些内容,亲", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle bundle) {
        setContentView(R.layout.activity_auth_user_response);
        // ADJUST_PAN shifts the window up for the keyboard instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
