/*
 * Shows the packages already downloaded to the device in a list, lets the user select some of
 * them, and then either deletes them or checks them against the server before sharing them over
 * Wi-Fi Direct. Rows come from HerbAPackageManager into mArrayList and mAdapter. The adapter's
 * select mode controls both the row check boxes and which menu and action bar layout
 * SetHeaderAndLayout builds. Sharing goes from OnClickShareButton to SendConnectWifiDirect, which
 * sends one product-detail request per checked item. One shared handler marks each item, and on
 * the reply for the last index it closes the progress dialog, sends statistics, and opens either
 * the update prompt or the Wi-Fi Direct screen. Back presses and row check-box taps reach this
 * fragment through listener interfaces registered with HerbAAppListActivity and the list adapter.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAFragmentPagerAdapter;
import com.samsung.android.tizenstoreforretailer.Adapter.HerbAListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamProductDetail;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamUploadOdcStatsData;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered in onAttach as the host activity's back-key listener for this tab, and in onCreate
 * and RefreshDownloadedTab as the adapter's row-click listener, so back presses and check-box taps
 * inside rows both arrive here.
 */
public class HerbADownloadedFragment extends Fragment implements HerbAAppListActivity.onDownloadedTabBackKeyPressedListener, HerbAListViewAdapter.OnListViewItemClickListener
{
    /**
     * Holds the rows and the select mode. RefreshDownloadedTab swaps in a new instance, so code
     * must read this field each time rather than keep a copy. Most public methods return early
     * while it is null.
     */
    HerbAListViewAdapter mAdapter;
    /**
     * Backing list handed to the adapter constructor; it is replaced together with the adapter on
     * refresh.
     */
    ArrayList<HerbAItemInfo> mArrayList;
    ListView mListView;
    /**
     * Created in OnClickShareButton and dismissed by the reply handler once the reply tagged with
     * the last checked index arrives, or at once when no row is checked.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by any reply whose server version differs from the local one. It is read and reset once
     * the last reply is in, and it chooses between the update prompt and going straight to Wi-Fi
     * Direct.
     */
    private boolean mNeedUpdate = false;
    /**
     * Captured in onCreateOptionsMenu so SetHeaderAndLayout can clear and refill the menu when
     * select mode changes. It stays null until the system first builds the options menu, and until
     * then the clear is skipped.
     */
    private Menu mMenu = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before any view exists, so onBack and the click handlers have
        // a non-null mAdapter once creation has run.
        mArrayList = new ArrayList<>();
        mAdapter = new HerbAListViewAdapter(this.getContext(), R.layout.app_item, mArrayList);
        mAdapter.setOnClickListViewItemListener(this);

