/*
 * Gives WeChat a callback activity here, inheriting all behaviour from WXCallbackActivity.
 */
package com.cyvivan.apk.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
