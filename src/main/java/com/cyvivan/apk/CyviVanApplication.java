/*
 * Sets up process-wide state at startup: it hands the application context to the DataSyncManager
 * singleton, picks the default AppCompat night mode from a stored setting, and turns foreground
 * and background switches into RxBus MessageEvents that other components can receive.
 */
package com.cyvivan.apk;
import com.kw.rxbus.RxBus;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.AppFrontBackHelper;


import event.MessageEvent;

public class CyviVanApplication extends Application {
    public static final int MODE_DAY_SETTING = 0;
    public static final int MODE_NIGHT_SETTING = 1;

    public static int launchCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化全局context
        DataSyncManager.getInstance().context= this.getApplicationContext();
        applyNightMode();
        registerAppStatusListener();
    }

    private void applyNightMode() {
        // Reads the setting stored under the key from the HT_APPSetting_NightDay string resource,
        // falling back to MODE_DAY_SETTING (0) when nothing is stored.
        int nightModeSetting = (int) DataSyncManager.getInstance().getSpValue(
                getResources().getString(R.string.HT_APPSetting_NightDay),
                MODE_DAY_SETTING);
        if (nightModeSetting != MODE_NIGHT_SETTING && nightModeSetting != MODE_DAY_SETTING) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void registerAppStatusListener() {
        AppFrontBackHelper helper = new AppFrontBackHelper();
        // Each switch posts an event whose type is a string resource ID, so subscribers compare
        // getType() with notify_app_onFront or notify_app_onBack; the text is only a note.
        helper.register(this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_app_onFront, "应用已恢复"));
            }

            @Override
            public void onBack() {
                RxBus.getDefault().post(new MessageEvent(R.string.notify_app_onBack, "应用已切到后台"));
            }
        });
    }
}
