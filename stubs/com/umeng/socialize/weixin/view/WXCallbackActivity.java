package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for WXCallbackActivity of the Umeng share SDK (not served): the screen WeChat returns
 * to after a sign-in or share. No WeChat platform stands behind the stand-in, so it has nothing to
 * hand on and closes at once.
 */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
