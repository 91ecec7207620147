package com.cyvivan.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (not part of `mvn test`): starts the server stand-in, then the app under
 * Robolectric through the manifest's launch intent, follows the activities it opens and prints
 * each screen it stops on with the texts visible on it. On a fresh install that is the guide; there
 * the user scrolls to the last page and taps its start button, and the bookshelf opens Login, as no
 * one is signed in.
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
        screen = follow(screen);
        System.out.println("first screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView(), 1f);
        if (screen instanceof Activity_guide_v2) {
            screen.<HorizontalScrollView>findViewById(R.id.guide_v2_scroll).scrollTo(Integer.MAX_VALUE / 2, 0);
            AppTestSupport.frames(100);
            Button start = screen.findViewById(R.id.guide_v2_start);
            System.out.println("tapped on the guide's last page: " + start.getText());
            start.performClick();
            screen = follow(screen);
            System.out.println("next screen: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView(), 1f);
        }
    }

    /** Starts each activity the app asks for, letting a second pass on each, until it asks for none; returns the last one. */
    private static Activity follow(Activity screen) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            screen = AppTestSupport.start(next);
            System.out.println("opened: " + screen.getClass().getName());
            AppTestSupport.frames(1000);
        }
        return screen;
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
        } else if (view instanceof TextView && ((TextView) view).getHint() != null && ((TextView) view).getHint().length() > 0) {
            System.out.println("  " + idName(view) + "[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), shown);
            }
        }
    }
}