        // The cast assumes the host is always HerbAAppListActivity. The tab starts in whatever
        // select mode the activity reports.
        HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
        mAdapter.setSelectMode(activityAppList.IsSelectMode());
    }

    /**
     * pageNumber is not stored; every call returns a fresh fragment with no arguments.
     */
    public static HerbADownloadedFragment newInstance(int pageNumber)
    {
        return new HerbADownloadedFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("HerbA", "[HerbADownloadedFragment] onCreateView");

        HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
        activityAppList.getSupportActionBar().setTitle("Tizen App Share");
        // Needed so the system calls onCreateOptionsMenu, which is what fills mMenu.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.tab_downloaded, container, false);

        // Load the downloaded app list after a short delay, into an emptied list: a recreated
        // view finds the rows of the last load still there
        final Runnable r = new Runnable()
        {
            public void run()
            {
                mArrayList.clear();
                mAdapter.notifyDataSetChanged();
                GetDownloadedAppList();
            }
        };
        // The Handler binds to the current thread's looper, so the load runs on the main thread
        // one second later. By then onCreateView has returned, and mListView is assigned and holds
        // the adapter that rows are added to.
        new Handler().postDelayed(r, 1000);

        mListView = (ListView) rootView.findViewById(R.id.listview_app_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.i("HerbA", "[HerbADownloadedFragment] onItemClick");

                // Both the model flag and the visible check box are flipped, so the row shows the
                // new state without waiting for a redraw.
                HerbAItemInfo item = mAdapter.getItem(position);

                if (item != null)
                {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);
                    if (item.getChecked())
                    {
                        item.setChecked(false);
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        item.setChecked(true);
                        checkBox.setChecked(true);
                    }

                    // In select mode only the select-all box needs syncing. Otherwise the first
                    // tap enters select mode with the tapped row already checked, redraws every
                    // row so its check box shows, rebuilds the menu and action bar, and disables
                    // the tab layout. The tab layout stays disabled until onBack or a finished
                    // delete enables it again.
                    if (mAdapter.isSelectMode())
                    {
                        CheckSelectedAllButtonStatus(item.getChecked());
                    }
                    else
                    {
                        mAdapter.setSelectMode(true);
                        mAdapter.notifyDataSetChanged();
                        SetHeaderAndLayout();
                        HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
                        activityAppList.SetEnabledTabLayout(false);
                    }
                }
            }
        });

        // Does the same toggling as a plain click; returning true consumes the long press so the
        // plain click listener is not also triggered.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                HerbAItemInfo item = mAdapter.getItem(position);

                if (item != null)
                {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);
                    if (item.getChecked())
                    {
                        item.setChecked(false);
                        checkBox.setChecked(false);
                    }
                    else
                    {
                        item.setChecked(true);
                        checkBox.setChecked(true);
                    }

                    if (mAdapter.isSelectMode())
                    {
                        CheckSelectedAllButtonStatus(item.getChecked());
                    }
                    else
                    {
                        mAdapter.setSelectMode(true);
                        mAdapter.notifyDataSetChanged();
                        SetHeaderAndLayout();
                        HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
                        activityAppList.SetEnabledTabLayout(false);
                    }
                }
                return true;
            }
        });

        return rootView;
    }

    /**
     * Covers three cases. With no adapter it only logs and the back press goes no further. In
     * select mode it leaves select mode, clears every row's check, redraws, restores the header
     * and re-enables the tabs. Otherwise it removes itself as the activity's listener and then
     * asks the activity to handle back normally.
     */
    @Override
    public void onBack()
    {
        Log.i("HerbA", "[HerbADownloadedFragment] onBack");

        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
        }
        else if (mAdapter.isSelectMode())
        {
            mAdapter.setSelectMode(false);
            HerbAItemInfo item = null;

            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                item = mAdapter.getItem(i);
                if (item != null)
                {
                    item.setChecked(false);
                }
            }

            mAdapter.notifyDataSetChanged();
            SetHeaderAndLayout();
            HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
            activityAppList.SetEnabledTabLayout(true);
        }
        else
        {
            HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
            activityAppList.setOnDownloadedTabBackKeyPressedListener(null);
            activityAppList.onBackPressed();
        }
    }

    /**
     * onAttach runs before onCreate, so the listener can be registered while mAdapter is still
     * null; that is why onBack checks for null first.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((HerbAAppListActivity) activity).setOnDownloadedTabBackKeyPressedListener(this);
    }

    /**
     * Builds a new list and adapter instead of clearing the old ones, so earlier rows and their
     * checked flags are thrown away. It needs mListView, so it only works after onCreateView has
     * run.
     */
    public void RefreshDownloadedTab()
    {
        Log.i("HerbA", "[HerbADownloadedFragment] RefreshDownloadedTab");

        mArrayList = new ArrayList<>();
        mAdapter = new HerbAListViewAdapter(this.getContext(), R.layout.app_item, mArrayList);
        mAdapter.setOnClickListViewItemListener(this);
        mListView.setAdapter(mAdapter);

        GetDownloadedAppList();
    }

    /**
     * Unlike the click handlers, this does not rebuild the menu or action bar and does not touch
     * the tab layout.
     */
    public void SetSelectModeDownloadedTab(boolean bIsSet)
    {
        Log.i("HerbA", "[HerbADownloadedFragment] SetSelectModeDownloadedTab");

        mAdapter.setSelectMode(bIsSet);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to whatever the adapter already holds, which is why RefreshDownloadedTab creates an
     * empty adapter before calling it. It returns silently when the adapter or the package list is
     * null, and in that case the header is not updated either.
     */
    public void GetDownloadedAppList()
    {
        Log.i("HerbA", "[HerbADownloadedFragment] GetDownloadedAppList");

        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }
        List<Map<String, Object>> itemMapList = HerbAPackageManager.GetDownloadedPackageList();
        if (itemMapList == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] itemMapList is null");
            return;
        }

        // The header is built before any row is added, because its choice depends on the package
        // manager's list rather than on the adapter's contents.
        SetHeaderAndLayout();
        for (int index = 0; index < itemMapList.size(); index++)
        {
            Map<String, Object> map = itemMapList.get(index);
            if (map == null)
            {
                continue;
            }
            // The new row is read back as the adapter's last, and its fields are filled from the
            // same map.
            mAdapter.addItem(map);
            HerbAItemInfo item = mAdapter.getItem(mAdapter.getCount() - 1);

            if (item != null)
            {
                String productId = (String) map.get("productId");
                String pkgName = (String) map.get("pkgName");
                String version = (String) map.get("version");
                String pkgId = (String) map.get("pkgId");
                // Both paths are derived from pkgId. For pkgId "abc" they are <pkg path>/abc.tmp
                // and <img path>/abc.png. Because of string concatenation, a missing pkgId gives
                // null.tmp and null.png.
                String pkgFilePath = HerbAUtil.getInstance().GetPkgPath() + "/" + pkgId + ".tmp";
                String pkgImgName = map.get("pkgId") + ".png";
                String pkgImgFilePath = HerbAUtil.getInstance().GetImgPath() + "/" + pkgImgName;
                String sellerName = (String) map.get("sellerName");
                String averageRating = (String) map.get("averageRating");
                String realContentSize = (String) map.get("realContentsSize");

                // Fields are overwritten only when the map has a value, so a missing key leaves
                // whatever addItem put there.
                if (productId != null)
                {
                    item.setAppProductId(productId);
                }

                if (pkgName != null)
                {
                    item.setAppName(pkgName);
                }

                if (version != null)
                {
                    item.setAppVer(version);
                }

                if (pkgId != null)
                {
                    item.setAppPackageId(pkgId);
                }

                item.setPkgPath(pkgFilePath);
                item.setAppImgFullPath(pkgImgFilePath);

                if (sellerName != null)
                {
                    item.setAppSellerName(sellerName);
                }

                if (averageRating != null)
                {
                    item.setAppRating(averageRating);
                }

                if (realContentSize != null)
                {
                    item.setAppSize(realContentSize);
                }

                // Every row loaded here gets install status -1, whatever its earlier value.
                item.setInstallStatus(-1);

                // A row keeps an index it already has; only a negative index is replaced by the
                // loop position.
                if (item.getIndex() < 0)
                {
                    item.setIndex(index);
                }
                // Notifying after each row lets the list redraw as each entry is filled in.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks every checked app against the server before sharing. It sends one product-detail
     * request per item, and each request is tagged with the item's position in the checked list;
     * the handler gets that tag back in arg2.
     */
    public void SendConnectWifiDirect()
    {
        List<HerbAItemInfo> checkedAppList = GetCheckedList();

        if (checkedAppList != null && checkedAppList.size() > 0)
        {
            // The no-argument Handler binds to the calling thread's looper. This method is called
            // from a Runnable posted on the main thread, so handleMessage also runs there and can
            // touch the dialog and start activities.
            Handler connectHandler = new Handler()
            {
                @Override
                public void handleMessage( Message msg )
                {
                    Log.i("HerbA", "[HerbADownloadedFragment] [HerbADownloadedFragment] handleMessage" );
                    // Only messages with what 0 update an item; arg1 1 is the success path, where
                    // obj holds the response text that RespXmlParser turns into maps.
                    if( msg.what == 0 )
                    {
                        if(msg.arg1 == 1)
                        {
                            Log.i("HerbA", "[HerbADownloadedFragment] [HerbADownloadedFragment] Network Success" );
                            HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                            if( netMgr == null )
                            {
                                Log.i("HerbA", "[HerbADownloadedFragment] netMgr is null");
                                return;
                            }
                            List< Map< String, Object>> retProductDetailList = netMgr.RespXmlParser( msg.obj.toString() );
                            // arg2 indexes the checked list as it was at send time, so a row
                            // unchecked in between does not move the reply to another item.
                            HerbAItemInfo item = checkedAppList.get(msg.arg2);

                            if( item != null )
                            {
                                if( retProductDetailList != null && retProductDetailList.size() > 0)
                                {
                                    Map< String, Object> map = retProductDetailList.get(0);
                                    if( map != null )
                                    {
                                        String ver = ( String )map.get( "version" );

                                        // Only a known server version that differs from a known
                                        // local version marks the item invalid and needing an
                                        // update. Equal versions, or a missing version on either
                                        // side, leave the item as it was.
                                        if( ver != null && item.getAppVer() != null && !item.getAppVer().equals( ver ) ) {
                                            Log.i("HerbA", "[HerbADownloadedFragment] [HerbADownloadedFragment] different version" );
                                            Log.i("HerbA", "[HerbADownloadedFragment] Local App Name : " + item.getAppName() );
                                            Log.i("HerbA", "[HerbADownloadedFragment] Server App Name : " + map.get( "productName" ));
                                            Log.i("HerbA", "[HerbADownloadedFragment] Local Version : " + item.getAppVer() );
                                            Log.i("HerbA", "[HerbADownloadedFragment] Server Version : " + ver );
                                            mNeedUpdate = true;
                                            item.setIsValidApp(false);
                                            item.setInValidCause("different server version");
                                            item.setNeedUpdate(true);
                                        }
                                    }
                                }
                                else
                                {
                                    // An empty or missing detail list means the server has no such
                                    // product; the item is marked invalid but not as needing an
                                    // update.
                                    item.setIsValidApp(false);
                                    item.setInValidCause("not exist app in server");
                                }
                            }
                        }
                        else
                        {
                            Log.i("HerbA", "[HerbADownloadedFragment] [HerbADownloadedFragment] Network Fail" );
                            // arg2 is the position in the checked list
                            HerbAItemInfo item = checkedAppList.get(msg.arg2);
                            if( item != null )
                            {
                                // A failed request marks the item invalid without setting
                                // mNeedUpdate, so failures alone never lead to the update prompt.
                                item.setIsValidApp(false);
                                item.setInValidCause("Request fail, Not check validate");
                            }
                        }
                    }

                    // This completion check runs for every message, including ones whose what is
                    // not 0.
                    if( checkedAppList != null )
                    {
                        Log.i("HerbA", "[HerbADownloadedFragment] CheckList Size_0 : " + checkedAppList.size() );
                        // Completion is detected by the reply carrying the last index, not by
                        // counting replies. With three checked items, the dialog closes and the
                        // next step starts when the reply tagged 2 arrives.
                        if( msg.arg2 == checkedAppList.size() - 1 )
                        {
                            mProgressDialog.dismiss();

                            HerbAReqParamUploadOdcStatsData stInfoReqParam = new HerbAReqParamUploadOdcStatsData();
                            // Builds a $-separated header, then appends each non-empty package ID
                            // followed by "||". For two IDs a and b the tail reads
                            // "PkgCnt=2$PkgIds=a||b||".
                            String statsStringBuffer = "$HerbA$" + "1.0.3" + "$" + "AppShare" +
                                    "$" + "DeviceName=" + Build.BOARD + "$" + "PkgCnt=" + checkedAppList.size() + "$" + "PkgIds=";
                            for (int nIndex = 0; nIndex < checkedAppList.size(); nIndex++)
                            {
                                HerbAItemInfo item = checkedAppList.get(nIndex);
                                if( !item.getAppPackageId().isEmpty() )
                                {
                                    statsStringBuffer += item.getAppPackageId() + "||";
                                }
                            }

                            // A string longer than 512 characters is cut to its first 511; a
                            // 600-character string becomes 511 characters.
                            if( statsStringBuffer.length() > 512 ) {
                                statsStringBuffer = statsStringBuffer.substring( 0, 511 );
                            }
                            stInfoReqParam.mStatsStringBuffer = statsStringBuffer;
                            stInfoReqParam.mDeviceId = HerbAUtil.getInstance().GetDeviceId(getContext());

                            HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                            if( netMgr != null )
                            {
                                // Sent with a null handler and tag 0, so no reply is handled here.
                                netMgr.SendXmlRequest(null, HerbANetworkManager.ReqType.ODC_STATS_DATA, stInfoReqParam, 0);
                            }

                            if( mNeedUpdate )
                            {
                                UpdatePopup();
                            }
                            else
                            {
                                Intent wifiDirectIntent = new Intent( getActivity(), HerbAWiFiDirectActivity.class);
                                // The cast to Serializable succeeds because GetCheckedList returns
                                // an ArrayList.
                                wifiDirectIntent.putExtra("AppList", (Serializable)GetCheckedList());
                                startActivity(wifiDirectIntent);
                            }
                            // Reset after every completed round so the next share starts without a
                            // leftover update flag.
                            mNeedUpdate = false;
                        }
                    }
                }
            };

            // The index counts positions in checkedAppList and is sent as the request tag, so it
            // has to line up with checkedAppList in the handler. A checked item with no product ID
            // is sent with the field left at its default.
            int index = 0;
            for (index = 0; index < checkedAppList.size(); index++)
            {
                HerbAItemInfo item = checkedAppList.get(index);
                if (item != null && item.getChecked())
                {
                    Log.i("HerbA", "[HerbADownloadedFragment] Checked Name : " + item.getAppName());
                    HerbAReqParamProductDetail productDetailReqParam = new HerbAReqParamProductDetail();
                    if (item.getAppProductId() != null)
                    {
                        productDetailReqParam.mProductId = item.getAppProductId();
                    }

                    HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                    if( netMgr != null )
                    {
                        netMgr.SendXmlRequest(connectHandler, HerbANetworkManager.ReqType.PRODUCT_DETAIL, productDetailReqParam, index);
                    }
                }
            }
        }
        else // Not select app
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
            // With nothing checked, the message depends on whether the list shows any rows at all.
            HerbAListViewAdapter listViewAdapter = (HerbAListViewAdapter) mListView.getAdapter();
            if( listViewAdapter.getCount() > 0)
            {
                Toast.makeText(getActivity(), "Please, select share app", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getActivity(), "No possible share app, please download app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns a new list on each call, in adapter order. Changing it does not change the adapter,
     * but the items are the same objects the adapter holds.
     */
    private List<HerbAItemInfo> GetCheckedList()
    {
        List<HerbAItemInfo> checkedList = new ArrayList<>();

        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            HerbAItemInfo item = mAdapter.getItem(i);
            if (item != null && item.getChecked())
            {
                checkedList.add(item);
            }
        }
        return checkedList;
    }

    /**
     * Both buttons pass the checked list as it stands at click time. OK opens the update list
     * screen, and Skip goes on to Wi-Fi Direct anyway.
     */
    public void UpdatePopup()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle("Update Package");
        alertDialogBuilder.setMessage("Do you want to update pkg?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        // Update
                        Intent updateListIntent = new Intent(getActivity(), HerbAUpdateListActivity.class);
                        updateListIntent.putExtra("AppList", (Serializable)GetCheckedList());
                        startActivity(updateListIntent);
                    }
                })
                .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // WiFi Direct
                        Intent wifiDirectIntent = new Intent( getActivity(), HerbAWiFiDirectActivity.class);
                        wifiDirectIntent.putExtra("AppList", (Serializable)GetCheckedList());
                        startActivity(wifiDirectIntent);
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * OnClickDeleteButton opens this only after finding at least one checked row, and the removal
     * loop below depends on that.
     */
    public void DeletePopup()
    {
        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle("Delete Package");
        alertDialogBuilder.setMessage("Do you want to delete selected pkg?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Leaves select mode before removing anything and flags pager tab 2 to be
                        // refreshed.
                        mAdapter.setSelectMode(false);
                        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
                        if( viewPager != null )
                        {
                            HerbAFragmentPagerAdapter pagerAdapter = (HerbAFragmentPagerAdapter) viewPager.getAdapter();
                            pagerAdapter.SetNeedRefreshTab(2);
                        }

                        HerbAListViewAdapter listViewAdapter = (HerbAListViewAdapter)mListView.getAdapter();
                        int position = 0;

                        // Remove checked items one by one, restarting from the top after each removal
                        while(true)
                        {
                            HerbAItemInfo deleteItem = listViewAdapter.getItem(position);

                            if (deleteItem.getChecked())
                            {
                                // The file path is built the same way GetDownloadedAppList builds
                                // it, so the package-manager entry removed matches the row's own
                                // file.
                                String PkgPath = HerbAUtil.getInstance().GetPkgPath() + "/" + deleteItem.getAppPackageId() + ".tmp";
                                HerbAPackageManager.RemoveDownloadedPackageList(PkgPath);
                                listViewAdapter.removeItem(position);
                                listViewAdapter.notifyDataSetChanged();
                                position = 0;

                                List< HerbAItemInfo > checkItemList = GetCheckedList();
                                int nCheckedItemCount = checkItemList.size();
                                if (nCheckedItemCount == 0)
                                {
                                    SetHeaderAndLayout();
                                    HerbAAppListActivity activityAppList = (HerbAAppListActivity) getActivity();
                                    activityAppList.SetEnabledTabLayout(true);
                                    return;
                                }
                                continue;
                            }
                            position++;
                        }
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * The first press outside select mode only enters it. In select mode it shows an
     * indeterminate, cancelable progress dialog and starts the server check one second later. The
     * header is rebuilt right away, before any request is sent.
     */
    public void OnClickShareButton()
    {
        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        boolean bIsSelectMode = mAdapter.isSelectMode();

        if (bIsSelectMode)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] [HerbADownloadedFragment] Send Button");
            mProgressDialog = ProgressDialog.show(getActivity(),"","Check the validity of the app...",true,true);
            final Runnable r = new Runnable()
            {
                public void run()
                {
                    SendConnectWifiDirect();
                }
            };
            new Handler().postDelayed(r, 1000);
            SetHeaderAndLayout();
        }
        else
        {
            mAdapter.setSelectMode(true);
            mAdapter.notifyDataSetChanged();
            SetHeaderAndLayout();
        }
    }

    /**
     * The first press outside select mode only enters it. In select mode it opens the delete
     * prompt once, on the first checked row found, or shows a toast when none is checked.
     */
    public void OnClickDeleteButton()
    {
        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        boolean bIsSelectMode = mAdapter.isSelectMode();

        if (bIsSelectMode)
        {
            boolean bIsExistItems = false;

            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                HerbAItemInfo item = mAdapter.getItem(i);
                if (item != null && item.getChecked())
                {
                    bIsExistItems = true;
                    DeletePopup();
                    break;
                }
            }

            if (!bIsExistItems)
            {
                Toast.makeText(getActivity(), "Please, Check PKG CheckBox!", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            mAdapter.setSelectMode(true);
            mAdapter.notifyDataSetChanged();
            SetHeaderAndLayout();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Starts with the default menu; SetHeaderAndLayout later clears this same menu and
        // inflates the one that fits the current mode.
        mMenu = menu;
        inflater.inflate(R.menu.menu_downloaded_default, mMenu);
        super.onCreateOptionsMenu(mMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case falls through to the superclass and returns its result. The setting entry
        // finishes this activity right after starting the country selection screen.
        switch (item.getItemId())
        {
            case R.id.menu_downloaded_share:
                OnClickShareButton();
                break;
            case R.id.menu_downloaded_search:
            {
                Intent searchIntent = new Intent(getActivity(), HerbASearchActivity.class);
                startActivity(searchIntent);
                break;
            }
            case R.id.menu_downloaded_delete:
                OnClickDeleteButton();
                break;
            case R.id.menu_downloaded_about:
                startActivity(new Intent(getActivity(), HerbAAboutTizenAppShareActivity.class));
                break;
            case R.id.menu_downloaded_setting:
            {
                Intent settingIntent = new Intent(getActivity(), HerbACountrySelectActivity.class);
                startActivity(settingIntent);
                getActivity().finish();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses one of three states from the select mode and the package manager's list. With
     * packages in select mode it shows a select-all check box and the select menu. With packages
     * in normal mode it shows the title and the default menu. With no packages it shows the title
     * and the no-apps menu, shows the no-apps layout and hides the list. The menu is cleared first
     * so inflations do not pile up.
     */
    public void SetHeaderAndLayout()
    {
        Log.i("HerbA", "[HerbADownloadedFragment] SetHeaderAndLayout");
        View customView = null;

        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        if( mMenu != null )
        {
            mMenu.clear();
        }

        if (getActivity() != null)
        {
            ActionBar actionBar = ((HerbAAppListActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);

                // Emptiness is judged from the package manager's list, not from the adapter's
                // rows.
                final List<Map<String, Object>> downloadedPkgList = HerbAPackageManager.GetDownloadedPackageList();
                if (downloadedPkgList != null && downloadedPkgList.size() > 0)
                {
                    MenuInflater inf = getActivity().getMenuInflater();
                    if (inf != null)
                    {
                        if (mAdapter.isSelectMode() == true)
                        {
                            customView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_checkbox, null);
                            if (customView != null)
                            {
                                inf.inflate(R.menu.menu_downloaded_select, mMenu);

                                CheckBox cb_CheckSelectedAll = (CheckBox) customView.findViewById(R.id.CheckBox_All);
                                if (cb_CheckSelectedAll != null)
                                {
                                    // Select-all sets every row that is not disabled to the box's
                                    // state; disabled rows keep their own flag.
                                    cb_CheckSelectedAll.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            CheckBox checkBox = (CheckBox) v;
                                            HerbAItemInfo item = null;
                                            for (int i = 0; i < mAdapter.getCount(); i++)
                                            {
                                                item = mAdapter.getItem(i);
                                                if (!item.isDisabledView())
                                                {
                                                    item.setChecked(checkBox.isChecked());
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    // Each rebuild starts with select-all unchecked, even when
                                    // every row is already checked.
                                    cb_CheckSelectedAll.setChecked(false);
                                }
                            }
                        }
                        else
                        {
                            actionBar.setDisplayShowTitleEnabled(true);
                            actionBar.setTitle("Tizen App Share");
                            inf.inflate(R.menu.menu_downloaded_default, mMenu);
                        }
                    }

                    RelativeLayout relativeLayoutNoApps = ( RelativeLayout ) getActivity().findViewById( R.id.RelativeLayout_No_Apps );
                    if (relativeLayoutNoApps != null)
                    {
                        relativeLayoutNoApps.setVisibility( View.GONE );
                    }

                    if (mListView != null )
                    {
                        mListView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle("Tizen App Share");

                    MenuInflater inf = getActivity().getMenuInflater();
                    if (inf != null)
                    {
                        inf.inflate(R.menu.menu_downloaded_no_apps, mMenu);
                    }

                    RelativeLayout relativeLayoutNoApps = (RelativeLayout) getActivity().findViewById( R.id.RelativeLayout_No_Apps );
                    if (relativeLayoutNoApps != null)
                    {
                        relativeLayoutNoApps.setVisibility(View.VISIBLE);
                    }

                    if (mListView != null)
                    {
                        mListView.setVisibility(View.GONE);
                    }
                }
                // customView is null in both non-select states, which removes any select-all view
                // left from select mode.
                actionBar.setCustomView(customView);
            }
        }
    }

    /**
     * When a row is unchecked, bItemChecked is false and the inner test never holds, so the
     * select-all box is simply unchecked. When a row is checked, the box is ticked only if every
     * enabled row is checked. For example, checking the third of three enabled rows ticks it only
     * when the other two are already checked; otherwise the box is left unchanged.
     */
    private void CheckSelectedAllButtonStatus(boolean bItemChecked)
    {
        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        boolean bIsSelectedAll = true;

        HerbAItemInfo item = null;

        // Rows whose view is disabled are skipped, so they never stop select-all from being
        // ticked.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            item = mAdapter.getItem(i);
            if (!item.isDisabledView())
            {
                if (bItemChecked && item.getChecked() != bItemChecked )
                {
                    bIsSelectedAll = false;
                    break;
                }
            }
        }

        if (bIsSelectedAll)
        {
            HerbAAppListActivity activityAppList = (HerbAAppListActivity)getActivity();
            ActionBar actionBar = activityAppList.getSupportActionBar();
            View customView = actionBar.getCustomView();
            if (customView != null)
            {
                CheckBox checkBox = (CheckBox) customView.findViewById( R.id.CheckBox_All );
                checkBox.setChecked(bItemChecked);
                actionBar.setCustomView(customView);
            }
        }
    }

    /**
     * Called by the adapter with the row position and the id of the view clicked inside the row.
     * Only the row check box is acted on, and it syncs select-all from the item's current flag.
     */
    @Override
    public void onClickListViewItem(int pos, int viewId)
    {
        Log.i("HerbA", "[HerbADownloadedFragment] onClickListViewItem");

        if (mAdapter == null)
        {
            Log.i("HerbA", "[HerbADownloadedFragment] mAdapter is null");
            return;
        }

        HerbAItemInfo itemInfo = mAdapter.getItem(pos);

        switch (viewId)
        {
            case R.id.checkBox_app_select:
                CheckSelectedAllButtonStatus(itemInfo.getChecked());
                break;
            default:
                break;
        }
    }
}
