package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.ContextUtil;

/**
 * Stands in for UMShareAPI of the Umeng share SDK (not served). No sign-in platform stands behind
 * it: a third-party sign-in starts and then fails through its listener, and never signs in.
 * get(Context) hands the application context on to ContextUtil.
 */
public class UMShareAPI {
    /** the action reported to UMAuthListener for getPlatformInfo (fetching the user's profile) */
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        ContextUtil.setContext(context);
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) return;
        listener.onStart(platform);
        listener.onError(platform, ACTION_GET_PROFILE, new Throwable(platform + ": sign-in is not available"));
    }

    public void setShareConfig(UMShareConfig config) {
    }

    /** No platform activity is ever started, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Nothing is held for an activity, so there is nothing to release. */
    public void release() {
    }
}
