/*
 * Checks that the saved day/night setting decides the theme the app applies when it starts. The
 * helper writes the setting through DataSyncManager, runs the application's onCreate again, opens
 * the guide screen and reads the resolved BG colour. The test expects the dark 0xFF1E1E1E
 * background for setting 2 and white for setting 1.
 */
package com.cyvivan.apk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cyvivan.apk.db.DataSyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class CyviVanApplicationTest {

    @Before
    public void runFramesOnlyWhenTheClockIsAdvanced() {
        // The guide animates without end (see Activity_launchTest).
        ShadowChoreographer.setPaused(true);
    }

    /** Saves the day/night setting as the night-mode prompt does, starts the app again and returns its background colour. */
    private static int backgroundAfterRestartWith(int nightDaySetting) {
        CyviVanApplication app = (CyviVanApplication) RuntimeEnvironment.getApplication();
        DataSyncManager.getInstance().setThemeMode(app.getString(R.string.HT_APPSetting_NightDay), nightDaySetting);
        // Calling onCreate by hand makes the application start over with the value just written.
        app.onCreate();
        Activity screen = AppTestSupport.start(new Intent(app, Activity_guide_v2.class));
        // Reading the colour through the started screen's resources and theme gives whichever day
        // or night colour that theme selects.
        return screen.getResources().getColor(R.color.BG, screen.getTheme());
    }

    @Test
    public void screensUseTheNightColoursOnlyWhenNightIsTheSavedSetting() {
        assertEquals(0xFF1E1E1E, backgroundAfterRestartWith(2));
        assertEquals(0xFFFFFFFF, backgroundAfterRestartWith(1));
    }
}
