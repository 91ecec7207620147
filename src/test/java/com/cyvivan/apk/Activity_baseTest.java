/*
 * Robolectric test that sends a permission request to the guide screen over RxBus, denies every
 * permission asked for, and checks the exact toast text shown afterwards.
 */
package com.cyvivan.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kw.rxbus.RxBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import event.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class Activity_baseTest {

    @Test
    public void deniedPermissionsRequestedOverTheBusAreNamedToTheUser() {
        // The guide animates without end (see Activity_launchTest).
        ShadowChoreographer.setPaused(true);
        Activity screen = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_guide_v2.class));
        Map<String, Object> request = new HashMap<>();
        request.put("name", screen.toString());
        request.put("permissions", new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        RxBus.getDefault().post(new MessageEvent(R.string.notify_requestPermissions, request));
        // With frames paused, the first layout's barrier holds the bus delivery until a frame runs.
        AppTestSupport.frames(100);
        // A null here means the bus event never led the screen to ask for permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(asked);
        // Answers with the same request code and permission list the screen asked for, denying
        // both, as the system would.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppTestSupport.frames(100);

        // Compares the whole toast text, so both denied permissions must be named, in this order
        // and with this separator.
        assertEquals("无权限\n照相机权限,本地读写权限", ShadowToast.getTextOfLatestToast());
    }
}
