/*
 * Robolectric tests of the fingerprint lock screen. Each test starts from the device that device()
 * prepares, then opens Activity_touchID directly. It then drives the shadow fingerprint manager or
 * the back key and checks whether the screen finishes. A matching finger finishes the screen. Back
 * and a failed match leave it open with a retry message. With no enrolled finger, a toast appears
 * and back does leave.
 */
package com.cyvivan.apk.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Activity_touchIDTest {

    /**
     * The shadow of the app's FingerprintManager. Tests use it to change enrollment before the
     * lock opens and to fire authentication results after it opens.
     */
    private ShadowFingerprintManager fingerprints;

    /** A device with a secure lock screen, a fingerprint reader and one enrolled finger. */
    @Before
    public void device() {
        Context app = RuntimeEnvironment.getApplication();
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);
        AppTestSupport.loginNewUser();
    }

    private static Activity openLock() {
        // As MainActivity opens it when the fingerprint setting is on.
        return AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), Activity_touchID.class));
    }

    @Test
    public void matchingFingerprintUnlocks() {
        Activity lock = openLock();
        assertFalse(lock.isFinishing());

        fingerprints.authenticationSucceeds();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void backAndWrongFingersDoNotUnlock() {
        Activity lock = openLock();
        // A full back press needs the down event and then the up event, because the platform acts
        // on an up that follows a tracked down.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs queued main-looper work, so a finish posted by the back handling would already have
        // happened before the check.
        AccountSteps.idle();
        assertFalse(lock.isFinishing());

        fingerprints.authenticationFails();
        assertEquals("指纹认证失败，请再试一次", ((TextView) lock.findViewById(R.id.touch_id_info_tv)).getText().toString());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void withoutAnEnrolledFingerprintBackLeavesTheLock() {
        // Enrollment is set to zero before openLock because the screen checks it as it opens,
        // which is when the toast is shown.
        fingerprints.setDefaultFingerprints(0);
        Activity lock = openLock();
        assertEquals("您至少需要在系统设置中添加一个指纹", ShadowToast.getTextOfLatestToast());

        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AccountSteps.idle();
        assertTrue(lock.isFinishing());
    }
}
