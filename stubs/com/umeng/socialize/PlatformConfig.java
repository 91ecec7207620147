package com.umeng.socialize;

/**
 * Stands in for PlatformConfig of the Umeng share SDK (not served). No WeChat platform stands behind
 * this stand-in, so the app's key pair is taken and not kept.
 */
public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }
}
