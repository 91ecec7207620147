package com.cyvivan.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (not part of `mvn test`): starts the server stand-in, then the app under
 * Robolectric through the manifest's launch intent, follows the activities it opens and prints
 * the screen it stops on with the texts visible on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("server stand-in: " + AppTestSupport.server().baseUrl());
        // Frames run only as time is let pass below: the guide animates without end.
        ShadowChoreographer.setPaused(true);
        Activity screen = AppTestSupport.launchApp();
        System.out.println("launched: " + screen.getClass().getName());
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            screen = AppTestSupport.start(next);
            System.out.println("opened: " + screen.getClass().getName());
        }
        AppTestSupport.frames(1000);
        System.out.println("first screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView(), 1f);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId()) + ": ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void printTexts(View view, float alpha) {
        float shown = alpha * view.getAlpha();
        if (view.getVisibility() != View.VISIBLE || shown <= 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + idName(view) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), shown);
            }
        }
    }
}
