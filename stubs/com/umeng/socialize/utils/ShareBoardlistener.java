package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

/**
 * Stands in for ShareBoardlistener of the Umeng share SDK (not served): a tap on the share board.
 * share_media is null when a custom button (ShareAction.addButton) was tapped.
 */
public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
