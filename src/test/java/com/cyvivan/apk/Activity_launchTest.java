/*
 * Robolectric tests of the start-up path. The launcher screen opens the guide on a first launch
 * and MainActivity on later ones. A screen created while the launch counter is zero sends the user
 * back through the launcher.
 */
package com.cyvivan.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class Activity_launchTest {

    @Before
    public void runFramesOnlyWhenTheClockIsAdvanced() {
        // The guide's comets blink forever, so idling with frames that advance the clock never ends.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Each call consumes one started intent, so a later call will not see the same start again.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheGuideWhoseStartButtonOpensTheBookshelf() {
        Activity launcher = AppTestSupport.launchApp();
        assertTrue(launcher instanceof Activity_launch);
        // The launcher finishes right after starting the next screen, so it does not stay on the
        // back stack.
        assertTrue(launcher.isFinishing());

        Activity guide = AppTestSupport.startNext();
        assertTrue(guide instanceof Activity_guide_v2);
        AppTestSupport.frames(100);
        TextView skip = guide.findViewById(R.id.guide_v2_skip);
        assertTrue(skip.isShown());
        assertEquals("跳过", skip.getText().toString());
        Button start = guide.findViewById(R.id.guide_v2_start);
        // Until the last page is reached, the start button is fully transparent.
        assertEquals(0f, start.getAlpha(), 0f);

        // The user scrolls to the last page, where the start button appears.
        HorizontalScrollView pages = guide.findViewById(R.id.guide_v2_scroll);
        // This offset is far beyond the content width; the scroll view clamps it to its furthest
        // position, which is the last page.
        pages.scrollTo(Integer.MAX_VALUE / 2, 0);
        AppTestSupport.frames(100);
        assertEquals(1f, start.getAlpha(), 0f);
        assertTrue(start.performClick());

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheBookshelfDirectly() {
        AppTestSupport.launchApp();
        // The first launch goes to the guide. The second launch in the same test sees the state
        // left by the first and goes straight to MainActivity.
        assertEquals(Activity_guide_v2.class.getName(), nextStarted().getComponent().getClassName());

        AppTestSupport.launchApp();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void screenCreatedInAProcessNotStartedByTheLauncherRestartsThroughIt() {
        // A zero counter stands for a process in which Activity_launch has not yet run.
        CyviVanApplication.launchCounter = 0;

        Activity guide = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_guide_v2.class));

        assertTrue(guide.isFinishing());
        Intent restart = nextStarted();
        assertEquals(Activity_launch.class.getName(), restart.getComponent().getClassName());
        // Masks out other flags so that only NEW_TASK and CLEAR_TASK, both of which must be set,
        // are checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The launcher it opens marks the process as started and carries on to the guide.
        AppTestSupport.start(restart);
        assertEquals(1, CyviVanApplication.launchCounter);
        assertEquals(Activity_guide_v2.class.getName(), nextStarted().getComponent().getClassName());
    }
}
