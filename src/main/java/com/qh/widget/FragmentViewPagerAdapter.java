/*
 * Serves a list of fragments to a ViewPager by position; the constructor attaches itself as the
 * pager's adapter, so creating it is all a caller needs.
 */
package com.qh.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/** Pages the fragments in a ViewPager; it sets itself as the pager's adapter. */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public FragmentViewPagerAdapter(FragmentManager fm, ViewPager viewPager, List<Fragment> fragments) {
        super(fm);
        // The caller's list is kept by reference, so getItem and getCount follow any later change
        // to it.
        this.fragments = fragments;
        viewPager.setAdapter(this);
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
