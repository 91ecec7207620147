/*
 * FragmentPagerAdapter over a caller-supplied list: getItem returns the fragment at the pager
 * position and getCount returns the list size.
 */
package com.cyvivan.apk.activity.write;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm, ArrayList<Fragment> f_list) {
        super(fm);
        // The list is kept by reference, not copied, so later changes the caller makes to it are
        // what getItem and getCount see.
        this.fragments = f_list;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
