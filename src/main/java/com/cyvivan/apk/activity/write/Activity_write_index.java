/*
 * Hosts one book's workspace: a pager with the Fragment_article, Fragment_writing and
 * Fragment_roles pages at indexes 0, 1 and 2, a row of top-bar shortcut buttons, and a drop-down
 * tools menu that opens other screens for the same book. setUpViewAndData reads the book UUID from
 * the intent and finishes if it is missing, then loads the hidden-item set, and initViews builds
 * the theme, the fragments and the menu listeners in that order. Page moves go through
 * switchToPage and onPageScrollStateChanged, which share currentPage, pendingPage, pagerDragging
 * and the pending-search fields so that each fragment's WritingCallback hooks run once scrolling
 * settles. Bus messages reach getMsgDone, which drives the sync spinner, page refreshes and the
 * background and status-bar colours.
 */
package com.cyvivan.apk.activity.write;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.soldeno.droppy.DroppyClickCallbackInterface;
import com.soldeno.droppy.DroppyLongClickCallbackInterface;
import com.soldeno.droppy.DroppyMenuItem;
import com.soldeno.droppy.DroppyMenuPopup;
import com.umeng.socialize.UMShareAPI;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.Activity_readModel;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.CommonPopDisplaySetting;
import com.cyvivan.apk.activity.view.PopInputFragment_WithClassifyView;
import com.cyvivan.apk.activity.view.PopTimeLineSelectModel;
import com.cyvivan.apk.activity.view.StableViewPager;
import com.cyvivan.apk.activity.write.analyzer.Activity_analyzer;
import com.cyvivan.apk.activity.write.creative_tools.Activity_CreativeTools;
import com.cyvivan.apk.activity.write.draft.ActivityNoteList;
import com.cyvivan.apk.activity.write.map.ActivityMapList;
import com.cyvivan.apk.activity.write.time_line.Activity_time_line;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.basicModel;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import event.MessageEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_write_index extends Activity_base implements ViewPager.OnPageChangeListener {

    /**
     * Ids given to DroppyMenuItem.setId and matched in onMenuItemClick. Ids 100–109 are fixed
     * tools-menu entries; ids 200–204 are second-column entries that are added only when the
     * matching top-bar button is hidden.
     */
    private final static int MENU_RECYCLE_BIN = 101;
    private final static int MENU_ANALYZER = 102;
    private final static int MENU_SHARE_BOX = 103;
    private final static int MENU_READ_MODE = 105;
    private final static int MENU_NIGHT_MODE = 106;
    private final static int MENU_SETTINGS = 107;
    private final static int MENU_SYNC = 108;
    private final static int MENU_CREATIVE_TOOLS = 109;
    private final static int MENU_DRAFT = 200;
    private final static int MENU_OUTLINE = 201;
    private final static int MENU_INSPIRATION = 202;
    private final static int MENU_TIMELINE = 203;
    private final static int MENU_MAP = 204;

    /**
     * Keys for the hidden-items setting. openMenuSettings passes the same strings to
     * CommonPopDisplaySetting as ids, and isItemHidden tests for them, so both places must use
     * identical values.
     */
    private final static String KEY_DRAFT = "draft";
    private final static String KEY_OUTLINE = "outline";
    private final static String KEY_INSPIRATION = "inspiration";
    private final static String KEY_TIMELINE = "timeline";
    private final static String KEY_MAP = "map";

    /**
     * Intent extra keys read in setUpViewAndData. The book id is read under the literal "bookUUID"
     * instead.
     */
    public final static String EXTRA_ARTICLE_UUID = "articleUUID";
    public final static String EXTRA_AUTO_OPEN_WRITING = "autoOpenWriting";

    private final static int MENU_RETURN_BOOKSHELF = 100;

    /**
     * Required. setUpViewAndData finishes the activity when it is null or empty, so the rest of
     * the class can pass it on without a check.
     */
    public String bookUUID;

    /**
     * Holds an empty string when the extra is absent. openReadMode uses it to pick the starting
     * article, and autoOpenArticle uses it to pick which article to open.
     */
    public String articleUUID;

    /**
     * One-shot flag. autoOpenArticle clears it before scheduling its work, so the article is
     * opened at most once per activity instance.
     */
    private boolean autoOpenWriting;

    /**
     * List index equals pager page index. currentPage, pendingPage and draggingFromPage all index
     * into this list.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Updated only in onPageSelected. It may therefore point at the page being scrolled to before
     * the scroll has settled.
     */
    private int currentPage = 0;
    /**
     * Lets onResume trigger the automatic sync only on the first resume of this instance.
     */
    private boolean hasSynced = false;

    /**
     * Set to true on DRAGGING or SETTLING and cleared only by the idle runnable. While it is true,
     * goToPage ignores requests and the back key on page 0 is swallowed.
     */
    private boolean pagerDragging = false;
    /**
     * The page requested through switchToPage, or -1 when there is none. The idle runnable
     * compares it with currentPage to avoid a second onDismiss on a target that switchToPage
     * already dismissed.
     */
    private int pendingPage = -1;



    /**
     * Only the keys matter, because isItemHidden uses containsKey. The whole map is replaced each
     * time loadHiddenItems runs.
     */
    private Map<String, String> hiddenMenuItems = new HashMap<>();



    @BindView(R.id.ic_w_draft)
    ImageButton icDraft;
    @BindView(R.id.ic_autorenew)
    ImageView icAutoRenew;
    @BindView(R.id.ic_w_map)
    ImageButton icMap;
    @BindView(R.id.ic_w_time_line)
    ImageButton icTimeline;


    /**
     * Set together with draggingFromPage when a scroll starts. When the pager goes idle, the page
     * that was left receives onShow once and the flag is reset.
     */
    private boolean pendingPageRefresh = false;

    private int draggingFromPage = 0;

    @BindView(R.id.w_index_view_page)
    StableViewPager pager;

    /**
     * The same instances as fragments entries 0, 1 and 2, kept with their concrete types for
     * direct calls.
     */
    private Fragment_writing writingFragment;
    private Fragment_article articleFragment;
    private Fragment_roles rolesFragment;
    private FragmentListAdapter pagerAdapter;
    /**
     * Kept in a field so the commit lambda in showAddInspirationDialog can dismiss the popup it
     * belongs to.
     */
    private PopInputFragment_WithClassifyView inputPopup;

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_index);

        // Every top-bar icon starts tinted with the theme text colour. The click handlers switch
        // to the pressed colour and then back to this one.
        icWTools.setColorFilter(getColor(R.color.TEXT));
        icWOutlines.setColorFilter(getColor(R.color.TEXT));
        icWInspiration.setColorFilter(getColor(R.color.TEXT));
        icTimeline.setColorFilter(getColor(R.color.TEXT));
        icMap.setColorFilter(getColor(R.color.TEXT));
        icDraft.setColorFilter(getColor(R.color.TEXT));
        icAutoRenew.setColorFilter(getColor(R.color.TEXT));

        // With no extras, or with an empty bookUUID, the activity shows an error toast and
        // finishes. The return statements keep initViews from running without a book.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            bookUUID = bundle.getString("bookUUID", "");
            articleUUID = bundle.getString(EXTRA_ARTICLE_UUID, "");
            autoOpenWriting = bundle.getBoolean(EXTRA_AUTO_OPEN_WRITING, false);

            if (TextUtils.isEmpty(bookUUID)) {
                DataSyncManager.getInstance().showToast("书籍ID 出错", DataSyncManager.MSG_TOAST_ERROR);
                finish();
                return;
            }
        } else {
            DataSyncManager.getInstance().showToast("需要提交必要参数", DataSyncManager.MSG_TOAST_ERROR);
            finish();
            return;
        }

        // Hidden items must be loaded before initViews, because bindMenuListeners reads them to
        // set button visibility and to build the second menu column.
        loadHiddenItems();

        initViews();
    }

    /**
     * Sends the last remembered scroll offset. onActivityResult stores outlineScrollY from any
     * non-null result with request code 35536, and openShareBox uses that same code; if the extra
     * is missing, the stored value becomes 0.
     */
    private void openOutline() {
        Bundle bundle = new Bundle();
        bundle.putInt("outlineScrollY", this.outlineScrollY);
        DataSyncManager.getInstance().openOutline(this, bookUUID, bundle, 35536, false);
    }

    /**
     * The activity is started from the base context rather than from this activity. Android
     * requires FLAG_ACTIVITY_NEW_TASK for a start from a non-Activity context.
     */
    private void openReadMode() {
        Intent intent = new Intent(this.getBaseContext(), Activity_readModel.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("book_uuid", bookUUID);

        // The position of articleUUID in the book's ordered article list, or 0 when there is no
        // current article or it is not found. For example, with articles [a, b, c] and articleUUID
        // b, scrollToSN is 1.
        int articleSN = 0;
        if (!TOOLS.isNullOrEmpty(articleUUID)) {
            List<articles> articles = DataSyncManager.getInstance().getArticleArrInOrder(bookUUID);
            for (int i = 0; i < articles.size(); i++) {
                if (articleUUID.equals(articles.get(i).getUuid())) {
                    articleSN = i;
                    break;
                }
            }
        }
        intent.putExtra("scrollToSN", articleSN);

        this.getBaseContext().startActivity(intent);
    }

    /**
     * The top-bar button and the menu pass an empty key. The long-press picker passes the selected
     * model's uuid.
     */
    private void openTimeline(String defaultModelKey) {
        Intent intent = new Intent(this, Activity_time_line.class);
        intent.putExtra("book_uuid", bookUUID);
        intent.putExtra(Activity_time_line.defaultSelectedModelKey, defaultModelKey);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_for_history_in, R.anim.stable);
    }

    private void onMenuItemClick(int id) {
        switch (id) {
            case MENU_RETURN_BOOKSHELF:
                // Finishes any in-progress edit on the writing page before the activity closes.
                saveWritingFocus();
                finish();
                break;
            case MENU_READ_MODE:
                openReadMode();
                break;
            case MENU_NIGHT_MODE:{
                // Flips night mode. The menu label for this entry is computed from isNightMode
                // each time bindMenuListeners builds the menu.
                setEnableNightMode(!isNightMode());
                break;
            }case MENU_DRAFT:{
                openNoteList();
                break;
            }

            case MENU_OUTLINE: {
                openOutline();
                break;
            }
            case MENU_ANALYZER: {
                Intent analyzerIntent = new Intent(this.getBaseContext(), Activity_analyzer.class);
                analyzerIntent.putExtra("bookUUID", bookUUID);
                startActivity(analyzerIntent);
                overridePendingTransition(R.anim.fade_for_material_in, R.anim.fade_for_material_out);
                break;
            }
            case MENU_INSPIRATION: {
                openInspiration();
                break;
            }
            case MENU_TIMELINE: {
                openTimeline("");
                break;
            }
            case MENU_RECYCLE_BIN: {
                openRecycleBin();
                break;
            }
            case MENU_SHARE_BOX: {
                openShareBox();
                break;
            }
            case MENU_MAP: {
                openMapList();
                break;
            }
            case MENU_SYNC:{
                syncNow();
                break;
            }
            case MENU_SETTINGS: {
                openMenuSettings();
                break;
            }
            case MENU_CREATIVE_TOOLS: {
                openCreativeTools();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reached only for ids that shouldHandle accepts, inspiration and timeline. The 20 ms
     * vibration gives haptic feedback before the action runs.
     */
    private void onMenuItemLongClick(int id) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(20);
        if (id == MENU_INSPIRATION) {
            showAddInspirationDialog();
        } else if (id == MENU_TIMELINE) {
            openTimelineSelect(bookUUID);
        }
    }

    /**
     * Every page fragment must implement WritingCallback, because it is cast without a check. The
     * target is dismissed first. If it is already showing, it is hidden at once and pendingPage is
     * cleared. Otherwise pendingPage records the target and the pager scrolls, so the idle
     * runnable later skips a second onDismiss for it.
     */
    private void switchToPage(int pageIndex) {
        WritingCallback targetFragment = (WritingCallback) this.fragments.get(pageIndex);
        targetFragment.onDismiss();
        if (pager.getCurrentItem() == pageIndex) {
            pendingPage = -1;
            targetFragment.onHide();
        } else {
            pendingPage = pageIndex;
            pager.setCurrentItem(pageIndex);
            targetFragment.onHide();
        }
    }

    /**
     * onDismiss on the current page serves as its refresh after a sync ends, after writing ends,
     * after a role drag and after the timeline closes.
     */
    private void refreshCurrentPage() {
        ((WritingCallback) this.fragments.get(currentPage)).onDismiss();
    }

    /**
     * Map read from the background setting, with "type" and "data" keys. A missing or "def" type
     * means no custom background.
     */
    private Map<String, String> backgroundConfig;

    /**
     * Returns false for a null or empty map and for a missing or "def" type, so night mode and the
     * default theme both skip all image work.
     */
    private boolean hasCustomBackground() {
        if (backgroundConfig == null || backgroundConfig.isEmpty()) {
            return false;
        }
        String type = backgroundConfig.get("type");
        return type != null && !type.equals("def");

    }

    private void applyBackground() {
        backgroundConfig = (Map<String, String>) DataSyncManager.getInstance()
                .getSpValue(getString(R.string.HT_APPSetting_WRITE_BG_MAP), new HashMap<>());

        // A custom background is shown only outside night mode. Its alpha starts at 1 only on page
        // 1, when the writing fragment uses a custom text colour. Otherwise it starts at 0 and
        // fadeBackground later animates it.
        if (hasCustomBackground() && !isNightMode()) {
            bgImg.setVisibility(View.VISIBLE);
            boolean hasNightBG = false;
            if(currentPage == 1){
                hasNightBG = writingFragment!=null&&writingFragment.useCustomTextColor();
            }
            bgImg.setAlpha(hasNightBG ? 1.0f : 0.0f);
            bgImg.clearColorFilter();

            // "img" resolves a drawable resource by the name in data, and getIdentifier returns 0
            // when no such resource exists. "color" parses data with Color.parseColor, for example
            // "#RRGGBB". "custom" decodes the file at data only when the path contains "jpg" and
            // the file exists; otherwise the view keeps its previous image.
            if (backgroundConfig.get("type").equals("img")) {
                int drawableId = getResources().getIdentifier(
                        backgroundConfig.get("data"), "drawable", getPackageName());
                bgImg.setImageResource(drawableId);
            } else if (backgroundConfig.get("type").equals("color")) {
                bgImg.setImageDrawable(new ColorDrawable(Color.parseColor(backgroundConfig.get("data"))));
            } else if (backgroundConfig.get("type").equals("custom")) {
                if (backgroundConfig.get("data").contains("jpg")) {
                    File f = new File(backgroundConfig.get("data"));
                    if (f.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(backgroundConfig.get("data"));
                        bgImg.setImageBitmap(bitmap);
                    }
                } else {
                    bgImg.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.BG)));
                }
            }
        } else {
            // Without a custom background, the view is hidden and fully reset, and the cached
            // status-bar colour is set back to BG.
            bgImg.setVisibility(View.GONE);
            bgImg.setAlpha(0f);
            bgImg.setImageDrawable(null);
            bgImg.clearColorFilter();
            statusBarColor = getResources().getColor(R.color.BG);
            setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Called when the back key is pressed on page 0. It overwrites the saved inspiration search
     * text.
     */
    private void clearInspirationSearch() {
        DataSyncManager.getInstance().saveSetting(getResources().getString(R.string.HT_APPSetting_Inspiration_Search_Text), "");
    }


    /**
     * Remembered between outline openings, and refreshed from the outline result in
     * onActivityResult.
     */
    private int outlineScrollY;
    /**
     * A value of -1 means no colour has been computed yet. computeStatusBarColor fills this cache
     * and reuses it unless it is forced.
     */
    int statusBarColor = -1;
    /**
     * Does nothing in night mode or without a custom background. Otherwise it animates alpha from
     * the current value to 0 or 1 over 300 ms. Fading out restores the BG status-bar colour;
     * fading in uses the cached computed colour, because force is false.
     */
    private void fadeBackground(Boolean isFadeOut) {

        if (hasCustomBackground() && !isNightMode()) {
            ObjectAnimator animator;
            if (isFadeOut) {
                animator = ObjectAnimator.ofFloat(bgImg, "alpha", bgImg.getAlpha(), 0.0f);
                setStatusBarColor(getBaseContext().getResources().getColor(R.color.BG));
            } else {
                animator = ObjectAnimator.ofFloat(bgImg, "alpha", bgImg.getAlpha(), 1.0f);
                setStatusBarColor(computeStatusBarColor(false));
            }
            animator.setDuration(300);
            animator.start();
        }
    }

    private void openShareBox() {
        Intent intent = new Intent(this.getBaseContext(), Activity_share_box.class);
        // SINGLE_TOP reuses the share box if it is already on top of the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(intent, 35536);

        overridePendingTransition(R.anim.fade_for_history_in, 0);
    }

    /**
     * Replaced by a new finishing set inside onAnimationCancel. A later stopSyncAnimation
     * therefore cancels the finishing set, which has no listener, rather than the spinning one.
     */
    private AnimatorSet syncAnimator;

    private void startSyncAnimation() {
        icAutoRenew.clearAnimation();

        // Rotation starts from the icon's current angle so a restart does not jump. The set's 1000
        // ms duration is applied to both children, so each spin takes one second and the fade-in
        // also lasts 1000 ms, not 500.
        ObjectAnimator automer = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 360);
        automer.setRepeatCount(ObjectAnimator.INFINITE);
        automer.setInterpolator(new LinearInterpolator());

        ObjectAnimator autoalp = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 1.0f);
        autoalp.setDuration(500);
        autoalp.setRepeatCount(0);


        syncAnimator = new AnimatorSet();
        syncAnimator.setInterpolator(new LinearInterpolator());
        syncAnimator.playTogether(automer, autoalp);
        syncAnimator.setDuration(1000);
        syncAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.i("TAG","writeIndex 转圈 start");

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.i("TAG","writeIndex 转圈 end");
            }

            // Cancelling is the only way the infinite spin ends. This handler starts one more
            // non-repeating set: a 300° turn plus a fade to 0, both over 1000 ms.
            @Override
            public void onAnimationCancel(Animator animator) {
                // Finish with a final turn while fading the icon out
                ObjectAnimator automer = ObjectAnimator.ofFloat(icAutoRenew, "rotation", icAutoRenew.getRotation(), icAutoRenew.getRotation() + 300);
                automer.setRepeatCount(0);
                automer.setInterpolator(new LinearInterpolator());

                ObjectAnimator autoalp = ObjectAnimator.ofFloat(icAutoRenew, "alpha", icAutoRenew.getAlpha(), 0.0f);
                autoalp.setRepeatCount(0);


                syncAnimator = new AnimatorSet();
                syncAnimator.setInterpolator(new LinearInterpolator());
                syncAnimator.playTogether(automer, autoalp);
                syncAnimator.setDuration(1000);
                syncAnimator.start();


            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.i("TAG","repeat");
            }
        });
        syncAnimator.start();
    }

    /**
     * The null guard covers a sync end or network error that arrives before any start message.
     * cancel triggers the finishing animation in onAnimationCancel.
     */
    private void stopSyncAnimation() {
        if (syncAnimator != null)
            syncAnimator.cancel();
    }

    /**
     * Finishes any open edit on the writing page first, so the edit is complete before the sync
     * starts. Without a network connection, only a toast is shown.
     */
    private void syncNow() {
        if (TOOLS.isNetworkAvailable(this.getBaseContext())) {
            saveWritingFocus();
            DataSyncManager.getInstance().startSync();
        } else {
            Toasty.info(this.getBaseContext(), "当前无网络", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void runDebugPlaceholder() {
        if (!TOOLS.isDebugVersion(this.getBaseContext())) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);
    }

    /**
     * The recycle bin opens as a dialog fragment over the pager, not as a separate activity.
     */
    private void openRecycleBin() {
        Fragment_localRecycle localRecycle = new Fragment_localRecycle();
        localRecycle.show(getSupportFragmentManager(), null);
    }

    /**
     * Acts only when the current page is the writing fragment and its article body has focus. In
     * every other case, nothing is saved here.
     */
    private void saveWritingFocus() {
        Fragment writing = fragments.get(currentPage);
        if(writing instanceof Fragment_writing && ((Fragment_writing)writing).articleBodyTV.hasFocus()) {
            Fragment_writing writing2 = (Fragment_writing) writing;
            writing2.finishEditing(false);
        }
    }

    /**
     * Hidden keys set their buttons to GONE, and bindMenuListeners then adds the same entries to
     * the second menu column.
     */
    private void updateMenuVisibility() {
        icDraft.setVisibility(isItemHidden(KEY_DRAFT) ? View.GONE : View.VISIBLE);
        icWOutlines.setVisibility(isItemHidden(KEY_OUTLINE) ? View.GONE : View.VISIBLE);
        icWInspiration.setVisibility(isItemHidden(KEY_INSPIRATION) ? View.GONE : View.VISIBLE);
        icTimeline.setVisibility(isItemHidden(KEY_TIMELINE) ? View.GONE : View.VISIBLE);
        icMap.setVisibility(isItemHidden(KEY_MAP) ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs only when autoOpenWriting is set and articleUUID is non-empty. After 180 ms the article
     * page is told which article is selected; 260 ms later, about 440 ms after initViews,
     * goToPage(1) runs. That call is ignored if the pager is being dragged at that moment.
     */
    private void autoOpenArticle() {
        if (autoOpenWriting && !TextUtils.isEmpty(articleUUID)) {
            autoOpenWriting = false;
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (articleFragment != null) {
                        articleFragment.onArticleSelected(articleUUID);
                    }
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToPage(1);
                        }
                    }, 260);
                }
            }, 180);
        }
    }

    private void showAddInspirationDialog() {
        List<inspirations> list = DataSyncManager.getInstance().getInspirationsByBookUuid(bookUUID, null);
        // Non-VIP users are refused only when more than 100 inspirations already exist. With
        // exactly 100, one more can still be added.
        if(!DataSyncManager.getInstance().isVip()&&list.size()>100){
            DataSyncManager.getInstance().showToast("条数已超100条" + this.getResources().getString(R.string.str_PleaseUpgradeVIP), DataSyncManager.MSG_TOAST_ERROR);
            return;
        }
        inputPopup = new PopInputFragment_WithClassifyView();

        Bundle bundle = new Bundle();
        bundle.putString("bookUUID", bookUUID);
        bundle.putInt("menuType", 1);
        inputPopup.setArguments(bundle);

        // The commit listener is attached right after show. An empty brief shows an error toast
        // and leaves the popup open; otherwise the inspiration is inserted under the chosen parent
        // and the popup is dismissed.
        inputPopup.show(getSupportFragmentManager(), null);
        inputPopup.setOnCommitListener((name1, brief1, parentUuid) -> {
            if (!TOOLS.isNullOrEmpty(brief1)) {
                inspirations inspiration = inspirations.initWithBook_uuid(bookUUID);
                inspiration.setBrief(brief1);
                inspiration.setParent_uuid(parentUuid);
                DataSyncManager.getInstance().insertAndSync(inspiration, Boolean.FALSE);
                DataSyncManager.getInstance().showToast("添加成功", DataSyncManager.MSG_TYPE_SUCCESS);
                inputPopup.dismiss();
            } else {
                Toasty.error(this.getBaseContext(), "请填写内容", Toast.LENGTH_SHORT, true).show();
            }
        });
    }

    // Status bar colour derived from the writing background; cached unless forced
    private int computeStatusBarColor(Boolean force) {
        // Outside this branch, the cache is always reset to BG. Inside it, the cached value is
        // returned unless the cache is still -1 or force is true.
        if (hasCustomBackground() && !isNightMode()) {
            if (statusBarColor == -1 || force) {
                if(backgroundConfig==null)statusBarColor = getResources().getColor(R.color.BG);

                String type = backgroundConfig.get("type");
                String data = backgroundConfig.get("data");
                if(type.equals("color")){
                    statusBarColor =Color.parseColor(backgroundConfig.get("data"));
                }
                if (type.equals("img")){
                    // Takes the light-vibrant Palette swatch of the displayed image, with BG as
                    // the fallback. The background view must already hold a BitmapDrawable, so
                    // applyBackground has to run first, as it does in applyThemeColors and in the
                    // background-setting message.
                    statusBarColor  = Palette.from(((BitmapDrawable) bgImg.getDrawable()).getBitmap()).generate().getLightVibrantColor(getResources().getColor(R.color.BG));
                }

                if(type.equals("custom")){
                    // A custom value without "jpg", or a missing file, returns the previously
                    // cached colour unchanged.
                    if(!data.contains("jpg")) return statusBarColor;
                    File f = new File(backgroundConfig.get("data"));
                    if (!f.exists()) return statusBarColor;
                    Bitmap bitmap = BitmapFactory.decodeFile(backgroundConfig.get("data"));
                    statusBarColor  = Palette.from(bitmap).generate().getLightVibrantColor(getResources().getColor(R.color.BG));
                }
            }

            return statusBarColor;
        } else {
            statusBarColor = getResources().getColor(R.color.BG);
            return statusBarColor ;
        }
    }

    /**
     * Decides whether bindMenuListeners builds the tools menu with a second column.
     */
    private boolean anyIndexItemHidden() {
        return isItemHidden(KEY_DRAFT) || isItemHidden(KEY_OUTLINE) || isItemHidden(KEY_INSPIRATION)
                || isItemHidden(KEY_TIMELINE) || isItemHidden(KEY_MAP);
    }

    /**
     * The order matters. The theme is applied first, fragments must exist before autoOpenArticle
     * uses articleFragment, and the listeners are bound last.
     */
    private void initViews() {
        applyThemeColors();

        setupFragments();


        autoOpenArticle();


        this.bindMenuListeners();

        this.runDebugPlaceholder();
    }

    private void setupFragments() {
        Bundle bundle = new Bundle();
        // All three fragments receive the same Bundle instance as their arguments.
        bundle.putString("bookUUID", this.bookUUID);

        articleFragment = new Fragment_article();
        articleFragment.setArguments(bundle);

        writingFragment = new Fragment_writing();
        writingFragment.setArguments(bundle);

        rolesFragment = new Fragment_roles();
        rolesFragment.setArguments(bundle);

        fragments = new ArrayList<>();
        fragments.add(articleFragment);
        fragments.add(writingFragment);
        fragments.add(rolesFragment);

        // A limit equal to the page count keeps all three fragments attached when they are off
        // screen. WritingCallback calls on any index therefore reach a live fragment.
        pager.setOffscreenPageLimit(fragments.size());
        pager.addOnPageChangeListener(this);

        pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        setupPagerScroller();

        // A hardware layer for the sync icon, which is rotated and faded while a sync runs.
        icAutoRenew.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    // Swap ViewPager's private scroller for a custom one via reflection
    private void setupPagerScroller() {
        // If the field lookup or assignment fails, the exception is dropped and the pager keeps
        // its default scroller.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller fastScroller = new FixedDurationScroller(pager.getContext());
            mScroller.set(pager, fastScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    /**
     * applyBackground runs first so that computeStatusBarColor can read the bitmap it just placed
     * in the background view.
     */
    private void applyThemeColors() {
        applyBackground();
        computeStatusBarColor(true);
    }

    /**
     * Only the presence of the key is tested; stored values are ignored.
     */
    private boolean isItemHidden(String key) {
        return hiddenMenuItems.containsKey(key);
    }

    /**
     * Reloads the setting and rebinds everything. Button visibility, the night-mode label and the
     * second menu column are all rebuilt from the new state.
     */
    private void onHiddenItemsChanged() {
        loadHiddenItems();
        bindMenuListeners();
    }
    /**
     * Opens a long-press picker filled with the book's timeline items from the four sources listed
     * below. Choosing a model opens the timeline with that model preselected; a null selection
     * only closes the picker.
     */
    private void openTimelineSelect(String book_uuid) {

        PopTimeLineSelectModel clickSelectModel = new PopTimeLineSelectModel();
        Bundle bundle = new Bundle();
        bundle.putString("selectType", PopTimeLineSelectModel.LONG_PRESS_MODEL_TYPE);
        bundle.putString("bookUUID", book_uuid);
        // Any non-empty value works here; the picker receives it under the focusSearch key.
        bundle.putString("focusSearch", "任意字符串以便自动弹出键盘");
        List<basicModel> models;



        List<String> uuids = new ArrayList<>(Arrays.asList(
                getResources().getString(R.string.HT_TLTB01_Articles),
                getResources().getString(R.string.HT_TLTB02_Roles),
                getResources().getString(R.string.HT_TLTB03_Inspirations),
                getResources().getString(R.string.HT_TLTB04_BookVolumes)
        ));
        models = DataSyncManager.getInstance().getTimeLineItems(book_uuid,uuids);


        clickSelectModel.setArguments(bundle);

        // Models are added before show, so the picker has its list when it first appears.
        clickSelectModel.addSortedModels(models);

        clickSelectModel.show(getSupportFragmentManager(), null);

        clickSelectModel.setOnModelSelectedListener(new PopTimeLineSelectModel.OnModelSelectedListener() {
            @Override
            public void onModelSelected(basicModel model) {
                if (model != null) {
                    openTimeline(model.getUuid());
                }
                clickSelectModel.dismiss();
            }
        });



    }
    private void loadHiddenItems() {
        hiddenMenuItems = CommonPopDisplaySetting.loadDisabledItems(getString(R.string.HT_APPSetting_BOOK_INDEX_MENU_HIDDEN_ITEMS));

    }

    /**
     * ids and labels are parallel lists, where index i names one top-bar button. Committing the
     * dialog calls onHiddenItemsChanged.
     */
    private void openMenuSettings() {
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(
                KEY_DRAFT, KEY_OUTLINE, KEY_INSPIRATION, KEY_TIMELINE, KEY_MAP
        ));
        ArrayList<String> labels = new ArrayList<>(Arrays.asList(
                "文档稿", "设定", "灵感", "时间线", "地图"
        ));

        CommonPopDisplaySetting dialog = CommonPopDisplaySetting.newInstance(
                "顶部菜单显示",
                getString(R.string.HT_APPSetting_BOOK_INDEX_MENU_HIDDEN_ITEMS),
                ids,
                labels
        );
        dialog.setOnCommitListener(() -> onHiddenItemsChanged());
        dialog.show(getSupportFragmentManager(), null);
    }

    private void openCreativeTools() {
        startActivity(new Intent(this, Activity_CreativeTools.class));
        overridePendingTransition(R.anim.fade_for_material_in, R.anim.fade_for_material_out);
    }

    private void openNoteList() {
        Intent intent = new Intent(this, ActivityNoteList.class);
        intent.putExtra("book_uuid", bookUUID);

        startActivity(intent);
        overridePendingTransition(R.anim.drop_from_top, R.anim.stable);

    }

    private void openInspiration() {
        Intent intent = new Intent(this, Activity_inspiration.class);
        intent.putExtra("book_uuid", bookUUID);
        // Request code 35236 makes onActivityResult forward the result to the current page, even
        // when that page is not the writing page.
        startActivityForResult(intent, 35236);
        overridePendingTransition(R.anim.drop_from_top, R.anim.stable);
    }

    private void openMapList() {
        Intent intent = new Intent(this, ActivityMapList.class);
        intent.putExtra("book_uuid", bookUUID);

        startActivity(intent);
        overridePendingTransition(R.anim.drop_from_top, R.anim.stable);
    }
    /**
     * Changes which article openReadMode starts from and which article autoOpenArticle would
     * select.
     */
    public void setArticleUUID(String uuid) {
        this.articleUUID = uuid;
    }

    public String getArticleUUID() {
        return articleUUID;
    }

    @Override
    public void getMsgDone(MessageEvent messageEvent) {
        ((WritingCallback) fragments.get(currentPage)).onItemSelected(messageEvent);
        if (messageEvent.getType() == R.string.notify_syncStart) {
            startSyncAnimation();
        } else if (messageEvent.getType() == R.string.notify_syncEnd) {
            refreshCurrentPage();
            stopSyncAnimation();
        } else if(messageEvent.getType() == R.string.notify_writingEnd){
            refreshCurrentPage();
        }
        else if (messageEvent.getType() == R.string.notify_netWorkonErr) {
            stopSyncAnimation();
        } else if (messageEvent.getType() == R.string.notify_roleDragDone) {
            refreshCurrentPage();
        } else if (messageEvent.getType() == R.string.notify_time_line_activity_close) {
            refreshCurrentPage();
        } else if (messageEvent.getType() == R.string.HT_APPSetting_WRITE_BG_MAP) {
            // After a background change, the view is reapplied and the colour is recomputed with
            // force. The status bar is recoloured at once only on page 1, when the writing
            // fragment uses a custom text colour and a custom background exists.
            applyBackground();
            int newColor = computeStatusBarColor(true);
            if (currentPage == 1 && writingFragment.useCustomTextColor() && hasCustomBackground()) {
                setStatusBarColor(newColor);
            }
        }else if (messageEvent.getType() == R.string.notify_article_quickMenuShow){
            fadeBackground(false);
        }else if (messageEvent.getType() == R.string.notify_article_quickMenuHide){
            fadeBackground(true);
        }
    }

    /**
     * Ignored while pagerDragging is true, so a scroll in progress is never redirected.
     */
    public void goToPage(int targetPage) {
        if (pagerDragging) return;
        switchToPage(targetPage);
    }

    /**
     * A non-empty keyword is stored as pending, and the idle runnable runs the search once page 1
     * has become current. An empty keyword clears only the keyword and the extra.
     */
    public void openArticleWithSearch(String keyword, String articleUUID) {
        if (!TextUtils.isEmpty(keyword)) {
            this.pendingSearch = true;
            this.pendingSearchKeyword = keyword;
            this.pendingSearchExtra = articleUUID;
        } else {
            this.pendingSearchKeyword = "";
            this.pendingSearchExtra = "";
        }
        switchToPage(1);
    }

    /**
     * Can run more than once, from initViews and from onHiddenItemsChanged. Each call replaces
     * every listener and builds a new drop-down menu.
     */
    public void bindMenuListeners() {
        updateMenuVisibility();

        icWOutlines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the pressed tint, then after 150 ms opens the screen and restores the
                // normal tint.
                icWOutlines.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                icWOutlines.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openOutline();
                        icWOutlines.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                    }
                }, 150);
            }
        });
        icWInspiration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint toast appears only when consumeFlag returns true for this key.
                if(DataSyncManager.getInstance().consumeFlag("Activity_write.icWInspiration.SetOnClickListener")){
                    DataSyncManager.getInstance().showToast("可长按『感』字", DataSyncManager.MSG_TYPE_SUCCESS);
                }
                icWInspiration.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                icWInspiration.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openInspiration();
                        icWInspiration.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                    }
                }, 150);
            }
        });
        icWInspiration.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                showAddInspirationDialog();

                return true;
            }
        });
        icTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DataSyncManager.getInstance().consumeFlag("Activity_write.icTimeline.SetOnClickListener")){
                    DataSyncManager.getInstance().showToast("下次试试长按哦", DataSyncManager.MSG_TYPE_SUCCESS);
                }
                icTimeline.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                icTimeline.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openTimeline("");
                        icTimeline.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                    }
                }, 150);
            }
        });
        icTimeline.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);
                openTimelineSelect(bookUUID);
                return true;
            }
        });
        icMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icMap.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                icMap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMapList();
                        icMap.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                    }
                }, 150);
            }
        });
        icDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icDraft.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                icDraft.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openNoteList();
                        icDraft.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                    }
                }, 150);
            }
        });


        // The label is fixed when the menu is built, so it reflects night mode at the time of the
        // last bindMenuListeners call.
        String nightMode = isNightMode() ? "白天模式" : "黑夜模式";

        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(this, icWTools);
        builder.addMenuItem(new DroppyMenuItem("返回书架").setId(MENU_RETURN_BOOKSHELF))
                .addMenuItem(new DroppyMenuItem("回 收 站").setId(MENU_RECYCLE_BIN))
                .addMenuItem(new DroppyMenuItem("创作分析").setId(MENU_ANALYZER))
                .addMenuItem(new DroppyMenuItem("分享盒子").setId(MENU_SHARE_BOX))
                .addMenuItem(new DroppyMenuItem("写作工具").setId(MENU_CREATIVE_TOOLS))
                .addMenuItem(new DroppyMenuItem("阅读模式").setId(MENU_READ_MODE))
                .addMenuItem(new DroppyMenuItem(nightMode).setId(MENU_NIGHT_MODE))
                .addMenuItem(new DroppyMenuItem("菜单设置").setId(MENU_SETTINGS))
                .addMenuItem(new DroppyMenuItem("立即同步").setId(MENU_SYNC));


        // Items hidden from the top bar move into a second menu column
        boolean hasHidden = anyIndexItemHidden();
        if (hasHidden) {
            builder.setColumnCount(2);
            if (isItemHidden(KEY_DRAFT)) builder.addSecondColumnMenuItem(new DroppyMenuItem("⦁ 文档稿").setId(MENU_DRAFT));
            if (isItemHidden(KEY_OUTLINE)) builder.addSecondColumnMenuItem(new DroppyMenuItem("⦁ 设定").setId(MENU_OUTLINE));
            if (isItemHidden(KEY_INSPIRATION)) builder.addSecondColumnMenuItem(new DroppyMenuItem("⦁ 灵感").setId(MENU_INSPIRATION));
            if (isItemHidden(KEY_TIMELINE)) builder.addSecondColumnMenuItem(new DroppyMenuItem("⦁ 时间线").setId(MENU_TIMELINE));
            if (isItemHidden(KEY_MAP)) builder.addSecondColumnMenuItem(new DroppyMenuItem("⦁ 地图").setId(MENU_MAP));
        }

        builder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                onMenuItemClick(id);
            }
        });
        // shouldHandle limits long-press to the inspiration and timeline entries; other entries
        // receive only clicks.
        builder.setOnLongClick(new DroppyLongClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                onMenuItemLongClick(id);
            }

            @Override
            public boolean shouldHandle(View v, int id) {
                return id == MENU_INSPIRATION || id == MENU_TIMELINE;

            }
        });
        builder.build();

        // Only tints the button on press and restores the tint 100 ms after release. It returns
        // false, so the event still reaches the button's own touch handling.
        icWTools.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        icWTools.setColorFilter(getBaseContext().getResources().getColor(R.color.BTNBGPRESSED));
                        break;
                    case MotionEvent.ACTION_UP:
                        icWTools.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                icWTools.setColorFilter(getBaseContext().getResources().getColor(R.color.TEXT));
                            }
                        }, 100);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are also passed to UMShareAPI for its share flows. The roles page is refreshed
        // through onDismiss after any result. The writing page receives every result, while other
        // pages receive only results for codes 35536 and 35236.
        super.onActivityResult(requestCode, resultCode, intent);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
        Fragment fragment = fragments.get(currentPage);
        if (intent != null && requestCode == 35536) {
            this.outlineScrollY = intent.getIntExtra("outlineScrollY", 0);
        }
        if (fragment instanceof Fragment_roles) {
            ((Fragment_roles) fragment).onDismiss();
        }
        if (fragment instanceof Fragment_writing || requestCode == 35536
                || requestCode == 35236) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Boolean pendingSearch = Boolean.FALSE;
    private String pendingSearchKeyword = "";
    private String pendingSearchExtra = "";
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (currentPage == 0) {
                clearInspirationSearch();
                if(pagerDragging){
                    return false;
                }else return super.onKeyDown(keyCode, event);
            } else{
                Fragment fragment = fragments.get(currentPage);
                if (fragment instanceof Fragment_writing) {
                    ((Fragment_writing) fragment).saveCurrentArticle();
                }

                goToPage(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(state == ViewPager.SCROLL_STATE_IDLE){

            // The idle work is posted so it runs after the current pager callback returns. For a
            // swipe from page 0 to page 1: page 1 gets onDismiss and onHide, and page 0 gets
            // onShow. After goToPage(1) from page 0, pendingPage equals 1, so page 1's second
            // onDismiss is skipped.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean hideSelf = pendingPage==currentPage;
                    pendingPage = -1;
                    if(!hideSelf)((WritingCallback) fragments.get(currentPage)).onDismiss();
                    ((WritingCallback) fragments.get(currentPage)).onHide();
                    pagerDragging = false;
                    if(pendingSearch && currentPage == 1){
                        ((Fragment_writing)fragments.get(currentPage)).startSearch(pendingSearchKeyword,pendingSearchExtra);
                        pendingSearch = Boolean.FALSE;
                    }
                    if(pendingPageRefresh){
                        pendingPageRefresh = false;
                        ((WritingCallback)fragments.get(draggingFromPage)).onShow();
                    }
                }
            });
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING||state == ViewPager.SCROLL_STATE_SETTLING) {
            // Both dragging and settling count as movement. A programmatic setCurrentItem also
            // passes through SETTLING, so draggingFromPage gets recorded for it too.
            pagerDragging = true;
            pendingPageRefresh = true;
            draggingFromPage = currentPage;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Leaving the writing page fades the custom background out. Arriving on page 1 does not
        // fade it in here; only the quick-menu show message does that.
        currentPage = position;
        if(position!=1){
            fadeBackground(true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume schedules a sync 500 ms later. hasSynced is set at once, so a quick
        // pause and resume before the delay does not schedule a second sync.
        if (!hasSynced) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataSyncManager.getInstance().startSync();
                }
            }, 500);
            hasSynced = true;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }



    /**
     * Background view whose visibility, image and alpha are controlled by applyBackground and
     * fadeBackground.
     */
    @BindView(R.id.w_index_bg_img)
    ImageView bgImg;

    @BindView(R.id.ic_w_inspiration)
    ImageButton icWInspiration;

    @BindView(R.id.ic_w_outline)
    ImageButton icWOutlines;

    /**
     * Anchor view for the drop-down tools menu that bindMenuListeners builds.
     */
    @BindView(R.id.w_index_top_menu_tools)
    ImageButton icWTools;

}
