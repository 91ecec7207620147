/*
 * Shows a strip of name-generator types above a single child generator page, and switches that
 * page's type instead of creating one page per tab. The type list comes from
 * Activity_generator.getGeneratorTypes: each entry's first item is its title and its second an
 * ordinal into NameGenerator.GeneratorType. selectType creates the child page on first use,
 * switches its type and moves the indicator, animating when the selection changes. The selected
 * index survives recreation, and refreshContent re-themes the view, rebuilds the indicator and
 * refreshes the page on resume, on unhide or when the host activity asks.
 */
package com.cyvivan.apk.activity.write.creative_tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.write.generator.Activity_generator;
import com.cyvivan.apk.activity.write.generator.Fragment_gen_page;
import com.cyvivan.apk.activity.write.generator.NameGenerator;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class GeneratorTabsFragment extends Fragment {
    /**
     * Bundle key used to save and restore selectedIndex.
     */
    private static final String TYPE_KEY = "creativeGeneratorType";
    /**
     * The one child page is added under this tag and found again by getGeneratorPage.
     */
    private static final String CONTENT_TAG = "creativeGeneratorContent";

    /**
     * Read once when the fragment is constructed. selectedIndex and the navigator positions index
     * into this list.
     */
    private final List<List<String>> generatorTypes = Activity_generator.getGeneratorTypes();
    private MagicIndicator indicator;
    /**
     * The animator currently moving the indicator. Listeners compare against it so canceled or
     * superseded animations stop driving the indicator.
     */
    private ValueAnimator scrollAnimator;

    private int selectedIndex;
    /**
     * Position the indicator currently shows; it can be fractional while animating, for example
     * 0.5 halfway between tabs 0 and 1.
     */
    private float animatedPosition;

    /**
     * Returns null when no page has been added yet, or when the tag belongs to a fragment of
     * another type.
     */
    private Fragment_gen_page getGeneratorPage() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(CONTENT_TAG);
        return fragment instanceof Fragment_gen_page ? (Fragment_gen_page) fragment : null;
    }

    /**
     * Builds a new navigator with the current colors, then restores the selected position on it
     * without animating. It runs on every refreshContent call.
     */
    private void setupTabIndicator() {
        if (indicator == null) {
            return;
        }
        indicator.setBackgroundColor(requireContext().getColor(R.color.BG));
        CommonNavigator navigator = new CommonNavigator(requireContext());
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return generatorTypes.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(generatorTypes.get(index).get(0));
                titleView.setTextSize(16);
                titleView.setNormalColor(requireContext().getColor(R.color.TEXT));
                titleView.setSelectedColor(requireContext().getColor(R.color.BG));
                titleView.setAlpha(0.87f);
                titleView.setOnClickListener(view -> selectType(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(requireContext().getColor(R.color.TEXT));
                indicator.setRoundRadius(30f);
                indicator.setAlpha(0.87f);
                return indicator;
            }
        });
        indicator.setNavigator(navigator);
        updateIndicator();
    }

    private void selectType(int index) {
        // An out-of-range index, a missing view or saved state ends the call early; commitNow
        // would throw once state is saved.
        if (index < 0 || index >= generatorTypes.size() ||
                getView() == null ||
                getChildFragmentManager().isStateSaved()) {
            return;
        }
        Fragment_gen_page page = getGeneratorPage();
        if (page == null) {
            // commitNow adds the page synchronously, so switchType below is called on a page
            // already attached.
            page = new Fragment_gen_page();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.creative_generator_content, page, CONTENT_TAG)
                    .commitNow();
        }
        selectedIndex = index;
        // The second entry of each generator type holds the ordinal of its type.
        page.switchType(NameGenerator.GeneratorType.values()[
                Integer.parseInt(generatorTypes.get(index).get(1))]);
        // A tap animates the highlight from its current position to the new tab.
        syncIndicator(true);
    }

    private void updateIndicator() {
        syncIndicator(false);
    }

    /**
     * Example: moving from 0 to 2 runs an animator from 0 to 2 over 300 ms. At 1.25 the floor is
     * 1, so onPageScrolled(1, 0.25, 0) is sent. State 2 marks settling and 0 marks idle.
     */
    private void syncIndicator(boolean animate) {
        if (indicator == null) {
            return;
        }
        cancelScrollAnimation();
        // When no animation is wanted, or the indicator is already at the target, the code falls
        // through to an instant jump.
        if (animate && animatedPosition != selectedIndex) {
            indicator.onPageScrollStateChanged(2);
            indicator.onPageSelected(selectedIndex);
            ValueAnimator animator = ValueAnimator.ofFloat(animatedPosition, selectedIndex);
            scrollAnimator = animator;
            animator.setDuration(300L);
            animator.addUpdateListener(animation -> {
                // Updates from a canceled or replaced animator, or arriving after the view is
                // destroyed, are dropped.
                if (indicator == null || scrollAnimator != animation) {
                    return;
                }
                animatedPosition = (Float) animation.getAnimatedValue();
                int index = (int) Math.floor(animatedPosition);
                indicator.onPageScrolled(index, animatedPosition - index, 0);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // onAnimationEnd also fires on cancel; cancelScrollAnimation clears
                    // scrollAnimator first, so a canceled animator fails this check.
                    if (scrollAnimator != animation || indicator == null) {
                        return;
                    }
                    scrollAnimator = null;
                    animatedPosition = selectedIndex;
                    indicator.onPageScrollStateChanged(0);
                    indicator.onPageScrolled(selectedIndex, 0f, 0);
                }
            });
            animator.start();
            return;
        }
        // Instant path: the highlight is placed on the selected tab with zero offset and idle
        // state.
        animatedPosition = selectedIndex;
        indicator.onPageScrollStateChanged(0);
        indicator.onPageSelected(selectedIndex);
        indicator.onPageScrolled(selectedIndex, 0f, 0);
    }

    private void cancelScrollAnimation() {
        // The field is cleared before cancel so the canceled animator's end listener sees a
        // mismatch and does nothing.
        ValueAnimator animator = scrollAnimator;
        scrollAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Called through the host's refresh button. Before the first selection there is no page, and
     * nothing happens.
     */
    public void refreshGenerator() {
        Fragment_gen_page page = getGeneratorPage();
        if (page != null) {
            page.reloadNames();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Restores the type saved by onSaveInstanceState; without saved state the current value,
        // initially 0, is kept.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(TYPE_KEY, 0);
        }
        View view = inflater.inflate(R.layout.fragment_creative_tools_generator, container, false);
        indicator = view.findViewById(R.id.creative_generator_indicator);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabIndicator();
        // The first selection, and with it the child transaction, is posted to run after view
        // creation. It is skipped if the fragment was removed or its view replaced in the
        // meantime.
        view.post(() -> {
            if (!isAdded() || getView() != view) {
                return;
            }
            selectType(selectedIndex);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-themes on resume, when the colors may have changed.
        refreshContent();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshContent();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(TYPE_KEY, selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Cancels first so no animation listener runs against the released indicator; the null
        // indicator also makes any late listener return.
        cancelScrollAnimation();
        indicator = null;
        super.onDestroyView();
    }

    public void refreshContent() {
        // With no view there is nothing to re-theme, so calls made before creation or after
        // destruction return early.
        if (getView() == null) {
            return;
        }
        getView().setBackgroundColor(requireContext().getColor(R.color.BG));
        setupTabIndicator();
        Fragment_gen_page page = getGeneratorPage();
        if (page != null) {
            page.refreshTagViews();
        }
    }
}
