package com.umeng.socialize.shareboard;

/**
 * Stands in for SnsPlatform of the Umeng share SDK (not served): one entry of the share board.
 */
public class SnsPlatform {
    /** the keyword given to ShareAction.addButton, or the platform's name */
    public String mKeyword;

    public SnsPlatform(String keyword) {
        this.mKeyword = keyword;
    }
}
