/*
 * showUserInfo fills the screen from DataSyncManager's login user and from local row counts. It
 * runs on each resume and again after the name-change and avatar-upload events. Changes are handed
 * to DataSyncManager: the name popup calls modifyUserName and the avatar result calls
 * uploadUserInfo. Their outcomes arrive as events in getMsgDone, which closes the loading bar or
 * redraws. The clear-cache and logout confirmations share the inherited mPopCommitWin, and each
 * replaces it with a new popup.
 */
package com.cyvivan.apk.activity.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.activity.view.PopInputFragment;
import com.cyvivan.apk.activity.write.image_uploader.GetAvatarActivity;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.users;
import com.cyvivan.apk.utils.TOOLS;
import com.cyvivan.apk.wxapi.PayActivity;
import com.kw.rxbus.RxBus;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import zenrabex.greendao.dao.gen.DaoSession;
import zenrabex.greendao.dao.gen.articlesDao;
import zenrabex.greendao.dao.gen.book_detailsDao;
import zenrabex.greendao.dao.gen.rolesDao;

/**
 * The user centre, opened from MainActivity's avatar menu. It shows the logged-in account (avatar,
 * name, email, VIP badge, counts of books, chapters and roles) and leads to the account's
 * screens. Activity_userHome_ViewBinding sends every bound click to onViewClicked.
 */
public class Activity_userHome extends Activity_base {

    /**
     * Request code for the avatar picker. onActivityResult ignores results that arrive under any
     * other code.
     */
    private static final int REQUEST_AVATAR = 1;

    @BindView(R.id.userhome_head_image)
    ImageView avatarImg;
    @BindView(R.id.userhome_name)
    TextView userhomeName;
    @BindView(R.id.userhome_email)
    TextView userhomeEmail;
    @BindView(R.id.userhome_num_book)
    TextView userhomeNumBook;
    @BindView(R.id.userhome_num_aricle)
    TextView userhomeNumAricle;
    @BindView(R.id.userhome_num_role)
    TextView userhomeNumRole;
    @BindView(R.id.userhome_suggestionn)
    LinearLayout userhomeSuggestionn;
    @BindView(R.id.userhome_clear_cache)
    LinearLayout userhomeClearCache;
    @BindView(R.id.userhome_about)
    LinearLayout userhomeAbout;
    @BindView(R.id.userhome_login_out)
    LinearLayout userhomeLoginOut;
    @BindView(R.id.userhome_vsion)
    TextView userhomeVsion;
    @BindView(R.id.userhome_join_qq)
    LinearLayout userhomeJoinQq;
    @BindView(R.id.userhome_buy_vip)
    LinearLayout userhomeBuyVip;
    @BindView(R.id.userhome_yscz)
    TextView yscz;
    @BindView(R.id.userhome_touch_id_sw)
    Switch touchIDSW;
    @BindView(R.id.userhome_close_account)
    LinearLayout closeAccountBtn;
    @BindView(R.id.userhome_vip_image)
    AppCompatImageView icMainVip;

