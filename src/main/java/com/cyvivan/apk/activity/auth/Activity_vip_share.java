/*
 * An invitation screen for VIP membership, where a button shares a personal invitation link and
 * the VIP expiry is shown only to VIP users. onCreate inflates the layout, binds the views, wires
 * the share button to shareInvitation and sets up the expiry label. shareInvitation builds the
 * link from the server URL and the current user's UUID, then opens a share board with five social
 * platforms and an extra copy button. Copy puts the link on the clipboard. A platform choice
 * shares a web card and reports only errors and cancellations. The back key closes the screen with
 * an exit animation.
 */
package com.cyvivan.apk.activity.auth;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ContextUtil;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.users;

import es.dmoral.toasty.Toasty;

public class Activity_vip_share extends Activity {
    @BindView(R.id.vip_share_bt)
    Button vipShareBt;
    @BindView(R.id.vip_last_title)
    TextView vipLastTitle;

    /**
     * The link is built once for each call and captured as a final local, so the copy button and
     * every platform share send the same string; for a user UUID of "abc" it is the serverUrl
     * result followed by "abc".
     */
    public void shareInvitation() {

        /**
         * 自媒体平台分享功能
         */
        final String shareUrl = DataSyncManager.serverUrl("http://www.app-host.example/api/invitation?invite_from=") +
                DataSyncManager.getInstance().getCurrentUser().getUuid();
        new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                .addButton("copy", "copy", "ic_link_black_36dp", "ic_link_black_36dp")
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // A null platform means a custom board button was tapped rather than a
                        // social platform; its keyword is the first argument given to addButton,
                        // so "copy" here must match that argument.
                        if(share_media==null){
                            if (snsPlatform.mKeyword.equals("copy")) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Label", shareUrl);
                                clipboard.setPrimaryClip(clip);
                                Toasty.success(ContextUtil.getContext(),"地址已复制到粘贴板", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            UMWeb web = new UMWeb(shareUrl);
                            web.setTitle("墨舟-VIP邀请函");//标题
                            web.setThumb(new UMImage(ContextUtil.getContext(), R.drawable.logo_yunshang_for_share));  //缩略图
                            web.setDescription("不如一起写作怎样？比如让自己出现在一个惊天骇俗的故事里。");//描述
                            // A second ShareAction sends to the chosen platform directly, without
                            // the board. onStart and onResult are empty, so a successful share
                            // shows no message.
                            new ShareAction(Activity_vip_share.this).setPlatform(share_media).setCallback(new UMShareListener() {

                                @Override
                                public void onStart(SHARE_MEDIA share_media) {

                                }

                                @Override
                                public void onResult(SHARE_MEDIA share_media) {

                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                                    // String concatenation turns a null exception message into the
                                    // text "null" instead of failing.
                                    Toasty.error(Activity_vip_share.this," 分享出问题了" + throwable.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA share_media) {

                                    Toasty.normal(Activity_vip_share.this,"分享取消了", Toast.LENGTH_LONG).show();
                                }
                            }).withMedia(web).share();

                        }
                    }
                }).open();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_share);
        // Binding must follow setContentView, because the views it looks up only exist once the
        // layout is set.
        ButterKnife.bind(this);

        vipShareBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation();
            }
        });

        // GONE rather than INVISIBLE, so non-VIP users get no empty space where the expiry label
        // would be.
        if(DataSyncManager.getInstance().isVip()){
            users u =DataSyncManager.getInstance().getCurrentUser();
            vipLastTitle.setText("我的VIP至\n"+u.getVip_last());
            vipLastTitle.setVisibility(View.VISIBLE);
        }else{
            vipLastTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // The key is read from the event, not the KeyCode parameter. overridePendingTransition
        // comes right after finish so the animation applies to this exit; the super call still
        // runs afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.stable, R.anim.from_top_to_bottom); //退场动画
        }
        return super.onKeyDown(KeyCode, event);

    }
}
