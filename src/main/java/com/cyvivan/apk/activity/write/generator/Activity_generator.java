/*
 * Hosts a ViewPager of name-generator pages, with one Fragment_gen_page per row of
 * getGeneratorTypes and a MagicIndicator tab strip bound to the pager. setUpViewAndData builds the
 * titles and fragments in the same order as that table, so a pager position is also a row index
 * into it. loadFragmentData turns the position back into a GeneratorType through the stored
 * ordinal and hands the page its option menu. Pages get their data once the pager settles, and the
 * first page gets it by a delayed call after setup. MessageEvent types show or cancel the shared
 * loading bar.
 */
package com.cyvivan.apk.activity.write.generator;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.FragmentListAdapter;
import com.cyvivan.apk.db.DataSyncManager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import event.MessageEvent;

public class Activity_generator
extends Activity_base
implements ViewPager.OnPageChangeListener {
    /**
     * Filled by Activity_generator_ViewBinding from the window's decor view, so it has a value
     * only once the layout is set and that binding has been built; initIndicator and
     * setUpViewAndData both dereference it.
     */
    @BindView(R.id.generator_view_pager)
    ViewPager pager;

    /**
     * One page per tab, in the same order as titles, so index i is both the pager position and row
     * i of getGeneratorTypes.
     */
    private ArrayList<Fragment> fragments;
    /**
     * First column of getGeneratorTypes; its size sets the tab count, the number of fragments and
     * the offscreen page limit.
     */
    private List<String> titles;
    /**
     * Last position reported by onPageSelected; read by the tab click to detect a real switch and
     * by the idle handler to pick the page to load.
     */
    private int currentPosition = 0;

    // Each entry is {title, ordinal of the generator type}
    public static List<List<String>> getGeneratorTypes() {
        // Raw list, so the declared List<List<String>> return is unchecked; a fresh list is built
        // on every call.
        List items = new ArrayList();
        // Thirteen rows, giving thirteen tabs in this order; the ordinal is stored as a String,
        // and loadFragmentData reverses it with Integer.parseInt and values(), so both sides stay
        // consistent even if the enum is reordered.
        items.addAll(Arrays.asList(new List[]{Arrays.asList(new String[]{"中文名", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_NAME_CN.ordinal())}), Arrays.asList(new String[]{"\u82f1\u6587\u540d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_NAME_EN.ordinal())}), Arrays.asList(new String[]{"\u65e5\u672c\u540d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_NAME_JP.ordinal())}), Arrays.asList(new String[]{"\u97e9\u56fd\u540d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_NAME_KR.ordinal())}), Arrays.asList(new String[]{"\u53e4\u4ee3\u5730\u540d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_ANCIENT.ordinal())}), Arrays.asList(new String[]{"\u73b0\u4ee3\u5730\u540d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERN.ordinal())}), Arrays.asList(new String[]{"\u7384\u5e7b\u5730\u6807", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_FANTASY.ordinal())}), Arrays.asList(new String[]{"\u53e4\u4ee3\u5730\u6807", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_ANCIENTMARK.ordinal())}), Arrays.asList(new String[]{"\u73b0\u4ee3\u5730\u6807", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_PLACE_MODERNMARK.ordinal())}), Arrays.asList(new String[]{"\u6b66\u672f\u529f\u6cd5", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_KONGFU.ordinal())}), Arrays.asList(new String[]{"\u5b9d\u5178\u79d8\u7c4d", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_KONGFUBOOK.ordinal())}), Arrays.asList(new String[]{"\u6cd5\u5b9d\u88c5\u5907", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_EQUIP.ordinal())}), Arrays.asList(new String[]{"\u9b54\u517d\u5750\u9a91", String.valueOf(NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_BEAST.ordinal())})}));
        return items;
    }

    // Each entry is {label, generator key}; the last entry is always the refresh entry
    public static List<List<String>> getOptionsForType(NameGenerator.GeneratorType type) {
        // Examples: NAME_CN gives nan, nv, tong, then refresh (4 rows); NAME_EN gives nan, nv,
        // refresh (3); PLACE_ANCIENT gives seven place kinds plus refresh (8); any type without a
        // case, such as KONGFU or BLANK, gets only the refresh row (1).
        List items = new ArrayList();
        switch (type) {
            case NAME_GENERATOR_TYPE_NAME_CN:
            case NAME_GENERATOR_TYPE_NAME_EN:
            case NAME_GENERATOR_TYPE_NAME_JP:
            case NAME_GENERATOR_TYPE_NAME_KR: {
                // The second column is the key that Fragment_gen_page passes to
                // NameGenerator.generateNames.
                items.addAll(Arrays.asList(new List[]{Arrays.asList(new String[]{"\u7537", "nan"}), Arrays.asList(new String[]{"\u5973", "nv"})}));
                if (type == NameGenerator.GeneratorType.NAME_GENERATOR_TYPE_NAME_CN) {
                    items.add(Arrays.asList(new String[]{"通用", "tong"}));
                }
                break;
            }
            case NAME_GENERATOR_TYPE_PLACE_ANCIENT:
            case NAME_GENERATOR_TYPE_PLACE_MODERN: {
                // Keys are later passed to NameGenerator.generatePlacesByKey; the first row's
                // empty key means names get no suffix.
                items.addAll(Arrays.asList(new List[]{Arrays.asList(new String[]{"默认", ""}), Arrays.asList(new String[]{"陆地", "ld"}), Arrays.asList(new String[]{"江河海", "jhh"}), Arrays.asList(new String[]{"古迹", "gj"}), Arrays.asList(new String[]{"居住地", "jzd"}), Arrays.asList(new String[]{"军事", "js"}), Arrays.asList(new String[]{"现代建筑", "xd"})}));
                break;
            }
        }
        // Added for every type, so the returned list is never empty and the refresh row is always
        // last.
        items.add(Arrays.asList(new String[]{"刷新", ""}));
        return items;
    }

    /**
     * Needs titles and pager already set, so it runs at the end of setUpViewAndData;
     * ViewPagerHelper.bind makes the tab highlight follow pager swipes.
     */
    private void initIndicator() {
        MagicIndicator indicator = (MagicIndicator)this.findViewById(R.id.generator_indicator);
        indicator.setBackgroundColor(this.getResources().getColor(R.color.BG));
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter(){

            @Override
            public IPagerTitleView getTitleView(Context context2, final int index) {
                SimplePagerTitleView pagerTitleView = new SimplePagerTitleView(context2);
                pagerTitleView.setText(titles.get(index));
                pagerTitleView.setTextSize(16.0f);
                pagerTitleView.setTextScaleX(1.0f);
                pagerTitleView.setNormalColor(Activity_generator.this.getResources().getColor(R.color.TEXT));
                pagerTitleView.setSelectedColor(Activity_generator.this.getResources().getColor(R.color.BG));
                pagerTitleView.setAlpha(0.87f);
                pagerTitleView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Only a switch to another tab clears the visible page and shows the
                        // loading bar; the bar is cancelled in onPageScrollStateChanged once the
                        // pager settles.
                        if (currentPosition != index) {
                            ((Fragment_gen_page)fragments.get((int)pager.getCurrentItem())).clearNameTags();
                            loadingBarShow();
                        }
                        pager.setCurrentItem(index);
                    }
                });
                return pagerTitleView;
            }

            @Override
            public int getCount() {
                // Returns 0 while titles is still unset.
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context2) {
                // The fill uses TEXT while selected titles use BG, so the selected tab reads as
                // inverted against the normal TEXT titles.
                WrapPagerIndicator indicator = new WrapPagerIndicator(context2);
                indicator.setFillColor(Activity_generator.this.getResources().getColor(R.color.TEXT));
                indicator.setRoundRadius(30.0f);
                indicator.setAlpha(0.87f);
                return indicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind((MagicIndicator)indicator, (ViewPager)this.pager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void getMsgDone(MessageEvent event) {
        // Start shows the loading bar; both done and error cancel it.
        if (event.getType() == R.string.notify_generatorRetrunStart) {
            this.loadingBarShow();
        } else if (event.getType() == R.string.notify_generatorRetrunDone) {
            this.loadingBarCancel();
        } else if (event.getType() == R.string.notify_generatorRetrunErr) {
            this.loadingBarCancel();
        }
    }

    @Override
    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        // Must come before any use of pager, which lives in this layout.
        this.setContentView(R.layout.activity_generator);
        List<List<String>> types = Activity_generator.getGeneratorTypes();
        this.titles = new ArrayList<String>();
        for (List<String> item : types) {
            this.titles.add(item.get(0));
        }
        // A limit equal to the page count (13) keeps every page alive, so names stay on a page
        // after it has been loaded.
        this.pager.setOffscreenPageLimit(this.titles.size());
        this.pager.addOnPageChangeListener((ViewPager.OnPageChangeListener)this);
        this.fragments = new ArrayList();
        // Pages are created empty; they learn their type only through setTypeData in
        // loadFragmentData.
        for (int i = 0; i < this.titles.size(); ++i) {
            Fragment_gen_page frag = new Fragment_gen_page();
            this.fragments.add((Fragment)frag);
        }
        FragmentListAdapter adapter = new FragmentListAdapter(this.getSupportFragmentManager(), this.fragments);
        this.pager.setAdapter(adapter);
        this.initIndicator();
        // Reminds non-VIP users, whose names Fragment_gen_page shows only as a truncated preview.
        if (!DataSyncManager.getInstance().isVip()) {
            Toasty.info((Context)this.getBaseContext(), this.getResources().getString(R.string.str_PleaseUpgradeVIP), 0, true).show();
        }
        // Runs 100 ms later on the pager's queue, after this method has returned; the first page
        // is loaded explicitly here rather than waiting for a settle event.
        this.pager.postDelayed(new Runnable(){

            @Override
            public void run() {
                pager.setCurrentItem(0);
                loadFragmentData(0);
            }
        }, 100L);
    }

    private void loadFragmentData(int position) {
        // Trace: position 4 reads row 4, whose ordinal gives PLACE_ANCIENT, so the page gets 8
        // options and setTypeData regenerates its 50 names.
        Fragment_gen_page frag = (Fragment_gen_page)this.fragments.get(position);
        int typeIndex = Integer.parseInt(Activity_generator.getGeneratorTypes().get(position).get(1));
        NameGenerator.GeneratorType type = NameGenerator.GeneratorType.values()[typeIndex];
        frag.setTypeData(Activity_generator.getOptionsForType(type), type);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only records the position; loading waits until scrolling is idle.
        this.currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Load the selected page once scrolling has come to rest
        if (state == 0) {
            // State 0 is SCROLL_STATE_IDLE; every settle reloads the page, even when it is the
            // same page, so its names are regenerated each time.
            this.loadFragmentData(this.currentPosition);
            this.loadingBarCancel();
        }
    }

}
