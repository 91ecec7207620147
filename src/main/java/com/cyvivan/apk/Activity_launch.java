package com.cyvivan.apk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.db.DataSyncManager;

/**
 * 启动页: the launcher. Marks the process as started through it (Activity_base restarts every
 * other way in through restartApp), hands the share SDK the application context, and opens the
 * guide on the first launch and the bookshelf after it.
 */
public class Activity_launch extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyviVanApplication.launchCounter = 1;
        UMShareAPI.get(getApplicationContext());
        // The flag reads true only once, so the guide is shown on the first launch alone.
        if (DataSyncManager.getInstance().consumeFlag("Activity_launch.showGuide")) {
            startActivity(new Intent(this, Activity_guide_v2.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Starts the app over through the launcher, in a new task that replaces the current one.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, Activity_launch.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
