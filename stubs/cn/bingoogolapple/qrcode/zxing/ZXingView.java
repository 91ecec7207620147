package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * Stands in for ZXingView of BGAQRCode-Android (cn.bingoogolapple:bga-qrcode-zxing, not served): the
 * concrete scanner view a layout names (Activity_scan looks up R.id.qrcode_zxing as a QRCodeView).
 */
public class ZXingView extends QRCodeView {
    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
