/*
 * Loads the native library at class initialization and wraps its functions; getAuthKeyArr splits
 * the native key string on commas.
 */
package com.cyvivan.apk.key;

import android.content.Context;

public class JNIUtils {

    // 加载so,类加载的时候就加载
    static {
        System.loadLibrary("native-lib");
    }

    public native String stringFromJNI();
    public native String getAuthKey(Context context);

    public String[] getAuthKeyArr(Context context) {
        String strKey = getAuthKey(context);
        return strKey.split(",");
    }
}