    private PopInputFragment nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth_user_home);
        userhomeVsion.setText("版本 " + TOOLS.getAppVersionName(this));
        // The VIP badge has no bound click; it leads to the VIP invitation.
        icMainVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Activity_userHome.this, Activity_vip_share.class));
            }
        });
    }

    /**
     * Shown again on every resume, so a name, email or VIP state changed on another screen appears
     * on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        showUserInfo();
    }

    private void showUserInfo() {
        DataSyncManager dsm = DataSyncManager.getInstance();
        users user = dsm.getLoginUser();
        // The login user is read without a null check, so a logged-in user is a precondition of
        // this screen.
        userhomeName.setText(user.getName());
        // With no email bound, the line shows a prompt to bind one instead. Clicking it opens
        // Activity_bindEmail in either case.
        if (TOOLS.isNullOrEmpty(user.getEmail())) {
            userhomeEmail.setText("绑定邮箱");
        } else {
            userhomeEmail.setText(user.getEmail());
        }
        if (!TOOLS.isNullOrEmpty(user.getIconurl())) {
            // Loaded with the application context and cropped to a circle. The default account
            // icon shows while the image loads.
            Glide.with(this.getApplicationContext())
                    .load(user.getIconurl())
                    .placeholder(R.drawable.ic_account_circle_black_36dp)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(avatarImg);
        } else {
            avatarImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_black_36dp));
        }
        // isVip2 is checked first, so it wins when both hold and shows the forever badge at full
        // opacity. A plain VIP gets the red badge at full opacity. Anyone else gets the same red
        // badge dimmed to 0.18.
        if (dsm.isVip2()) {
            icMainVip.setImageDrawable(getDrawable(R.mipmap.ic_vip_forever));
            icMainVip.setAlpha(0.87f);
        } else if (dsm.isVip()) {
            icMainVip.setImageDrawable(getDrawable(R.mipmap.ic_vip_red));
            icMainVip.setAlpha(0.87f);
        } else {
            icMainVip.setImageDrawable(getDrawable(R.mipmap.ic_vip_red));
            icMainVip.setAlpha(0.18f);
        }

        DaoSession daoSession = dsm.daoSession;
        // Each count covers only rows whose Is_delete is 0, so books, chapters and roles marked
        // deleted are left out.
        long books = daoSession.getBook_detailsDao().queryBuilder()
                .where(book_detailsDao.Properties.Is_delete.eq(0)).count();
        long articles = daoSession.getArticlesDao().queryBuilder()
                .where(articlesDao.Properties.Is_delete.eq(0)).count();
        long roles = daoSession.getRolesDao().queryBuilder()
                .where(rolesDao.Properties.Is_delete.eq(0)).count();
        // The number sits above its label. Example: 12 books shows "12" on one line and "书籍" below
        // it.
        userhomeNumBook.setText(books + "\n书籍");
        userhomeNumAricle.setText(articles + "\n章节");
        userhomeNumRole.setText(roles + "\n设定");

        // The switch follows the stored setting, which reads false when it has never been set.
        touchIDSW.setChecked((boolean) dsm.getSpValue(getResources().getString(R.string.HT_APPSetting_touch_id_protection), false));
    }

    public void onViewClicked(View v) {
        // Each bound view id leads to one action. Any other id falls to default and is ignored.
        switch (v.getId()) {
            case R.id.userhome_head_image:
                // The picked avatar comes back through onActivityResult under REQUEST_AVATAR.
                startActivityForResult(new Intent(this, GetAvatarActivity.class), REQUEST_AVATAR);
                break;
            case R.id.userhome_name_edit_btn:
                showNameInput();
                break;
            case R.id.userhome_email:
                startActivity(new Intent(this, Activity_bindEmail.class));
                break;
            case R.id.userhome_buy_vip:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.userhome_login_device_handle:
                startActivity(new Intent(this, Activity_login_device_handle.class));
                break;
            case R.id.userhome_touch_id_sw:
                // The switch has already flipped; it is set again from the stored setting.
                DataSyncManager.getInstance().toggleTouchIdProtection();
                touchIDSW.setChecked((boolean) DataSyncManager.getInstance().getSpValue(getResources().getString(R.string.HT_APPSetting_touch_id_protection), false));
                break;
            case R.id.userhome_quickstart:
                startActivity(new Intent(this, Activity_Quickstart.class));
                break;
            case R.id.userhome_suggestionn:
                startActivity(new Intent(this, Activity_userResponse.class));
                break;
            case R.id.userhome_join_qq:
                joinQQGroup();
                break;
            case R.id.userhome_subscribe:
                // The account name is copied rather than opened, and a toast tells the user to
                // search for it in WeChat.
                String account = getString(R.string.userhome_subscribe_account);
                TOOLS.CopyToClipboard(this, account);
                Toasty.info(this, "已复制公众号：" + account + "\n请在微信中搜索关注", Toast.LENGTH_LONG, true).show();
                break;
            case R.id.userhome_clear_cache:
                showClearCacheConfirm();
                break;
            case R.id.userhome_about:
                // All three web addresses go through DataSyncManager.serverUrl. Close account
                // passes its address as a "url" extra to its own screen instead of
                // Activity_webView.
                openWebPage(DataSyncManager.serverUrl("http://www.app-service.example/about.html"));
                break;
            case R.id.userhome_yscz:
                openWebPage(DataSyncManager.serverUrl("http://www.app-service.example/yszc.html"));
                break;
            case R.id.userhome_close_account:
                Intent intent = new Intent(this, Activity_close_account_info.class);
                intent.putExtra("url", DataSyncManager.serverUrl("http://www.app-service.example/close_account_info.html"));
                startActivity(intent);
                break;
            case R.id.userhome_login_out:
                showLogoutConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Activity_webView receives the page through the "url" extra.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(this, Activity_webView.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Opens the group in QQ; without QQ the group number is copied instead.
     */
    private void joinQQGroup() {
        String group = getString(R.string.userhome_qq_group);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=" + group));
        // resolveActivity returns null when no installed app handles the mqqapi link.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            TOOLS.CopyToClipboard(this, group);
            Toasty.info(this, "未安装QQ，已复制群号：" + group, Toast.LENGTH_LONG, true).show();
        }
    }

    private void showNameInput() {
        // A new popup is made on each click, with its title field pre-filled with the name now on
        // screen.
        nameInput = new PopInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("intro", "修改昵称");
        bundle.putString("title", userhomeName.getText().toString());
        bundle.putBoolean("setInputBriefGone", true);
        nameInput.setArguments(bundle);
        nameInput.show(getSupportFragmentManager(), null);
        nameInput.setCommitListener(new PopInputFragment.CommitListener() {
            @Override
            public void onCommit(String title, String brief) {
                // An empty name keeps the popup open and shows an error. Otherwise the loading bar
                // stays up until getMsgDone receives the done or error event for the name change.
                if (!TOOLS.isNullOrEmpty(title)) {
                    loadingBarShow();
                    DataSyncManager.getInstance().modifyUserName(title);
                    nameInput.dismiss();
                } else {
                    Toasty.error(getBaseContext(), "昵称不能为空", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Clearing wipes the app's local data and restarts it; what is not yet synced is lost.
     */
    private void showClearCacheConfirm() {
        // The listener refers to mPopCommitWin, which is assigned by the time a button can be
        // clicked. Commit dismisses the popup first and then hands over to
        // DataSyncManager.clearAllData.
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        mPopCommitWin.dismiss();
                        DataSyncManager.getInstance().clearAllData(true);
                        break;
                    default:
                        break;
                }
            }
        });
        mPopCommitWin.setMessage("清除本机缓存并重启？\n未同步的内容将会丢失");
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        // The popup is centred over the decor view, and its full-window size lets it cover the
        // whole screen.
        mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * MainActivity handles notify_logout: it clears the session and opens the login screen.
     */
    private void showLogoutConfirm() {
        mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop_commit_cancel:
                        mPopCommitWin.dismiss();
                        break;
                    case R.id.pop_commit_commit:
                        mPopCommitWin.dismiss();
                        // The event is posted before this screen finishes. No logout work is done
                        // here.
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_logout, ""));
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        mPopCommitWin.setMessage("确定退出登录？");
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        mPopCommitWin.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * The cropped avatar comes back as a file path in "data-url" and is uploaded as the account's
     * image; notify_uploadAvatarDone then shows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens for another request code, a cancelled pick or an empty result.
        if (requestCode != REQUEST_AVATAR || resultCode != RESULT_OK || data == null)
            return;
        File file = new File(data.getStringExtra("data-url"));
        Map<String, RequestBody> map = new HashMap<>();
        // The key puts the file name after the field name. For a.jpg it reads avatar";
        // filename="a.jpg, the shape of a form-data part name followed by a file name. The body is
        // always typed image/jpeg, whatever the file is.
        map.put("avatar\"; filename=\"" + file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg")));
        DataSyncManager.getInstance().uploadUserInfo(map);
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        // Both the name-change done event and the name-change error event close the loading bar
        // opened from showNameInput. Success redraws the screen, and failure toasts the event's
        // data. A finished avatar upload only redraws.
        if (event.getCode() == R.string.notify_modifyUserNameDone) {
            loadingBarCancel();
            showUserInfo();
        } else if (event.getCode() == R.string.notify_modifyUserNameErr) {
            loadingBarCancel();
            Toasty.error(this, event.getData().toString(), Toast.LENGTH_SHORT, true).show();
        } else if (event.getCode() == R.string.notify_uploadAvatarDone) {
            showUserInfo();
        }
    }
}
