/*
 * Signs a new user in, opens the user home screen, taps its quick-start entry and checks the help
 * screen that opens. Its WebView must have been given the page as HTML through
 * loadDataWithBaseURL, with the bundled asset folder as base, a head script that hands the page
 * its data, the expected texts and the page's own script object. The error view must stay hidden.
 */
package com.cyvivan.apk.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Activity_QuickstartTest {

    @Test
    public void quickStartHelpShowsTheBundledPagesWithTheirData() {
        AppTestSupport.loginNewUser();
        // The home screen is started only once someone is logged in, so loginNewUser comes first.
        Activity home = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_userHome.class));
        home.findViewById(R.id.userhome_quickstart).performClick();

        // startNext starts the activity the tap asked for and returns it.
        Activity help = AppTestSupport.startNext();
        assertTrue(help instanceof Activity_Quickstart);
        WebView web = help.findViewById(R.id.quickstart_webview);
        // This reads the last loadDataWithBaseURL call the shadow recorded, not a loadUrl call.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // With this base, relative links and scripts in the page resolve inside the app's assets
        // folder.
        assertEquals("file:///android_asset/vendor/quickstart/", page.baseUrl);
        // The page gets the step list and the detail text before its own script runs.
        assertTrue(page.data.contains("<head><script>window.quickstartNative="));
        assertTrue(page.data.contains("快速上手"));
        assertTrue(page.data.contains("常见问题"));
        assertTrue(page.data.contains("window.Quickstart"));
        assertEquals(View.GONE, help.findViewById(R.id.quickstart_error).getVisibility());
    }
}
