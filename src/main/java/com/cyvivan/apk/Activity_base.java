/*
 * Abstract base for the app's activities. onCreate restarts the whole app through Activity_launch
 * when CyviVanApplication.launchCounter is not 1. Otherwise it runs the subclass's
 * setUpViewAndData, applies the saved orientation and records the keyboard type. A call to
 * setContentView(int) binds ButterKnife views, subscribes to RxBus MessageEvents on the main
 * thread and colors the status bar. Each event is checked for loading-bar text and permission
 * requests, then handed to getMsgDone. Theme and orientation changes go through a ConfirmPopup
 * that saves the setting and restarts the app, and both onPause (when finishing) and onDestroy
 * call destroy, which cleans up once.
 */
package com.cyvivan.apk;
import com.kw.rxbus.RxBus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tbruyelle.rxpermissions3.RxPermissions;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Map;


import event.MessageEvent;
import event.MessageListener;

import io.reactivex.functions.Consumer;

/**
 * 应用主题Activity基类
 */
public abstract class Activity_base extends RxAppCompatActivity implements MessageListener {

    /**
     * Created together with loadBuilder on the first loadingBarShow and reused afterwards;
     * loadingBarSetMsg writes text through the builder, so it needs both to be non-null.
     */
    private LoadingDialog dialog;
    private LoadingDialog.Builder loadBuilder;
    /**
     * Set only by setContentView(int); it stays null when a subclass never calls that overload,
     * and destroy checks for this.
     */
    protected Unbinder mBinder;
    /**
     * Reassigned by every call to setEnableNightMode or setScreenRotateMode; their click handlers
     * dismiss the popup through this field.
     */
    public ConfirmPopup mPopCommitWin;//切换夜间或者方向切换的确认对话框
    /**
     * Makes destroy run its cleanup at most once although both onPause and onDestroy call it; the
     * delayed orientation prompt also checks it before showing.
     */
    private boolean isDestroyed = false;
    protected RxBus rxBus;
    /**
     * Subscription from subscribeEvent, passed to RxBus.unregister in destroy.
     */
    public Disposable disposable;
    /**
     * Last keyboard type seen, first read in onCreate and updated in onConfigurationChanged, so
     * the attach/detach toast appears only on a real change.
     */
    private int defKeyboardType;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //返回时屏蔽触摸事件,onResume 中恢复
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Application被系统回收后的初始化动作。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //重要!!!! 判断当前程序是否被系统回收后被系统重启活动.
        if (CyviVanApplication.launchCounter != 1) {
            // The framework requires super.onCreate even on this path; the activity then finishes
            // at once and Activity_launch takes over the restart.
            super.onCreate(savedInstanceState);
            Log.e("AppDebug", "Application被系统回收,当前页面 ------> " + getClass().getName());
            Activity_launch.restartApp(this);
            finish();
            return;
        }
        // Subclass setup and the orientation request both run before super.onCreate.
        setUpViewAndData(savedInstanceState);
        setScreenOrientation();
        super.onCreate(savedInstanceState);
        defKeyboardType = getResources().getConfiguration().keyboard;
    }

    /**
     * Runs only on a normal launch, never on the restart path, and receives the same saved state
     * that onCreate got.
     */
    protected abstract void setUpViewAndData(@Nullable Bundle savedInstanceState);

    //需要动态申请权限的地方，把申请权限的消息传递到 baseActivity 统一点击按钮的响应
    private void requestPermissions(Map<String, Object> map) {
        // The map must carry "name", the requesting activity's toString(), and "permissions", a
        // String array.
        String name = (String) map.get("name");
        String[] permissions = (String[]) map.get("permissions");
        // Every subscribed activity receives the same event, so this check leaves the request to
        // the one activity it names.
        if (!name.equals(this.toString()))
            return;
        // RxPermissions emits one boolean, true only when all requested permissions are granted;
        // on denial the toast lists every requested permission, e.g. CAMERA plus
        // WRITE_EXTERNAL_STORAGE gives "照相机权限,本地读写权限".
        new RxPermissions(this).request(permissions).subscribe(granted -> {
            if (!granted) {
                String msg = "";
                for (int i = 0; i < permissions.length; i++) {
                    // Known permissions get Chinese labels; any other is appended by its raw name.
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        msg += "本地读写权限";
                    else if (permissions[i].equals(Manifest.permission.READ_MEDIA_IMAGES))
                        msg += "本地相册读写权限";
                    else if (permissions[i].equals(Manifest.permission.CAMERA))
                        msg += "照相机权限";
                    else
                        msg += permissions[i];
                    // A comma separates entries, with none after the last.
                    if (i != permissions.length - 1)
                        msg += ",";
                }
                DataSyncManager.getInstance().showToast("无权限\n" + msg, DataSyncManager.TOAST_ERROR);
            }
        });
    }

    /**
     * 订阅消息
     */
    private void subscribeEvent() {
        // All MessageEvents posted on RxBus arrive here on the main thread; the two built-in codes
        // are handled first, and then every event, those two included, goes to getMsgDone.
        disposable = RxBus.getInstance().subscribe(MessageEvent.class, AndroidSchedulers.mainThread(), new Consumer<MessageEvent>() {
            @Override
            public void accept(MessageEvent messageEvent) {
                if (messageEvent.getCode() == R.string.notify_loading_bar_msg) {
                    loadingBarSetMsg((String) messageEvent.getData());
                } else if (messageEvent.getCode() == R.string.notify_requestPermissions) {
                    // Only Map payloads are treated as permission requests; other data still
                    // reaches getMsgDone.
                    if (messageEvent.getData() instanceof Map)
                        requestPermissions((Map<String, Object>) messageEvent.getData());
                }
                getMsgDone(messageEvent);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Log.e("AppDebug", "消息处理异常 ------> " + Activity_base.this.getClass().getName(), e);
                // An error ends the Rx subscription, so a new one is made to keep receiving
                // events, and it replaces the disposable field.
                subscribeEvent();
            }
        });
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isInMultiWindowMode) {
            Log.d("AppDebug", "进入 分屏 or 窗口 模式");
        } else {
            Log.d("AppDebug", "退出 分屏");
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a state restore in split-screen or windowed mode the whole app is restarted rather
        // than rebuilding this screen.
        if (isInMultiWindowMode()) {
            Log.d("AppDebug", "重新启动");
            DataSyncManager.getInstance().restartApp();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 判断当前是横屏还是竖屏： ORIENTATION_PORTRAIT（竖屏）  ORIENTATION_LANDSCAPE（横屏）
        int orientation = newConfig.orientation;
        // Each orientation change offers the opposite one: landscape asks about portrait and
        // portrait about landscape; other values ask nothing.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setOrientationAsk("需要切换为竖屏模式吗 ?");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setOrientationAsk("需要切换为横屏模式吗 ?");
        }
        // QWERTY means a keyboard was attached and NOKEYS that it was removed; any other new type
        // is recorded without a toast.
        if (defKeyboardType != newConfig.keyboard) {
            if (newConfig.keyboard == Configuration.KEYBOARD_QWERTY) {
                DataSyncManager.getInstance().showToast("键盘接入", DataSyncManager.MSG_TYPE_SUCCESS);
            } else if (newConfig.keyboard == Configuration.KEYBOARD_NOKEYS) {
                DataSyncManager.getInstance().showToast("键盘断开", DataSyncManager.TOAST_ERROR);
            }
            defKeyboardType = newConfig.keyboard;
        }

    }

    private void setOrientationAsk(String str) {
        // Prompts only on tablets as judged by TOOLS.isPad, and only when
        // DataSyncManager.consumeFlag accepts a key built from this name and the current
        // date-time.
        if (!TOOLS.isPad(getBaseContext()))
            return;
        if (!DataSyncManager.getInstance().consumeFlag("setOrientationAsk" + TOOLS.getNowDateTime()))
            return;
        Handler handler = new Handler();
        // Shown 100 ms later and skipped once destroy has run or the activity is finishing, so the
        // popup is never attached to a closing window.
        handler.postDelayed(() -> {
            //防止死在桌面
            if (!isDestroyed && !isFinishing()) {
                setScreenRotateMode(str);
            }
        }, 100);
    }

    /**
     * 改变状态栏背景色
     */
    public void setStatusBarColor(int color) {
        //只是当前Activity状态栏颜色变化，其他页面不受影响(标志位的设置)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        /*
         * 设置FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS标志，该标志的含义在于
         * 指定该Window负责绘制状态栏的背景
         */
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // 让状态栏里的系统图标显示为深色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifts the touch block set in onBackPressed for the case where the activity comes back
        // instead of closing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Paired with MobclickAgent.onPause in onPause for Umeng session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // A finishing activity is cleaned up already at pause; isDestroyed stops the later
        // onDestroy call from repeating the work.
        if (this.isFinishing())
            destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding, event subscription and status bar color are tied to this overload after the
        // layout is inflated, not to onCreate; a subclass that uses another setContentView
        // overload gets none of them.
        mBinder = ButterKnife.bind(this);
        subscribeEvent();
        setStatusBarColor(getBaseContext().getResources().getColor(R.color.BG));
    }

    /**
     * 处理消息
     */
    public abstract void getMsgDone(MessageEvent messageEvent);


    public boolean isNightMode() {
        DataSyncManager DSM = DataSyncManager.getInstance();
        return DSM.isNightMode();
    }

    @Override
    public void loadingBarShow() {
        // The dialog is built once; it ignores back and outside touches, so only loadingBarCancel
        // closes it.
        if (TOOLS.isNullOrEmpty(dialog)) {
            loadBuilder = new LoadingDialog.Builder(this)
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
            dialog = loadBuilder.create();
        }
        dialog.show();
    }

    public void loadingBarSetMsg(String msg) {
        // Before the first loadingBarShow, or for an empty message, the text is dropped without
        // notice.
        if (TOOLS.isNullOrEmpty(dialog) || TOOLS.isNullOrEmpty(loadBuilder))
            return;
        if (!TextUtils.isEmpty(msg))
            loadBuilder.updateMessage(msg);
    }

    @Override
    public void loadingBarCancel() {
        if (!TOOLS.isNullOrEmpty(dialog))
            dialog.cancel();
    }

    /**
     * 设定夜间、白天模式
     */
    public void setEnableNightMode(boolean nightMode) {
        // Confirm stores theme mode 2 for night or 1 for day under the HT_APPSetting_NightDay key,
        // then restarts the app so every screen picks up the theme; cancel only closes the popup.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel: {//取消
                        mPopCommitWin.dismiss();
                        break;
                    }
                    case R.id.pop_commit_commit: {//提交
                        //保存设定
                        if (nightMode)
                            DataSyncManager.getInstance().setThemeMode(getResources().getString(R.string.HT_APPSetting_NightDay), 2);
                        else
                            DataSyncManager.getInstance().setThemeMode(getResources().getString(R.string.HT_APPSetting_NightDay), 1);
                        // The restart is posted with a 200 ms delay, so the dismiss below runs
                        // first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataSyncManager.getInstance().restartApp();
                            }
                        }, 200);
                        mPopCommitWin.dismiss();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.setMessage("切换显示需要重启软件");
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * 设置竖向显示还是横向显示
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setScreenOrientation() {
        //获取保存设定为竖向还是横向
        boolean type = (Boolean) DataSyncManager.getInstance().getSpValue(getString(R.string.HT_APPSetting_DP_SCREEN_ROTATE), true);
        // The stored setting defaults to true, meaning portrait; sensor portrait lets the device
        // turn between the two upright directions.
        if (type) {//竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            return;
        }
        // Landscape is requested only when system auto-rotate is on (ACCELEROMETER_ROTATION equals
        // 1); otherwise no orientation is requested, and a conflict toast appears when consumeFlag
        // allows it.
        boolean rotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (rotate) {//屏幕旋转打开
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {//屏幕旋转关闭
            if (DataSyncManager.getInstance().consumeFlag("setScreenOrientation.TOAST_TYPE_NOR")) {
                DataSyncManager.getInstance().showToast("你设置了横屏模式\n却禁止了系统旋屏", DataSyncManager.MSG_TYPE_CONFLICT);
            }
        }
    }

    /**
     * 切换方向
     */
    public void setScreenRotateMode(String str) {
        // Confirm flips the stored rotate setting, shows the loading bar and restarts the app
        // after 300 ms, so the next onCreate applies the new orientation through
        // setScreenOrientation.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel: {//取消
                        mPopCommitWin.dismiss();
                        break;
                    }
                    case R.id.pop_commit_commit: {//提交
                        //保存设定
                        DataSyncManager.getInstance().toggleScreenRotate();
                        loadingBarShow();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataSyncManager.getInstance().restartApp();
                            }
                        }, 300);
                        mPopCommitWin.dismiss();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.setMessage(str);
        mPopCommitWin.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    // Public because the platform's Context declares a public destroy() (hidden in the SDK jar).
    public void destroy() {
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        if (mBinder != null) {
            mBinder.unbind();
        }
        // Stops event delivery to this activity and releases the Umeng share resources held for
        // it.
        RxBus.getInstance().unregister(disposable);
        UMShareAPI.get(this).release();
    }
}
