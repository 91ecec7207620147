package com.cyvivan.apk;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * Description:微博回调分享
 * @see android.app.Activity
 *
 */
public class WBShareActivity extends WBShareCallBackActivity {

}
