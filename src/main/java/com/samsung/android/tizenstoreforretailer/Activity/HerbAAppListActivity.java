/*
 * Hosts a tab strip and a swipeable pager whose page fragments come from
 * HerbAFragmentPagerAdapter. Nothing is built until READ_EXTERNAL_STORAGE is granted. If the
 * permission is already held, onCreate builds the screen at once through ActivityCreate; otherwise
 * ActivityCreate runs from the permission callback, and a denial ends the process. Selecting or
 * reselecting a tab goes through RefreshAppList, which asks that tab's fragment to reload only
 * when the adapter's refresh flag names the tab. Back presses go to listeners that the tab
 * fragments register, and the static mActivity exposes the live instance to other classes.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAFragmentPagerAdapter;
import com.samsung.android.tizenstoreforretailer.Adapter.HerbAViewPager;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

public class HerbAAppListActivity extends AppCompatActivity {
    public enum HeaderType
    {
        HEADER_DOWNLOADED_DEFAULT_TYPE,
        HEADER_DOWNLOADED_NO_APPS_TYPE,
        HEADER_DOWNLOADED_SELECT_TYPE,
        HEADER_RECOMMENDED_SELECT_TYPE
    }

    /**
     * Read from the "IsSelectMode" extra at startup, and reset to false whenever a tab is
     * refreshed.
     */
    private boolean mIsSelectMode = false;
    /**
     * Index of the tab that was last refreshed. onBackPressed treats 0 as the downloaded tab and
     * any other value as the recommended tab.
     */
    private int mCurPosition = 0;

    /**
     * Set in ActivityCreate and cleared in onDestroy only if it still points to this instance, so
     * an older instance being destroyed does not wipe a newer one's reference.
     */
    public static Activity              mActivity;
    private TabLayout                   mTabLayout;
    private HerbAViewPager              mViewPager;
    /**
     * When no listener is registered for the current tab, a back press falls through to the
     * default behaviour, which finishes the activity.
     */
    private onDownloadedTabBackKeyPressedListener  mDownloadedTabOnKeyBackPressedListener;
    private onRecommendedTabBackKeyPressedListener mRecommendedTabOnKeyBackPressedListener;
    public void setOnDownloadedTabBackKeyPressedListener(onDownloadedTabBackKeyPressedListener onInBackKeyPressedListener)
    {
        mDownloadedTabOnKeyBackPressedListener = onInBackKeyPressedListener;
    }
    public void setOnRecommendedTabBackKeyPressedListener(onRecommendedTabBackKeyPressedListener onInBackKeyPressedListener)
    {
        mRecommendedTabOnKeyBackPressedListener = onInBackKeyPressedListener;
    }

    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /****** permission *****/
            initializePermission();
        /***********************/

        Log.i("HerbA", "[MainActivity] onCreate");
    }

    /**
     * If the permission is already granted, the UI is built right away. Otherwise the request goes
     * out with request code 1, and the UI waits for onRequestPermissionsResult.
     */
    public void initializePermission()
    {
        Log.i("HerbA", "[HerbADownloadedFragment] initializePermission()");

        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            Log.i("HerbA", "[HerbADownloadedFragment] permissionCheckResult != PackageManager.PERMISSION_GRANTED");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            Log.i("HerbA", "[HerbADownloadedFragment] permissionCheckResult == PackageManager.PERMISSION_GRANTED");
            ActivityCreate();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.i("HerbA", "[HerbADownloadedFragment] onRequestPermissionsResult()");
        // An empty result array (an interrupted request) is treated the same as a denial, and the
        // process exits.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.i("HerbA", "[HerbADownloadedFragment] Permissions reject");
            System.exit(0);
        } else {
            // Only request code 1 builds the UI; any other code is just logged.
            switch (requestCode) {
                case 1: {
                    ActivityCreate();
                    Log.i("HerbA", "[HerbADownloadedFragment] Permissions approval");
                    break;
                }
                default:
                    Log.i("HerbA", "[HerbADownloadedFragment] Known permissions ");
            }
        }
    }

    /**
     * The only place the layout is set and mViewPager and mTabLayout are assigned. Until it runs,
     * those fields stay null and the activity shows no content.
     */
    private void ActivityCreate() {
        Log.i("HerbA", "[HerbADownloadedFragment] ActivityCreate()");

        HerbAUtil.getInstance().initializeUtil();
        mActivity = this;

        Intent intent = getIntent();
        if (null != intent) {
            // Assumes the starting intent has extras; a missing key gives false or 0.
            mIsSelectMode = intent.getExtras().getBoolean("IsSelectMode");
            mCurPosition = intent.getExtras().getInt("FocusTab");
            Log.i("HerbA", "[MainActivity] Position : " + mCurPosition);

            setContentView(R.layout.activity_main);
            mViewPager = (HerbAViewPager) findViewById(R.id.viewpager);

            mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            final HerbAFragmentPagerAdapter pagerAdapter = new HerbAFragmentPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setCurrentItem(mCurPosition);
            // Refresh flag values, as RefreshAppList reads them: 0 means the downloaded tab, 1 the
            // recommended tab, 2 both, and -1 none. For example, starting on tab 0 with flag 1,
            // selecting tab 1 refreshes it and sets the flag to -1, so reselecting it later does
            // not reload again.
            pagerAdapter.SetNeedRefreshTab(1);

            mTabLayout.setupWithViewPager(mViewPager);
            // Selection and reselection both route to RefreshAppList; unselection only logs.
            mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.i("HerbA", "[MainActivity] onTabSelected");

                    RefreshAppList(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Log.i("HerbA", "[MainActivity] onTabUnselected");
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Log.i("HerbA", "[MainActivity] onTabReselected");

                    RefreshAppList(tab);
                }
            });
            // Makes a swipe on the pager select the matching tab, so the tab listener above also
            // fires for swipes.
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

            // Relaxes StrictMode for the calling (main) thread, so disk or network work done on it
            // is not flagged.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

        }
    }
    /**
     * Skips the re-selection on the first onResume, because ActivityCreate has already set the
     * starting page.
     */
    private boolean bFirstEntry = true;

    protected void onResume() {
        super.onResume();
        Log.i("HerbA", "[MainActivity] onResume current pos : " + mCurPosition);

        // Re-select the current tab when returning to this screen
        if ( bFirstEntry ) {
            bFirstEntry = false;
        }
        else if(mTabLayout != null) {
            // Re-selecting the tab at mCurPosition fires the tab listener and so calls
            // RefreshAppList, which reloads only if the refresh flag is pending. mTabLayout is
            // still null if the permission answer has not arrived.
            TabLayout.Tab tb = mTabLayout.getTabAt(mCurPosition);
            if(tb != null)
                tb.select();
        }
    }

    public void onBackPressed()
    {
        Log.i("HerbA", "[MainActivity] onBackPressed");

        // mCurPosition 0 sends the press to the downloaded-tab listener; any other position sends
        // it to the recommended-tab listener.
        if ( mCurPosition == 0 ){
            if ( mDownloadedTabOnKeyBackPressedListener != null)
                mDownloadedTabOnKeyBackPressedListener.onBack();
            else
                super.onBackPressed(); // finish()
        } else {
            if (mRecommendedTabOnKeyBackPressedListener != null) {
                mRecommendedTabOnKeyBackPressedListener.onBack();
            } else
                super.onBackPressed(); // finish()
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("HerbA", "[MainActivity] Main Activity onDestroy");

        // Ends any Wi-Fi Direct connection through the static helper before this screen is torn
        // down.
        HerbAWiFiDirectActivity.disconnect();
        if (mActivity == this)
            mActivity = null;
        super.onDestroy();
    }

    public boolean IsSelectMode()
    {
        return mIsSelectMode;
    }

    /**
     * Requires ActivityCreate to have run, because mViewPager is assigned there.
     */
    public Fragment GetFragment(int position)
    {
        HerbAFragmentPagerAdapter adapter =(HerbAFragmentPagerAdapter)mViewPager.getAdapter();
        return adapter.getFragment(position);
    }

    public void RefreshAppList(TabLayout.Tab tab)
    {
        mIsSelectMode = false;
        // Position 0 is the downloaded fragment and 1 the recommended fragment; other positions
        // change nothing.
        mCurPosition = tab.getPosition();
        HerbAFragmentPagerAdapter adapter =(HerbAFragmentPagerAdapter)mViewPager.getAdapter();

        switch( mCurPosition )
        {
            case 0:
            {
                Log.i("HerbA", "[MainActivity] DownloadedFragment");
                if(adapter.GetNeedRefreshTab() == 0 ||
                        adapter.GetNeedRefreshTab() == 2)
                {
                    HerbADownloadedFragment installedFragment = (HerbADownloadedFragment)adapter.getFragment(mCurPosition);
                    // If the fragment does not exist yet, the flag is left as it is, so a later
                    // selection tries again. Setting the flag to -1 before the refresh marks the
                    // pending reload as used.
                    if (installedFragment != null)
                    {
                        adapter.SetNeedRefreshTab(-1);
                        installedFragment.RefreshDownloadedTab();
                    }
                }
            }
            break;

            case 1:
            {
                Log.i("HerbA", "[MainActivity] Recommended Fragment");
                if(adapter.GetNeedRefreshTab() == 1 ||
                        adapter.GetNeedRefreshTab() == 2)
                {
                    HerbARecommendedFragment essentialFragment = (HerbARecommendedFragment)adapter.getFragment(mCurPosition);
                    if (essentialFragment != null) {
                        adapter.SetNeedRefreshTab(-1);
                        essentialFragment.RefreshEssentialTab();
                    }
                }
            }
            break;
            default:
            break;
        }
    }

    public void SetEnabledTabLayout(boolean isEnabled)
    {
        Log.i("HerbA", "[MainActivity] SetEnabledTabLayout : " + isEnabled);
        // The TabLayout's first child is the strip that holds the tab views. Enabling or disabling
        // it, each tab inside it, and pager swiping together locks or unlocks all tab navigation
        // at once.
        LinearLayout viewRoot = (LinearLayout) mTabLayout.getChildAt(0);
        viewRoot.setEnabled(isEnabled);

        for (int i = 0; i < viewRoot.getChildCount(); i++) {
            viewRoot.getChildAt(i).setEnabled(isEnabled);
        }

        mViewPager.setPagingEnabled( isEnabled );
    }

    /**
     * Implemented by tab fragments so they can take over back presses while they are the current
     * tab.
     */
    public interface onDownloadedTabBackKeyPressedListener {
        public void onBack();
    }

    public interface onRecommendedTabBackKeyPressedListener {
        public void onBack();
    }
}
