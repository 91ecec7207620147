/*
 * Scans a QR code with the camera and, after the user confirms in a popup, sends the scanned text
 * to DataSyncManager as a web login confirmation. The outcome comes back as a message event in
 * getMsgDone, which hides the loading bar and, for the two login result ids, shows a toast and
 * closes the screen. qrCodeView is assigned in setUpViewAndData, so that must run before onStart,
 * onStop or onDestroy use it. Spotting restarts in onStart and the camera stops in onStop, while
 * the scanner view is released in onDestroy.
 */
package com.cyvivan.apk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.db.DataSyncManager;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

public class Activity_scan extends Activity_base implements QRCodeView.Delegate {
    private QRCodeView qrCodeView;

    @Override
    public void getMsgDone(MessageEvent event){
        // The loading bar is cancelled for every event, but only the two login result ids close
        // the screen; other ids leave it open.
        loadingBarCancel();
        if (event.getMsgId()== R.string.notify_scanLoginDone){
            Toasty.success(this,"已在网页上登录",Toast.LENGTH_SHORT).show();
            finish();
        }else if (event.getMsgId()== R.string.notify_scanLoginErr){
            Toasty.error(this,"登录不成功",Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan);
        qrCodeView=findViewById(R.id.qrcode_zxing);
        qrCodeView.setDelegate(this);

        // A denied camera permission is only reported with an error toast; setup continues either
        // way.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            DataSyncManager.getInstance().showToast("摄像头权限被永久拒绝了",DataSyncManager.TOAST_ERROR);
        }

    }

    int attemptCount = 0;

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Plays the default notification sound as feedback that a code was read.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), notification);
        rt.play();
        // Scanning is stopped before the popup opens, so no more results arrive while the user
        // decides.
        qrCodeView.stopCamera();
        qrCodeView.stopSpotAndHiddenRect();

        // Confirming sends the scanned text and shows the loading bar until getMsgDone receives
        // the result.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_commit:
                        DataSyncManager.getInstance().confirmScanLogin(result);
                        loadingBarShow();
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    default:
                }
            }});
        ((ConfirmPopup) mPopCommitWin).setTitle("登录 网页版");
        View parent = ((ViewGroup) this.getWindow().getDecorView());
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // This replaces the cancel button's listener, so cancelling also restarts the camera and
        // the scan frame instead of only closing the popup.
        Button btnCancel = (Button) (mPopCommitWin.getContentView().findViewById(R.id.pop_commit_cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCodeView.startCamera();
                qrCodeView.startSpotAndShowRect();
                mPopCommitWin.dismiss();
            }
        });

        Toasty.normal(this,"请确认",Toast.LENGTH_SHORT).show();
        return;
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Spotting resumes every time the activity becomes visible, which pairs with stopping the
        // camera in onStop.
        qrCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The scanner view releases its own resources before the activity is torn down.
        qrCodeView.onDestroy();
        super.onDestroy();
    }
}
