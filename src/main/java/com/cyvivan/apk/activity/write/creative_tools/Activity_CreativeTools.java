/*
 * Hosts four tool tabs in one content container. Each tab is backed by a fragment that is created
 * on first use, tagged from its title, and afterwards shown or hidden rather than replaced. Taps
 * on the indicator titles go through selectTab, which also updates the header title, the
 * help/refresh button and the indicator highlight. The help button is forwarded to the current
 * fragment: web tools open their help and the generator tab reloads names. The selected tab
 * survives recreation through the saved-state bundle, and a configuration change rebuilds the
 * indicator and re-themes every attached fragment.
 */
package com.cyvivan.apk.activity.write.creative_tools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import event.MessageEvent;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class Activity_CreativeTools extends Activity_base {
    /**
     * Bundle key under which currentTab is written in onSaveInstanceState and read back in
     * setUpViewAndData.
     */
    private static final String PAGE_KEY = "creativeToolsPage";
    /**
     * Array order defines tab positions: createFragment and the header button logic rely on
     * positions 0 to 3 in this order. Fragment tags are built from these titles, so titles must
     * stay distinct.
     */
    private static final String[] TAB_TITLES = {"情绪轮盘", "情绪之书", "名字生成", "情节卡片"};

    private TextView titleView;
    private TextView helpView;
    private MagicIndicator tabIndicator;
    /**
     * Index of the tab last shown. It starts at 0 and is only assigned after selectTab has
     * committed its transaction.
     */
    private int currentTab;

    /**
     * Makes one tab visible by showing its existing fragment, or adding a new one, while hiding
     * every other tagged fragment in the same transaction; then it syncs the header views and the
     * indicator.
     */
    private void selectTab(int position) {
        // Committing after state has been saved would throw, so such calls, out-of-range positions
        // and a finishing or destroyed activity are ignored.
        if (position < 0 || position >= TAB_TITLES.length ||
                isFinishing() || isDestroyed() ||
                getSupportFragmentManager().isStateSaved()) {
            return;
        }
        Fragment currentFragment = getCurrentFragment();
        // Only when the tab really changes does the help panel of the tab being left get closed,
        // so reselecting the same tab keeps it open.
        if (currentFragment instanceof CreativeWebFragment && currentTab != position) {
            ((CreativeWebFragment) currentFragment).closeHelp();
        }

        // Show the fragment of the selected tab, hide the others and create it on first use.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Stays null when the selected tab has never been created; the loop then has hidden every
        // other existing fragment and the new one is added below.
        Fragment targetFragment = null;
        for (int index = 0; index < TAB_TITLES.length; index++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(index));
            if (fragment != null) {
                if (index == position) {
                    transaction.show(fragment);
                    targetFragment = fragment;
                } else {
                    transaction.hide(fragment);
                }
            }
        }
        // First visit to this tab: the new fragment is added under its title-based tag so later
        // lookups by tag find it.
        if (targetFragment == null) {
            targetFragment = createFragment(position);
            transaction.add(R.id.creative_tools_content, targetFragment, getTabFragmentTag(position));
        }
        // commitNow runs the transaction synchronously, so getCurrentFragment and refreshFragment
        // below already see the added or shown fragment.
        transaction.commitNow();

        currentTab = position;
        titleView.setText(TAB_TITLES[position]);
        // Position 2 (the generator) turns the button into a refresh action. Only tabs 0 and 2
        // show it; INVISIBLE rather than GONE keeps the header layout from shifting.
        helpView.setText(position == 2 ? "刷新" : "说明");
        helpView.setVisibility(position == 0 || position == 2 ? View.VISIBLE : View.INVISIBLE);
        // No ViewPager drives the indicator, so a selection, a zero-offset scroll and the idle
        // state (0) are fed in by hand to move the highlight straight to the tab.
        tabIndicator.onPageSelected(position);
        tabIndicator.onPageScrolled(position, 0f, 0);
        tabIndicator.onPageScrollStateChanged(0);
        // A hidden fragment may have missed theme changes, so it is refreshed every time it is
        // shown.
        refreshFragment(targetFragment);
    }

    /**
     * For example, position 3 gives "creativeTool:" followed by the fourth title.
     */
    private String getTabFragmentTag(int position) {
        return "creativeTool:" + TAB_TITLES[position];
    }

    /**
     * Positions other than 1 to 3, including 0, fall through to the emotion wheel. selectTab's
     * range check keeps other values out.
     */
    private Fragment createFragment(int position) {
        if (position == 1) {
            return new EmotionBookFragment();
        }
        if (position == 2) {
            return new GeneratorTabsFragment();
        }
        if (position == 3) {
            return new PlotCardsFragment();
        }
        return new EmotionWheelFragment();
    }

    /**
     * Returns null until the current tab's fragment has been committed.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(getTabFragmentTag(currentTab));
    }

    /**
     * Only the two known fragment kinds are refreshed; any other fragment is left untouched.
     */
    private void refreshFragment(Fragment fragment) {
        if (fragment instanceof CreativeWebFragment) {
            ((CreativeWebFragment) fragment).refreshTheme();
        } else if (fragment instanceof GeneratorTabsFragment) {
            ((GeneratorTabsFragment) fragment).refreshContent();
        }
    }

    /**
     * The zero enter animation plus the fade exit animation give every close path the same
     * transition.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.fade_for_history_out);
    }

    /**
     * Builds a new navigator on each call, so calling it again after a theme change picks up fresh
     * colors. Selected titles use the background color because the indicator pill behind them is
     * filled with the text color.
     */
    private void setupTabIndicator() {
        tabIndicator.setBackgroundColor(getColor(R.color.BG));
        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(TAB_TITLES[index]);
                titleView.setTextSize(16);
                titleView.setNormalColor(getColor(R.color.TEXT));
                titleView.setSelectedColor(getColor(R.color.BG));
                titleView.setAlpha(0.87f);
                // index is the adapter position, so tapping a title selects the matching tab.
                titleView.setOnClickListener(view -> selectTab(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(getColor(R.color.TEXT));
                indicator.setRoundRadius(30f);
                indicator.setAlpha(0.87f);
                return indicator;
            }
        });
        tabIndicator.setNavigator(navigator);
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_creative_tools);
        titleView = findViewById(R.id.creative_tools_title);
        helpView = findViewById(R.id.creative_tools_help);
        tabIndicator = findViewById(R.id.creative_tools_indicator);
        ImageButton backButton = findViewById(R.id.creative_tools_back);
        ImageButton closeButton = findViewById(R.id.creative_tools_close);
        backButton.setColorFilter(getColor(R.color.TEXT));
        closeButton.setColorFilter(getColor(R.color.TEXT));
        backButton.setAlpha(0.87f);
        closeButton.setAlpha(0.87f);
        titleView.setAlpha(0.87f);
        helpView.setAlpha(0.87f);
        backButton.setOnClickListener(this::onBackClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        helpView.setOnClickListener(this::onHelpClicked);
        setupTabIndicator();

        // A recreated activity reopens the tab saved under PAGE_KEY; a fresh start, or a missing
        // key, opens tab 0.
        int initialTab = savedInstanceState == null ? 0 : savedInstanceState.getInt(PAGE_KEY, 0);
        // Posting to the content view defers the first transaction until this setup has returned
        // and the content view exists in the hierarchy.
        findViewById(R.id.creative_tools_content).post(() -> selectInitialTab(initialTab));
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    private void onCloseClicked(View view) {
        closeActivity();
    }

    private void onHelpClicked(View view) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof CreativeWebFragment) {
            ((CreativeWebFragment) currentFragment).showHelp();
        } else if (currentFragment instanceof GeneratorTabsFragment) {
            ((GeneratorTabsFragment) currentFragment).refreshGenerator();
        }
    }

    /**
     * The posted runnable can run after the activity has started finishing, so it bails out.
     * Otherwise, after selecting the tab, it shows the upgrade toast whenever DataSyncManager
     * reports no VIP.
     */
    private void selectInitialTab(int position) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        selectTab(position);
        if (!DataSyncManager.getInstance().isVip()) {
            DataSyncManager.getInstance().showToast(
                    getString(R.string.str_PleaseUpgradeVIP),
                    DataSyncManager.MSG_TYPE_CONFLICT);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // currentTab is written before super so it is in the bundle alongside the saved fragment
        // state.
        outState.putInt(PAGE_KEY, currentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        refreshFragment(getCurrentFragment());
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.creative_tools_root).setBackgroundColor(getColor(R.color.BG));
        titleView.setTextColor(getColor(R.color.TEXT));
        helpView.setTextColor(getColor(R.color.TEXT));
        ((ImageButton) findViewById(R.id.creative_tools_back)).setColorFilter(getColor(R.color.TEXT));
        ((ImageButton) findViewById(R.id.creative_tools_close)).setColorFilter(getColor(R.color.TEXT));
        setupTabIndicator();
        // Reapplies the current tab's state, including its indicator position on the navigator
        // just rebuilt. Like any selectTab call, it does nothing once state is saved.
        selectTab(currentTab);
        // Every attached fragment is refreshed, not just the visible one, so hidden tabs are
        // already themed when shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            refreshFragment(fragment);
        }
    }
}
