package cn.bingoogolapple.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Stands in for QRCodeView of BGAQRCode-Android (cn.bingoogolapple:bga-qrcode-core, not served): a
 * camera scanner view. The host has no camera to decode from, so a scanned text reaches the
 * delegate only through onScanned(String), and only while the camera is open and spotting, as a
 * decoded frame would. Opening the camera fails through the delegate without the CAMERA permission.
 */
public abstract class QRCodeView extends RelativeLayout {
    private Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Opens the camera preview; nothing is decoded until spotting starts. */
    public void startCamera() {
        if (cameraOpen) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (delegate != null) delegate.onScanQRCodeOpenCameraError();
            return;
        }
        cameraOpen = true;
    }

    /** Stops decoding and closes the camera. */
    public void stopCamera() {
        stopSpotAndHiddenRect();
        cameraOpen = false;
    }

    /** Opens the camera if needed, shows the scan box and starts decoding. */
    public void startSpotAndShowRect() {
        startCamera();
        spotting = true;
    }

    public void stopSpotAndHiddenRect() {
        spotting = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /** A code was read in front of the camera: the delegate gets its text while the view is scanning. */
    public void onScanned(String result) {
        if (cameraOpen && spotting && delegate != null) {
            delegate.onScanQRCodeSuccess(result);
        }
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }
}
