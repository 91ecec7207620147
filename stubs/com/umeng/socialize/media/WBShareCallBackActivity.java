package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for WBShareCallBackActivity of the Umeng share SDK (not served): the screen Weibo
 * returns to after a share. No Weibo platform stands behind the stand-in, so it has nothing to hand
 * on and closes at once.
 */
public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
