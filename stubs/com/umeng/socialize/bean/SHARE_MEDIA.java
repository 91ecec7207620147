package com.umeng.socialize.bean;

/**
 * Stands in for SHARE_MEDIA of the Umeng share SDK (com.umeng.socialize, not served): the share and
 * sign-in platforms the app names.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA
}
