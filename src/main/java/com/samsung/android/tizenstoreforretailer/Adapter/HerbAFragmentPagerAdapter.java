/*
 * Supplies a fixed two-tab pager in which position 0 builds a HerbADownloadedFragment and position
 * 1 builds a HerbARecommendedFragment, each through newInstance with its position. Each fragment
 * that getItem creates is also stored in mPageMap under its position, so getFragment can return it
 * later. needRefreshTab holds a tab index for callers to read back; it is -1 until
 * SetNeedRefreshTab is called.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.samsung.android.tizenstoreforretailer.Activity.HerbADownloadedFragment;
import com.samsung.android.tizenstoreforretailer.Activity.HerbARecommendedFragment;

public class HerbAFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    private String tabTitles[] = new String[]{"Downloaded", "Recommended"};

    SparseArray<Fragment> mPageMap = new SparseArray<Fragment>();
    private int needRefreshTab = -1;

    public HerbAFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = HerbADownloadedFragment.newInstance(position);
                break;
            case 1:
                fragment = HerbARecommendedFragment.newInstance(position);
                break;
            default:
                break;
        }
        // Any other position yields null, which is returned but never stored.
        if(fragment != null) {
            mPageMap.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the titles array directly, so only positions 0 and 1 are valid; any other
        // position throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    public Fragment getFragment(int key) {
        return mPageMap.get(key);
    }

    public int GetNeedRefreshTab() {
        return this.needRefreshTab;
    }

    public void SetNeedRefreshTab(int index) {
        this.needRefreshTab = index;
    }
}
