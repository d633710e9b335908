/*
 * Keeps titles and fragments in two parallel lists filled by addTab, so a position indexes the
 * same tab in both. The pager reads fragments and titles by position, and callers can look a tab
 * up by title.
 */
package com.zalralor.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a detail screen, each a fragment under a title.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<String> titles = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Tabs added after the adapter is set on a ViewPager need notifyDataSetChanged before the
     * pager sees them.
     */
    public void addTab(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public Fragment getFragmentByTitle(String title) {
        int position = getPositionByTitle(title);
        return position == -1 ? null : fragments.get(position);
    }

    /**
     * @return the tab's position, -1 when no tab has that title
     */
    public int getPositionByTitle(String title) {
        // With duplicate titles, the first tab wins.
        return titles.indexOf(title);
    }
}
