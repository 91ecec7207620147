package com.cyvivan.apk.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Thin holder of a Toast, kept so that the toast shown last can be cancelled before the next one.
 */
public class Boast {

    private final Toast internalToast;

    private Boast(Toast toast) {
        internalToast = toast;
    }

    public static Boast makeText(Context context, String text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        internalToast.show();
    }

    public void cancel() {
        internalToast.cancel();
    }
}
