/*
 * Hosts a book's seven analysis pages in a swipeable pager with a tab strip on top.
 * `setUpViewAndData` reads the book id from the intent, creates one fragment per title in the same
 * order, and then binds the indicator to the pager. Page changes update `previousPage` and
 * `currentPage` first. When scrolling settles, the newly shown page is told to load and start its
 * animation or refresh, and the page just left is told to stop. Back key presses and incoming
 * messages are also routed by `currentPage`.
 */
package com.cyvivan.apk.activity.write.analyzer;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;
import com.cyvivan.apk.activity.write.FragmentListAdapter;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import event.MessageEvent;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Registers itself as the pager's page-change listener, so the page indexes below are driven by
 * the pager's own callbacks.
 */
public class Activity_analyzer extends Activity_base implements ViewPager.OnPageChangeListener {

    @BindView(R.id.w_analyer_view_page)
    StableViewPager analyerViewPage;
    @BindView(R.id.w_analyer_indicator)
    MagicIndicator analyerIndicator;

    /**
     * Tab labels; index i here names the fragment at index i in `fragments`, so both lists must
     * keep the same order and length (seven).
     */
    private List<String> titles;
    private ArrayList<Fragment> fragments;

    /**
     * Both indexes are set only in `onPageSelected`, before the idle scroll state arrives, so
     * `onPageScrollStateChanged` sees the page just left and the page now shown.
     */
    private int currentPage = 0;
    private int previousPage = 0;

    private String bookUuid;

    /**
     * Set once by `markDestroyed`, from either `onPause` while finishing or `onDestroy`.
     */
    private boolean destroyed = false;

    /**
     * Stops the visible page's animation or refresh before finishing, then swaps in a fade-out
     * exit animation with no enter animation.
     */
    private void exitWithAnimation() {
        activateFragment(fragments.get(currentPage));
        finish();
        overridePendingTransition(0, R.anim.fade_for_history_out);
    }

