package com.umeng.socialize.utils;

import android.content.Context;

/**
 * Stands in for ContextUtil of the Umeng share SDK (not served): holds the application context that
 * the app hands the SDK first (through UMShareAPI.get), for code that has no context of its own.
 */
public class ContextUtil {
    private static Context context;

    public static void setContext(Context c) {
        if (context == null && c != null) {
            context = c.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }
}
