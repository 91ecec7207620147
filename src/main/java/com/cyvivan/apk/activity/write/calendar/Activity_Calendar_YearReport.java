/*
 * Shows one report page per year in a pager with a tab strip. Setup reads all word-history items
 * and keys them by getD() for YearReportBuilder. It then creates one YearReportDetailFragment per
 * year from listYears and binds the indicator to the pager. Report HTML is built on a three-thread
 * pool, cached by year in yearTextCache, and pushed to a fragment on the UI thread. Page selection
 * preloads the neighbouring years and applies cached text. Share saves the current page's bitmap
 * to the gallery. onDestroy shuts down the pool, clears the cache and releases each fragment's
 * WebView.
 */
package com.cyvivan.apk.activity.write.calendar;
import event.MessageEvent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.StableViewPager;
import com.cyvivan.apk.activity.write.FragmentListAdapter;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.WordsHistoryItem;
import com.cyvivan.apk.utils.TOOLS;

import es.dmoral.toasty.Toasty;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class Activity_Calendar_YearReport extends Activity_base implements ViewPager.OnPageChangeListener {

    /**
     * Built once from the history map in setUpViewAndData. Its toHtmlReport runs on pool threads,
     * not on the UI thread.
     */
    private YearReportBuilder reportLoader;
    @BindView(R.id.calender_year_report_view_page)
    StableViewPager analyerViewPage;
    /**
     * Holds one fragment per entry of yearList, in the same order, so a pager position indexes
     * both lists.
     */
    private ArrayList<Fragment> fragments;
    private Button shareBtn;

    /**
     * Each entry is parsed with Integer.parseInt wherever it is used. Only the first-page preload
     * in setUpViewAndData catches a NumberFormatException.
     */
    private List<String> yearList;
    /**
     * Synchronized because pool threads write to it while the UI thread reads it. Keys are int
     * years, not the strings in yearList.
     */
    private Map<Integer, String> yearTextCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Has three worker threads. It is created in setUpViewAndData before any preload and shut down
     * in onDestroy.
     */
    private ExecutorService loadExecutor;

    /**
     * Must run after yearList and the pager adapter are set, because getCount reads yearList and
     * ViewPagerHelper.bind ties the indicator's scroll and selection to analyerViewPage.
     */
    private void setupIndicator() {
        MagicIndicator unusualIndicator = findViewById(R.id.calender_year_report_indicator);
        unusualIndicator.setBackgroundColor(getResources().getColor(R.color.BG));
        CommonNavigator analyerIndicator = new CommonNavigator(this);
        analyerIndicator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return yearList.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator titleIndicator = new WrapPagerIndicator(context);
                titleIndicator.setFillColor(getResources().getColor(R.color.TEXT));
                titleIndicator.setRoundRadius(30);
                titleIndicator.setAlpha(0.87f);
                return titleIndicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setTextSize(16f);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.TEXT));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.BG));
                simplePagerTitleView.setAlpha(0.87f);
                simplePagerTitleView.setText(yearList.get(index));
                // Tapping a title only moves the pager. The resulting page change then reaches
                // onPageSelected, which does the loading.
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPage(index);
                    }
                });
                return simplePagerTitleView;
            }
        });
        unusualIndicator.setNavigator(analyerIndicator);
        ViewPagerHelper.bind(unusualIndicator, analyerViewPage);
    }

    public void selectPage(int position) {
        analyerViewPage.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(int position) {
        // 加载当前年份报表
        int year = Integer.parseInt(yearList.get(position));
        preloadAdjacentYears(year, position);
        
        if (yearTextCache.containsKey(year)) {
            String reportText = yearTextCache.get(year);
            YearReportDetailFragment fragment = (YearReportDetailFragment) fragments.get(position);
            // A fragment the pager has not attached yet is skipped. Its text stays in the cache
            // for the next selection.
            if (fragment != null && fragment.isAdded()) {
                fragment.setData(reportText);
            }
        } else {
            // 异步加载当前年份
            preloadYear(year, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // Order matters here: yearList must exist before the fragments, adapter and indicator are
        // built, and the pool must exist before the first preload.
        setContentView(R.layout.activity_calendar_year_report);

        shareBtn = findViewById(R.id.calender_year_report_share_btn);

        List<WordsHistoryItem> allHistory = DataSyncManager.getInstance().getAllWordsHistory();
        Map<String, WordsHistoryItem> historyMap = new HashMap<>();
        // History items that share the same getD() value overwrite one another, so the last one in
        // allHistory wins.
        for (WordsHistoryItem item : allHistory) {
            historyMap.put(item.getD(), item);
        }
        reportLoader = new YearReportBuilder(historyMap);
        yearList = reportLoader.listYears();

        loadExecutor = Executors.newFixedThreadPool(3);

        // Keeps two pages on each side attached, so neighbours preloaded by preloadAdjacentYears
        // usually still have live fragments.
        analyerViewPage.setOffscreenPageLimit(2);
        analyerViewPage.addOnPageChangeListener(this);

        fragments = new ArrayList<>();
        for (String year : yearList) {
            YearReportDetailFragment fragment = new YearReportDetailFragment();
            Bundle bundle = new Bundle();
            // Each fragment gets its year string under the "year" argument.
            bundle.putString("year", year);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        FragmentListAdapter graphicAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        analyerViewPage.setAdapter(graphicAdapter);

        setupIndicator();
        // Neighbours of position 0 are only positions 0 and 1, because offset -1 is skipped. An
        // empty yearList queues nothing.
        if (yearList.size() > 0) {
            try {
                preloadAdjacentYears(Integer.parseInt(yearList.get(0)), 0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        shareBtn.setOnClickListener(this::onShareClicked);
    }

    private void preloadYear(int year, int position) {
        loadExecutor.execute(() -> loadYearData(year, position));
    }

    /**
     * Runs on a pool thread. The text is cached before posting, so a page the user has left can
     * still pick it up later in onPageSelected.
     */
    private void loadYearData(int year, int position) {
        String reportText = reportLoader.toHtmlReport(year);
        yearTextCache.put(year, reportText);

        runOnUiThread(() -> updateFragmentData(position, reportText));
    }

    private void updateFragmentData(int position, String reportText) {
        // Text for a page the user has already left stays cached but is not pushed; onPageSelected
        // applies it from the cache on return. The first page's text can arrive before the pager
        // has added its fragment, which keeps it until its view exists.
        if (analyerViewPage.getCurrentItem() == position) {
            // position comes from the time the load was queued, and the check above ensures it is
            // still the visible page.
            YearReportDetailFragment fragment = (YearReportDetailFragment) fragments.get(position);
            if (fragment != null) {
                fragment.setData(reportText);

            }
        }
    }

    private void preloadAdjacentYears(int currentYear, int currentPosition) {
        // Visits offsets -1, 0 and 1 around the current page. Example: at position 0 of three
        // years, position -1 is skipped and positions 0 and 1 are checked.
        for (int offset = -1; offset <= 1; offset++) {
            int pos = currentPosition + offset;
            if (pos < 0 || pos >= yearList.size()) {
                continue;
            }

            int year = Integer.parseInt(yearList.get(pos));
            // Already-cached years are not rebuilt, so revisiting pages costs no new report work.
            if (!yearTextCache.containsKey(year)) {
                preloadYear(year, pos);
            }
        }
    }

    private void onShareClicked(View view) {
        saveYearImage();
    }

    /**
     * Captures only the page currently shown. When captureBitmap returns null, nothing is saved
     * and no toast appears.
     */
    public void saveYearImage() {
        int currentPosition = analyerViewPage.getCurrentItem();
        // With no years, getCurrentItem returns 0 while fragments is empty, so this returns early.
        if (currentPosition >= fragments.size()) {
            return;
        }

        YearReportDetailFragment fragment = (YearReportDetailFragment) fragments.get(currentPosition);
        Bitmap bitmap = fragment.captureBitmap();
        if (bitmap != null) {
            // The 95 is passed to saveImageToGallery as its third argument.
            TOOLS.saveImageToGallery(getBaseContext(), bitmap, 95);
            Toasty.success(getBaseContext(), "已保存到相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void getMsgDone(MessageEvent event) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets loads that are queued or already running finish.
        if (loadExecutor != null && !loadExecutor.isShutdown()) {
            loadExecutor.shutdown();
        }
        yearTextCache.clear();

        // Every fragment in the list gets releaseWebView, not only those the pager currently has
        // attached.
        for (Fragment fragment : fragments) {
            if (fragment instanceof YearReportDetailFragment) {
                ((YearReportDetailFragment) fragment).releaseWebView();
            }
        }
    }
}
