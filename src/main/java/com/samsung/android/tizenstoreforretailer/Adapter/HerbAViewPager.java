/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch hooks
 * return false without calling the ViewPager versions, so swipes are neither taken from child
 * views nor able to move pages.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HerbAViewPager extends ViewPager {

    private boolean pagingEnabled;

    public HerbAViewPager(Context context) {
        super(context);
        this.pagingEnabled = true;
    }

    public HerbAViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    /**
     * Only touch handling checks this flag, so setCurrentItem still changes pages.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onTouchEvent(ev);
    }
}
