/*
 * Shows the materials found for a target word in a full-screen pager with a transparent window.
 * The "materialDic" intent extra maps type keys to material maps. Page 0 is an overview built from
 * the whole map, and each further page holds one type, in the order returned by
 * DataSyncManager.filterMaterialTypes. A MagicIndicator tab strip bound to the pager names the
 * same pages, and currentPage tracks the selected one. Back and the close button leave with a fade
 * animation.
 */
package com.cyvivan.apk.activity.write;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class Activity_material extends FragmentActivity implements ViewPager.OnPageChangeListener {

    public static final int REQUEST_CODE = 1214;

    ViewPager viewPager;
    ImageButton closeButton;
    Button targetWordButton;
    TextView vipTipView;
    ConstraintLayout rootLayout;
    ConstraintLayout wMaterialTop;
    /**
     * Updated by onPageSelected and read by onKeyDown to decide whether back goes to page 0 or
     * closes the activity.
     */
    private int currentPage = 0;
    /**
     * Type key to that type's materials, taken from the "materialDic" extra; setUpViewAndData
     * calls size() and keySet() on it, so it must be present.
     */
    private Map materialMap;
    private String targetWord;
    private boolean destroyed = false;
    /**
     * Page 0 followed by one category page per sorted type key, in pager order.
     */
    private ArrayList<Fragment> fragments;


    /**
     * Finishes with no enter animation and the fade_for_history_out exit animation; the close
     * button and back both come here.
     */
    private void closeActivity() {
        this.finish();
        this.overridePendingTransition(0, R.anim.fade_for_history_out);
    }

    void onViewClicked() {
        closeActivity();
    }

    private void setupIndicator() {

        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.w_material_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                // One tab for the overview plus one per map entry, so three types give four tabs.
                return materialMap == null ? 0 : (materialMap.size() + 1);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(getResources().getColor(R.color.TEXT));
                indicator.setRoundRadius(30);
                indicator.setAlpha(0.87f);
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setTextSize(16);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.TEXT));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.BG));
                simplePagerTitleView.setAlpha(0.87f);
                // Tab 0 is labelled as the overview. Other tabs sort the map keys again and use
                // index minus one, so tab 2 shows the getMaterialTypeNames label of the second
                // sorted key, which matches the pager's page order.
                if (index == 0) {
                    simplePagerTitleView.setText("综合");
                } else {
                    List<String> sortedList = DataSyncManager.getInstance().filterMaterialTypes(new ArrayList<>(materialMap.keySet()));
                    simplePagerTitleView.setText((String) DataSyncManager.getInstance().getMaterialTypeNames().get(sortedList.get(index - 1)));
                }
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tapped tab moves the pager, and the indicator follows through
                        // ViewPagerHelper.bind.
                        selectPage(index);
                    }
                });
                return simplePagerTitleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    /**
     * Called from onPause when finishing and again from onDestroy; the early return leaves the
     * second call without effect.
     */
    private void markDestroyed() {
        if (destroyed) {
            return;
        }
        destroyed = true;
    }

    public void selectPage(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpViewAndData(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        markDestroyed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back on a category page jumps to the overview and consumes the key. On the overview
            // it closes the activity and then passes the key to the default handling.
            if (currentPage != 0) {
                selectPage(0);
                return true;
            }
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int page) {
        currentPage = page;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            markDestroyed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start makes the window background transparent and the window centered and
        // match-parent in both directions.
        Window dialogWindow = this.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager m = getWindowManager();
        m.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(p);
    }

    protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_write_material);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Both extras come from the launching intent.
        materialMap = (Map) intent.getSerializableExtra("materialDic");
        targetWord = intent.getStringExtra("targetWord");

        viewPager = (ViewPager) findViewById(R.id.w_material_view_page);
        closeButton = (ImageButton) findViewById(R.id.w_material_close);
        targetWordButton = (Button) findViewById(R.id.w_material_target_word);
        vipTipView = (TextView) findViewById(R.id.w_material_vip_tip);
        rootLayout = (ConstraintLayout) findViewById(R.id.w_material_bg);
        targetWordButton.setText(targetWord);
        targetWordButton.setAlpha(0.87f);

        // Keeps size() pages alive on each side of the current page. With N types there are N+1
        // pages, so all pages stay loaded; for example, 3 types give 4 pages and a limit of 3.
        viewPager.setOffscreenPageLimit(materialMap.size());
        viewPager.addOnPageChangeListener(this);
        closeButton.setColorFilter(getResources().getColor(R.color.TEXT));

        fragments = new ArrayList<>();

        Fragment_material_PageIndex fragmentPageIndex = new Fragment_material_PageIndex();
        // Data is handed to each fragment by a direct call before the pager adds it.
        fragmentPageIndex.onDataReady(materialMap, targetWord);
        fragments.add(fragmentPageIndex);

        List<String> sortedMaterialTypeKeys = DataSyncManager.getInstance().filterMaterialTypes(new ArrayList<>(materialMap.keySet()));

        for (int i = 0; i < sortedMaterialTypeKeys.size(); i++) {
            String typeKey = sortedMaterialTypeKeys.get(i);
            Map materials = (Map) materialMap.get(typeKey);
            // Each category page gets a one-entry map that holds only its own type key and
            // materials, plus the key itself.
            Map singleTypeMap = new HashMap();
            singleTypeMap.put(typeKey, materials);
            Fragment_material_PageCategory page = new Fragment_material_PageCategory();
            page.onDataReady(singleTypeMap, typeKey);
            fragments.add(page);
        }

        // Serves the prebuilt fragments by position, so page count is the overview plus the sorted
        // type keys.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager(), 1) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(adapter);

        // The indicator is built once the adapter is in place and is then bound to this pager.
        setupIndicator();
        // Non-VIP users see a dimmed upgrade tip; for VIP users the tip is removed from the
        // layout.
        if (!DataSyncManager.getInstance().isVip()) {
            vipTipView.setVisibility(View.VISIBLE);
            vipTipView.setAlpha(0.38f);
            vipTipView.setText(getResources().getText(R.string.str_PleaseUpgradeVIP));
        } else {
            vipTipView.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }
}
