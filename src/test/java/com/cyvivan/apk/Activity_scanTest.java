package com.cyvivan.apk;

import static com.cyvivan.apk.AppTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvivan.apk.db.DataSyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import stubserver.StubServer;

/**
 * Web-version login: the shelf's avatar menu "[网页版]" opens the scanner, a code shown by the web
 * login page is scanned and confirmed, and the server stand-in logs that web session in.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_scanTest {

    private StubServer server;
    private DataSyncManager dsm;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.loginNewUser();
        dsm = DataSyncManager.getInstance();
        AppTestSupport.waitFor(() -> !dsm.isInitialized());
        idle();
        // The device's notification sound, which the scanner plays on a read code.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shelf's avatar, then "[网页版]" in its menu; returns the next started activity's intent. */
    private static Intent chooseWebVersion() {
        MainActivity shelf = (MainActivity) AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(shelf.avatarImg.performClick());
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(menu.getContentView(), "[网页版]").performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Holds the code in front of the camera and taps the confirm popup's commit button. */
    private static void scanAndConfirm(Activity scan, String code) {
        ((QRCodeView) scan.findViewById(R.id.qrcode_zxing)).onScanned(code);
        idle();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(confirm.isShowing());
        confirm.getContentView().findViewById(R.id.pop_commit_commit).performClick();
        idle();
    }

    @Test
    public void scannedCodeLogsTheWebSessionIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = AppTestSupport.start(chooseWebVersion());
        assertTrue(scan instanceof Activity_scan);

        String code = server.createScanCode();
        scanAndConfirm(scan, code);

        AppTestSupport.waitFor(scan::isFinishing);
        assertEquals("已在网页上登录", ShadowToast.getTextOfLatestToast());
        assertEquals(dsm.getUserInfo().getUuid(), server.scanCodeUser(code));
    }

    @Test
    public void unknownCodeFailsAndCameraIsAskedFirst() {
        // Without the camera permission the menu asks for it and opens no scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, chooseWebVersion().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = AppTestSupport.start(chooseWebVersion());
        scanAndConfirm(scan, "https://example.com/not-a-login-code");

        AppTestSupport.waitFor(scan::isFinishing);
        assertEquals("登录不成功", ShadowToast.getTextOfLatestToast());
    }
}
