/*
 * A ViewPager whose swipe paging can be switched off at run time with setScrollEnabled. When
 * disabled, it neither intercepts touches from its pages nor handles them itself. Children still
 * receive their events while the pager stays on its current page.
 */
package com.cyvivan.apk.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可控制是否滑动的ViewPager
 */

public class StableViewPager extends ViewPager {
    private boolean scrollEnabled = true;

    public StableViewPager(Context context) {
        super(context);
    }

    public StableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Returning false leaves the gesture with the child views instead of the pager
            // claiming it as a swipe.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setScrollEnabled(boolean enabled) {
        // The flag is read on each event, so a change applies from the next touch. setCurrentItem
        // is not overridden and still changes pages.
        this.scrollEnabled = enabled;
    }

}
