package com.umeng.socialize;

/**
 * Stands in for UMShareConfig of the Umeng share SDK (not served): options for UMShareAPI.
 */
public class UMShareConfig {
    private boolean needAuthOnGetUserInfo;

    public UMShareConfig isNeedAuthOnGetUserInfo(boolean need) {
        this.needAuthOnGetUserInfo = need;
        return this;
    }
}
