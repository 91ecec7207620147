/*
 * Drives Activity lifecycles through Robolectric and records, in order, the onFront and onBack
 * calls an AppFrontBackHelper makes once registered on the application. One test takes a single
 * screen to the background and back. The other moves between two screens in the order Android uses
 * and expects no calls at all. register runs before each test so the listener sees every lifecycle
 * step that test causes.
 */
package com.cyvivan.apk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppFrontBackHelperTest {

    /**
     * JUnit creates a new test instance per test method, so each test starts with its own empty
     * list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void register() {
        // The helper is registered on the application, so it observes every Activity built
        // afterwards.
        new AppFrontBackHelper().register(RuntimeEnvironment.getApplication(), new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                events.add("front");
            }

            @Override
            public void onBack() {
                events.add("back");
            }
        });
    }

    @Test
    public void reportsBackWhenTheScreenLeavesAndFrontWhenItReturns() {
        // setup() creates, starts and resumes the screen, and the first visible screen is reported
        // as front.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("front"), events);

        // Stopping the only screen leaves none started, which is reported as back.
        screen.pause().stop();
        assertEquals(List.of("front", "back"), events);

        screen.restart().start().resume();
        assertEquals(List.of("front", "back", "front"), events);
    }

    @Test
    public void movingBetweenScreensOfTheAppReportsNothing() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Drops the front event caused by opening the first screen, so only the switch itself is
        // checked.
        events.clear();

        // Android starts the next screen before it stops the one that opened it, and on the way
        // back starts the first again before it stops the second.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        second.pause();
        first.restart().start().resume();
        // Destroying the second screen after the first is back in front must not report anything
        // either.
        second.stop().destroy();

        assertEquals(List.of(), events);
    }
}