    /**
     * The navigator reads `titles` for both the tab count and the tab text, so it must run after
     * `titles` is filled.
     */
    private void initIndicator() {
        MagicIndicator magicIndicator = findViewById(R.id.w_analyer_indicator);
        magicIndicator.setBackgroundColor(getResources().getColor(R.color.BG));
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                // The selected tab sits on a TEXT-coloured rounded fill, so its title switches to
                // the BG colour to stay readable.
                indicator.setFillColor(getResources().getColor(R.color.TEXT));
                indicator.setRoundRadius(30);
                indicator.setAlpha(0.87f);
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setTextSize(16);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.TEXT));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.BG));
                simplePagerTitleView.setAlpha(0.87f);
                simplePagerTitleView.setText(titles.get(index));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tab tap only moves the pager; the page indexes and fragment start/stop
                        // then follow through the pager callbacks.
                        selectPage(index);
                    }
                });
                return simplePagerTitleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Keeps the indicator's highlight in step with the pager's scroll position and selection.
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(magicIndicator, analyerViewPage);
    }

    /**
     * Called for the page that has just come into view; despite the name, it starts the fate
     * page's animation and the heat page's refresh, and does nothing for other types.
     */
    private void deactivateFragment(Object fragment) {
        if (fragment instanceof Fragment_analyzer_Relation) {
            // 关系页无需处理
        } else if (fragment instanceof Fragment_analyerFate) {
            Fragment_analyerFate fate = (Fragment_analyerFate) fragment;
            fate.startAnimation();
        } else if (fragment instanceof Fragment_analyerHot) {
            Fragment_analyerHot hot = (Fragment_analyerHot) fragment;
            hot.startRefresh();
        }
    }

    /**
     * Counterpart called for the page being left (or the visible page on exit); it stops the fate
     * animation or heat refresh and does nothing for other types.
     */
    private void activateFragment(Object fragment) {
        if (fragment instanceof Fragment_analyzer_Relation) {
            // 关系页无需处理
        } else if (fragment instanceof Fragment_analyerFate) {
            Fragment_analyerFate fate = (Fragment_analyerFate) fragment;
            fate.stopAnimation();
        } else if (fragment instanceof Fragment_analyerHot) {
            Fragment_analyerHot hot = (Fragment_analyerHot) fragment;
            hot.stopRefresh();
        }
    }

    /**
     * debug版本检测
     */
    private void checkDebugVersion() {
        TOOLS.isDebugVersion(getBaseContext());
    }

    /**
     * 标记已释放
     */
    private void markDestroyed() {
        // Repeat calls are no-ops, since this can run from both `onPause` and `onDestroy`.
        if (destroyed) {
            return;
        }
        destroyed = true;
    }

    public void selectPage(int position) {
        analyerViewPage.setCurrentItem(position);
    }

    @Override
    public void getMsgDone(MessageEvent e) {
        // Casts whatever fragment is current to `RelationAnalyzerView` and hands it the event.
        RelationAnalyzerView view = (RelationAnalyzerView) fragments.get(currentPage);
        view.onMessage(e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        markDestroyed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back on any tab other than the first jumps to tab 0 and consumes the key, so it
            // takes two presses to leave from a later tab.
            if (currentPage != 0) {
                selectPage(0);
                return true;
            } else {
                // On tab 0 the page is stopped and `finish` is called, then the key still goes on
                // to the base handling below.
                exitWithAnimation();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Runs only once the swipe or jump has settled, so pages passed over mid-scroll are
            // not loaded.
            RelationAnalyzerView current = (RelationAnalyzerView) fragments.get(currentPage);
            current.loadIfNeeded();
            Object currentFragment = fragments.get(currentPage);
            Object previousFragment = fragments.get(previousPage);
            // Example: moving from the heat tab (2) to the fate tab (3) leaves previous=2 and
            // current=3, so the fate animation starts and the heat refresh stops.
            deactivateFragment(currentFragment);
            activateFragment(previousFragment);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Records the old page before overwriting it; the idle callback depends on this pair.
        previousPage = currentPage;
        currentPage = position;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks released as soon as the activity is pausing for good, rather than waiting for
        // `onDestroy`.
        if (isFinishing()) {
            markDestroyed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_anayler);
        // The segmenter is initialised before any analysis fragment is created.
        jackmego.com.jieba_android.JiebaSegmenter.init(getApplicationContext());

        // `getStringExtra` yields null if the extra is absent, and that null would be passed to
        // every fragment.
        bookUuid = getIntent().getStringExtra("bookUUID");

        // Order must match the fragments added below: 0 word count, 1 stage, 2 heat, 3 fate, 4
        // relation, 5 word frequency, 6 emotion.
        titles = Arrays.asList("字数", "登场情报", "热力图", "命运交集", "关系", "词频", "情感用词");

        //保持 viewpager 持有的 fragment 不被回收
        analyerViewPage.setOffscreenPageLimit(titles.size());
        // The listener is registered before the adapter is set.
        analyerViewPage.addOnPageChangeListener(this);
        // Every fragment gets the same book id before it is handed to the adapter.
        fragments = new ArrayList<>();

        Fragment_analyerArticles articleAnalyzer_allBooks = new Fragment_analyerArticles();
        articleAnalyzer_allBooks.setData(bookUuid);
        fragments.add(articleAnalyzer_allBooks);
        Fragment_analyerStage analyzerStage = new Fragment_analyerStage();
        analyzerStage.setData(bookUuid);
        fragments.add(analyzerStage);
        Fragment_analyerHot analyzerHot = new Fragment_analyerHot();
        analyzerHot.setData(bookUuid);
        fragments.add(analyzerHot);
        Fragment_analyerFate analyzerFate = new Fragment_analyerFate();
        analyzerFate.setData(bookUuid);
        fragments.add(analyzerFate);
        Fragment_analyzer_Relation analyzerRelation = new Fragment_analyzer_Relation();
        analyzerRelation.setData(bookUuid);
        fragments.add(analyzerRelation);
        Fragment_analyerWordFreq analyzerWords = new Fragment_analyerWordFreq();
        analyzerWords.setData(bookUuid);
        fragments.add(analyzerWords);
        Fragment_analyerEmo analyzerEmo = new Fragment_analyerEmo();
        analyzerEmo.setData(bookUuid);
        fragments.add(analyzerEmo);
        // The adapter pages over this list as given, so the list's order decides tab positions.
        FragmentListAdapter fragmentListAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        analyerViewPage.setAdapter(fragmentListAdapter);

        initIndicator();

        //检测VIP状态
        if (!DataSyncManager.getInstance().isVip()) {
            // Non-VIP users only get a short info toast (duration 0 is the short length); the
            // pages are still built and shown.
            Toasty.info(getBaseContext(), getResources().getString(R.string.str_PleaseUpgradeVIP), 0, true).show();
        }

        // Runs last, after the views and pages are set up.
        checkDebugVersion();
    }
}
