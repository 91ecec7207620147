/*
 * Platforms and custom buttons are kept in the order they were added. open() spreads them over
 * three parallel lists, so the dialog's tap index picks the matching SnsPlatform and SHARE_MEDIA,
 * which is null for a button. setPlatform, setCallback and withMedia only store their values.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for ShareAction of the Umeng share SDK (not served). open() shows the share board as a
 * plain list (the platforms, then the custom buttons) and hands a tap to the board listener; no
 * platform stands behind share(), so it reports through its listener that sharing is not available.
 */
public class ShareAction {
    private final Activity activity;
    private final List<SHARE_MEDIA> displayList = new ArrayList<>();
    /** custom buttons: {showword, keyword} */
    private final List<String[]> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private UMWeb media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList.clear();
        displayList.addAll(Arrays.asList(list));
        return this;
    }

    /**
     * The icon and grayicon arguments are dropped here, whereas the Umeng SDK shows them on its
     * share board.
     */
    public ShareAction addButton(String showword, String keyword, String icon, String grayicon) {
        buttons.add(new String[]{showword, keyword});
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public void open() {
        final List<String> labels = new ArrayList<>();
        final List<SnsPlatform> entries = new ArrayList<>();
        final List<SHARE_MEDIA> medias = new ArrayList<>();
        for (SHARE_MEDIA m : displayList) {
            labels.add(m.name());
            entries.add(new SnsPlatform(m.name()));
            medias.add(m);
        }
        for (String[] b : buttons) {
            labels.add(b[0]);
            entries.add(new SnsPlatform(b[1]));
            medias.add(null);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (boardListener != null) {
                        boardListener.onclick(entries.get(which), medias.get(which));
                    }
                })
                .show();
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public void share() {
        if (callback == null) return;
        callback.onStart(platform);
        callback.onError(platform, new Throwable(platform + ": sharing is not available"));
    }
}
