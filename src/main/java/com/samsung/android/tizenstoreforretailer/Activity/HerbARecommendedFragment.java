/*
 * Shows a list of recommended apps in a tab. Users pick entries, and each picked entry goes
 * through a chain of server requests that ends in a package download with a progress bar on its
 * row. RefreshEssentialTab builds the adapter and fetches the product set. Row clicks, long clicks
 * and the menu switch the adapter into select mode and replace the action bar title with a
 * select-all checkbox. Download requests push adapter indices into mReqQueue, and CheckPendingJob
 * hands the head to DoNextForDownload, which steps curState through product detail, a
 * free-purchase check, the download request and the package request. Each response handler calls
 * DoNextForDownload again, and package progress callbacks update rows and mCount and then call
 * CheckPendingJob.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAFragmentPagerAdapter;
import com.samsung.android.tizenstoreforretailer.Adapter.HerbAListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamDownload;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamEasyBuyPurchase;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamProductDetail;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamProductSetList;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamUploadOdcStatsData;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Fragment that is also the adapter's realize, click and touch listener and the host's back-key
 * listener for this tab. Several methods cast getActivity() to HerbAAppListActivity, so it must be
 * hosted by that activity.
 */
public class HerbARecommendedFragment extends Fragment implements HerbAListViewAdapter.OnRealizeViewListener,
        HerbAListViewAdapter.OnListViewItemClickListener, HerbAListViewAdapter.OnListViewItemTouchListener,
        HerbAAppListActivity.onRecommendedTabBackKeyPressedListener{
    /**
     * Created only in RefreshEssentialTab. Until then it is null, and most methods below read it
     * without a check, so they need RefreshEssentialTab to have run first.
     */
    private HerbAListViewAdapter mAdapter;
    /**
     * Backing list given to the adapter. Each refresh replaces it with a new empty list.
     */
    ArrayList<HerbAItemInfo> mArrayList;
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Raw-typed FIFO of adapter positions, stored as autoboxed Integers, waiting for the request
     * chain. The head stays in place until CheckPendingJob actually starts it.
     */
    private Queue mReqQueue = new LinkedList();
    /**
     * Step of the request chain for the item being processed. -1 means idle and 0 to 3 are the
     * steps run by DoNextForDownload. Only one item moves through the chain at a time.
     */
    private int curState = -1;
    /**
     * Lets the first product-set load run without a progress dialog. Later loads show one.
     */
    private boolean isFirstEntry = true;
    /**
     * Count of package transfers started by SendPkgDownloadRequest whose completion reply (status
     * 1 or 2) has not yet been handled. When it reaches zero the action bar is rebuilt.
     */
    private int mCount = 0;
    /**
     * Menu captured in onCreateOptionsMenu. Its download item's title also holds the DOWNLOAD /
     * CANCEL ALL state, and onOptionsItemSelected branches on that title.
     */
    private Menu mMenu = null;

    /**
     * Set in onCreateView. RefreshEssentialTab, SetProgress and the package handler use it, so
     * none of them may run before the view exists.
     */
    private ListView mListView;
    /**
     * Shared by the product-set load and the download chain. Whichever call showed a dialog last
     * owns this reference, so every later dismiss acts on that dialog.
     */
    private ProgressDialog mProgressDialog;

    public static HerbARecommendedFragment newInstance(int pageNumber){
        return new HerbARecommendedFragment();
    }
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        Log.i("HerbA","[HerbARecommendedFragment] onCreateView");

        ((HerbAAppListActivity)getActivity()).getSupportActionBar().setTitle("Tizen App Share");
        setHasOptionsMenu(true);


        View view = inflater.inflate(R.layout.tab_recommended,container,false);

        mListView = (ListView)view.findViewById(R.id.listview_app_list);
        return view;
    }
    @Override
    public void onBack(){
        Log.i("HerbA","[HerbARecommendedFragment] onBack");
        if(mAdapter != null){
            if(mAdapter.isSelectMode()){
                mAdapter.setSelectMode(false);

                // Clears every check so that select mode starts with nothing selected the next
                // time it is entered.
                for(int i =0; i < mAdapter.getCount() ; i++){
                    HerbAItemInfo itemInfo = mAdapter.getItem(i);
                    if(itemInfo != null) {
                        itemInfo.setChecked(false);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // Rebuilds the action bar now that select mode is off, which brings back the plain
                // title in place of the select-all checkbox.
                SetHeaderAndLayout();

                ((HerbAAppListActivity)getActivity()).SetEnabledTabLayout(true);
            }
            else{
                // Removes the registration made in onAttach before calling the activity's own back
                // handling.
                HerbAAppListActivity rootActivity = (HerbAAppListActivity)getActivity();
                rootActivity.setOnRecommendedTabBackKeyPressedListener(null);
                rootActivity.onBackPressed();
            }
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        HerbAAppListActivity rootActivity = (HerbAAppListActivity)activity;
        rootActivity.setOnRecommendedTabBackKeyPressedListener(this);
    }

    @Override
    public void onScrollListView(int index){
        HerbAItemInfo itemInfo = mAdapter.getItem(index);
        if(itemInfo != null) {
            String appImgFullPath = itemInfo.getAppImgFullPath();
            if(appImgFullPath == null) {
                String filename = itemInfo.getAppPackageId() + ".png";
                // Fixed app-private directory. SendGetProductSetListRequest builds the same kind
                // of path from HerbAUtil.GetImgPath instead.
                String fullFilePath = "/data/data/com.samsung.android.tizenstoreforretailer/files/img/" + filename;
                itemInfo.setAppImgFullPath(fullFilePath);

                File file = new File(fullFilePath);
                if (file == null || file.exists() != true) {
                    Log.i("HerbA", "[HerbARecommendedFragment] SendImageRequest() : " + index);
                    //send request to server
                    Handler handle = new Handler() {
                        public void handleMessage(Message msg) {
                            // Reply convention shared by every handler in this class: what 0 with
                            // arg1 1 means success, and any other combination is logged as a
                            // failure.
                            if (msg.what != 0) {
                                //download fail
                                Log.i("HerbA", "[HerbARecommendedFragment] Image download fail (msg.what : " + msg.what + ")");
                            } else {
                                if (msg.arg1 == 1) {
                                    //Ok Download
                                    Log.i("HerbA", "[HerbARecommendedFragment] Image download success");

                                    // Redraws the rows so the newly saved image file can be shown.
                                    mAdapter.notifyDataSetChanged();

                                    if (msg.obj.toString() == null) {
                                        //failed
                                        Log.i("HerbA", "[HerbARecommendedFragment] msg.obj is null");
                                    }
                                } else {
                                    Log.i("HerbA", "[HerbARecommendedFragment] Image download fail");
                                }
                            }
                        }
                    };
                    HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                    netMgr.SendImgRequest(handle, itemInfo.getAppImgUrl(), filename);
                }
                Log.i("HerbA", "[HerbARecommendedFragment] onScrollListView() : " + index);
            }
        }
    }
    @Override
    public void onClickListViewItem(int index, int resId){
        Log.i("HerbA","[HerbARecommendedFragment] onClickListViewItem");

        HerbAItemInfo itemInfo = mAdapter.getItem(index);

        switch(resId)
        {
            case R.id.button_download:
            {
                StartDownloadClickedItem(index);
                break;
            }
            case R.id.checkBox_app_select:
            {
                // Passes the row's new check state on, so the select-all box follows it.
                CheckSelectedAllButtonStatus(itemInfo.getChecked());
                break;
            }
            case R.id.image_cancel:
            {
                // Cancel aborts the package transfer by package id, returns the row to idle (-1)
                // and unchecks it. It also drops the row's queued index if the row was still
                // waiting.
                HerbANetworkManager netManager = HerbANetworkManager.GetInstance();
                netManager.CancelPkgRequest(itemInfo.getAppPackageId());

                itemInfo.setDownloadStatus(-1);
                itemInfo.setChecked(false);

                mAdapter.notifyDataSetChanged();

                // Queue.remove(Object) with the autoboxed index removes the first queued entry
                // equal to this position, not the entry stored at that position. Nothing changes
                // if the index is not queued.
                mReqQueue.remove(index);
                // If the queue is now empty this can reset all download state. Otherwise it
                // re-examines the new head.
                CheckPendingJob();

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTouchListViewItem(int index, View view, MotionEvent event){
        switch(view.getId())
        {
            case R.id.image_cancel:
                ImageButton imageButton = (ImageButton)view;
                Log.i("HerbA","[HerbARecommendedFragment] onTouchListViewItem Event : "+event);

                if(event.getAction()== MotionEvent.ACTION_DOWN || event.getAction()== MotionEvent.ACTION_UP) {
                    imageButton.setBackgroundResource(R.drawable.ripple_effect_cancel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the list from scratch: a new list and adapter, listeners wired to this fragment,
     * select mode copied from the host, then a fresh product-set request that fills the list
     * asynchronously. mReqQueue, curState and mCount are not touched here. Any indices they hold
     * refer to the old adapter's positions.
     */
    public void RefreshEssentialTab(){
        Log.i("HerbA","[HerbARecommendedFragment] RefreshEssentialTab");
        mArrayList = new ArrayList<>();
        mAdapter = new HerbAListViewAdapter(getContext(),R.layout.app_item,mArrayList);

        mAdapter.setOnRealizeViewListener(this);
        mAdapter.setOnClickListViewItemListener(this);
        mAdapter.setOnTouchListViewItemListener(this);

        HerbAAppListActivity rootActivity = (HerbAAppListActivity)getActivity();
        // Takes the select mode from the host activity, so a refresh keeps whatever mode the host
        // reports.
        mAdapter.setSelectMode(rootActivity.IsSelectMode());

        mListView.setAdapter(mAdapter);
        // Tapping a row toggles its check. The first tap outside select mode also enters select
        // mode, disables the tab layout and swaps the action bar.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HerbAItemInfo itemInfo = mAdapter.getItem(position);

                // Install status 0 marks the row disabled before any toggling, and a disabled row
                // is always left unchecked.
                if (itemInfo.getInstallStatus() == 0) {
                    itemInfo.setDisabledView(true);
                }
                if(itemInfo.isDisabledView()) {
                    itemInfo.setChecked(false);
                }
                else {
                    // Updates the row's checkbox view as well as the model, so the change shows
                    // without waiting for a redraw.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);

                    if (itemInfo.getChecked()) {
                        itemInfo.setChecked(false);
                        checkBox.setChecked(false);
                    } else {
                        itemInfo.setChecked(true);
                        checkBox.setChecked(true);
                    }
                }

                // Already in select mode, the tap only syncs the select-all box. Otherwise the
                // same tap both checks the row and turns select mode on.
                if (mAdapter.isSelectMode()) {
                    CheckSelectedAllButtonStatus(itemInfo.getChecked());
                } else {
                    mAdapter.setSelectMode(true);
                    mAdapter.notifyDataSetChanged();

                    SetHeaderAndLayout();
                    HerbAAppListActivity rootActivity = (HerbAAppListActivity) getActivity();
                    rootActivity.SetEnabledTabLayout(false);
                }
            }
        });

        // Behaves exactly like a tap. Returning true consumes the long click, so the tap listener
        // does not also fire for the same gesture.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                HerbAItemInfo itemInfo = mAdapter.getItem(position);

                if (itemInfo.getInstallStatus() == 0) {
                    itemInfo.setDisabledView(true);
                }
                if(itemInfo.isDisabledView()) {
                    itemInfo.setChecked(false);
                }
                else {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);

                    if (itemInfo.getChecked()) {
                        itemInfo.setChecked(false);
                        checkBox.setChecked(false);
                    } else {
                        itemInfo.setChecked(true);
                        checkBox.setChecked(true);
                    }
                }

                if (mAdapter.isSelectMode()) {
                    CheckSelectedAllButtonStatus(itemInfo.getChecked());
                } else {
                    mAdapter.setSelectMode(true);
                    mAdapter.notifyDataSetChanged();

                    SetHeaderAndLayout();
                    HerbAAppListActivity rootActivity = (HerbAAppListActivity) getActivity();
                    rootActivity.SetEnabledTabLayout(false);
                }
                return true;
            }
        });

        // Fills the new adapter. Rows appear as the reply handler adds them.
        SendGetProductSetListRequest();
    }

    /**
     * Lets the host switch select mode for this tab from outside. Only the rows are redrawn; the
     * action bar is left as it is.
     */
    public void SetSelectModeRecommendedTab(boolean bIsSet){
        Log.i("HerbA","[HerbARecommendedFragment] SetSelectModeRecommendedTab");
        if(mAdapter != null) {
            mAdapter.setSelectMode(bIsSet);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first press outside select mode only turns select mode on so the user can pick rows. The
     * next press, in select mode, downloads the checked rows.
     */
    public void OnClickDownloadButton(MenuItem item){
        Log.i("HerbA","[HerbARecommendedFragment] OnClickDownloadButton");
        if(mAdapter != null) {
            if (mAdapter.isSelectMode()) {
                StartDownloadCheckedItem(item);
            } else {
                mAdapter.setSelectMode(true);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    public void OnClickCancelAllButton() {
        Log.i("HerbA", "[HerbARecommendedFragment] OnClickCancelAllButton");

        CancelAllRecommendedItems();
    }
    /**
     * Marks every checked row as queued (status 3) and appends its index in list order. For
     * example, rows 0 and 2 checked give the queue [0, 2]. An index that is already queued is
     * appended again. The menu title becomes CANCEL ALL as soon as one row qualifies.
     */
    public void StartDownloadCheckedItem(MenuItem item) {
        Log.i("HerbA", "[HerbARecommendedFragment] StartDownloadCheckedItem()");
        for (int i = 0; i < mAdapter.getCount(); i++) {
            HerbAItemInfo itemInfo = mAdapter.getItem(i);
            if (itemInfo != null && itemInfo.getChecked()) {
                Log.i("HerbA", "[HerbARecommendedFragment] START Download! [" + itemInfo.getIndex() + ", " + i + "] " + itemInfo.getAppName());

                if (item != null) {
                    if (item.getTitle().equals("CANCEL ALL") != true) {
                        item.setTitle("CANCEL ALL");
                    }
                }

                itemInfo.setDownloadStatus(3);
                // Queued by adapter position, so the entry only stays meaningful while the same
                // adapter is in place.
                mReqQueue.offer(i);
            }
        }
        mAdapter.notifyDataSetChanged();

        if(mReqQueue.size() > 0) {
            CheckPendingJob();
        }
    }
    /**
     * Queues one row from its own download button, changes the menu title to CANCEL ALL and tries
     * to start the row. The size check always passes right after the offer.
     */
    public void StartDownloadClickedItem(int index){
        Log.i("HerbA","[HerbARecommendedFragment] StartDownloadClickedItem()");

        HerbAItemInfo itemInfo = mAdapter.getItem(index);
        itemInfo.setDownloadStatus(3);

        mAdapter.notifyDataSetChanged();

        if(mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_recommended_download);
            if (item != null) {
                if (item.getTitle().equals("CANCEL ALL") != true) {
                    item.setTitle("CANCEL ALL");
                }
            }
        }

        mReqQueue.offer(index);

        if(mReqQueue.size() > 0) {
            CheckPendingJob();
        }
    }

    /**
     * Requests the fixed product set. The reply handler appends each returned item to the adapter
     * and then sets that item's image path, list index, install status and disabled state.
     */
    private void SendGetProductSetListRequest(){
        Log.i("HerbA","[HerbARecommendedFragment] SendGetProductSetListRequest");

        // The first call only clears the flag. Later calls show an indeterminate, cancellable
        // Loading dialog until the reply arrives.
        if(isFirstEntry == true){
            isFirstEntry = false;
        }
        else{
            mProgressDialog = ProgressDialog.show(getActivity(),"","Loading...",true, true);
        }
        // The dialog, if one exists, closes as soon as the reply arrives, whatever it holds, so a
        // failed or empty reply leaves nothing on screen. The later dismisses then do nothing.
        Handler xmlHandle = new Handler(){
            public void handleMessage(Message msg)
            {
                if(isFirstEntry != true && mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                if(msg.what == 0)
                {
                    if(msg.arg1 == 1)
                    {
                        //XML Parsing
                        if(msg.obj.toString() == null)
                        {
                            //failed or empty
                            Log.i("HerbA","[HerbARecommendedFragment] xml string is null");

                            if(isFirstEntry != true && mProgressDialog != null){
                                mProgressDialog.dismiss();
                            }
                        }
                        else
                        {
                            String responseString = msg.obj.toString();
                            if(responseString == null)
                            {
                                if(isFirstEntry != true && mProgressDialog != null){
                                    mProgressDialog.dismiss();
                                }
                            }
                            else {
                                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                                if (netMgr == null) {
                                    if (isFirstEntry != true && mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                    }
                                } else {
                                    // Parses the XML reply into one key/value map per product.
                                    List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(responseString);
                                    if (itemMapList == null) {
                                        Log.i("HerbA", "[HerbARecommendedFragment] itemMapList is null");

                                        if (isFirstEntry != true && mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                        }
                                    } else {
                                        // The adapter item at position i is read back as the item
                                        // just added from map i, so that item receives this map's
                                        // image URL and state.
                                        for (int i = 0; i < itemMapList.size(); i++) {
                                            Map<String, Object> itemMap = itemMapList.get(i);
                                            if (itemMap != null) {
                                                mAdapter.addItem(itemMap);
                                            }

                                            // Image reply handler for one item. On success it
                                            // redraws the list so the row can show its picture.
                                            Handler handle = new Handler() {
                                                public void handleMessage(Message msg) {
                                                    if (msg.what != 0) {
                                                        //download fail
                                                        Log.i("HerbA", "[HerbARecommendedFragment] Image download fail (msg.what : " + msg.what + ")");
                                                    } else {
                                                        if (msg.arg1 == 1) {
                                                            //Ok Download
                                                            Log.i("HerbA", "[HerbARecommendedFragment] Image download success");

                                                            mAdapter.notifyDataSetChanged();

                                                            if (msg.obj.toString() == null) {
                                                                //failed
                                                                Log.i("HerbA", "[HerbARecommendedFragment] msg.obj is null");
                                                            }
                                                        } else {
                                                            Log.i("HerbA", "[HerbARecommendedFragment] Image download fail");
                                                        }
                                                    }
                                                }
                                            };

                                            HerbAItemInfo itemInfo = mAdapter.getItem(i);
                                            if (itemInfo != null) {
                                                // The image URL comes from the productImgUrl key of
                                                // the same map.
                                                String imgUrl = (String) itemMap.get("productImgUrl");
                                                itemInfo.setAppImgUrl(imgUrl);

                                                String filename = itemInfo.getAppPackageId() + ".png";
                                                String fullFilePath = HerbAUtil.getInstance().GetImgPath() + "/" + filename;

                                                itemInfo.setAppImgFullPath(fullFilePath);

                                                // Keeps an index that is already set on the item.
                                                // Only -1 is replaced with the list position.
                                                if (itemInfo.getIndex() == -1) {
                                                    itemInfo.setIndex(i);
                                                }

                                                // Install status comes from the package manager for
                                                // this package id and version. Both 0 and 1 disable
                                                // the row, and the click handlers then keep it
                                                // unchecked.
                                                int ret = HerbAPackageManager.CheckPackageValidation(itemInfo.getAppPackageId(), itemInfo.getAppVer());
                                                itemInfo.setInstallStatus(ret);

                                                if(itemInfo.getInstallStatus() == 0 || itemInfo.getInstallStatus() == 1){
                                                    itemInfo.setDisabledView(true);
                                                }
                                                else{
                                                    itemInfo.setDisabledView(false);
                                                }

                                                // An image request goes out for every item here,
                                                // whether or not the file already exists.
                                                netMgr.SendImgRequest(handle, imgUrl, filename);


                                                if (isFirstEntry != true && mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }
                                        }
                                    }
                                }
                           }
                        }
                    }
                }
            }
        };
        // The last argument, 0, is a request tag. The download-chain handlers pass the item index
        // in this position and read it back from msg.arg2.
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        if(netMgr != null)
        {
            HerbAReqParamProductSetList productSetListParam = new HerbAReqParamProductSetList();

            if(productSetListParam != null) {
                // Fixed product set id sent with the request.
                productSetListParam.mProductSetId = "33511";
                netMgr.SendXmlRequest(xmlHandle, HerbANetworkManager.ReqType.GETPRODUCTSET_LIST, productSetListParam, 0);
            }
        }
    }

    /**
     * Decides what to do with the queue. If the queue is empty and every row is idle (-1),
     * ResetAllDownloadData runs, and the method returns false. If the queue is not empty, it peeks
     * at the head index: with the chain idle and the head queued (3), the head is removed and
     * started at step 0. In any other case the head is only marked 3 and stays waiting. Returns
     * true whenever the queue is not empty.
     */
    private boolean CheckPendingJob() {
        Log.i("HerbA", "[HerbARecommendedFragment] CheckPendingJob()");
        if (mReqQueue.isEmpty() == true) {

            boolean isNeedToReset = true;
            // Any row at a status other than -1 blocks the reset. For example, one row still at 3
            // or at 1 keeps the current titles and checks.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                HerbAItemInfo item = mAdapter.getItem(i);
                if (item != null) {
                    if (item.getDownloadStatus() != -1) {
                        isNeedToReset = false;
                        break;
                    }
                }
            }

            if(isNeedToReset == true) {
                ResetAllDownloadData();
            }
            return false;
        } else {
            // element() reads the head without removing it. The unboxed value is an adapter
            // position.
            int index = (int) mReqQueue.element();
            HerbAItemInfo info = mAdapter.getItem(index);

            if (info != null) {
                if (curState == -1) {
                    int downStatus = info.getDownloadStatus();
                    if (downStatus == 3) {
                        // The head is removed only when it actually starts, so a busy chain never
                        // loses it.
                        mReqQueue.poll();

                        DoNextForDownload(index);

                        Log.i("HerbA", "[HerbARecommendedFragment] START Download (" + info.getAppName() + ")");
                        return true;
                    } else {
                        // If the chain is idle but the head is not marked queued, it is only
                        // marked here and starts on the next call.
                        info.setDownloadStatus(3);
                    }
                } else {
                    if (info.getDownloadStatus() != 3) {
                        info.setDownloadStatus(3);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Adds one to curState and runs that step. Step 0 shows a Loading dialog and asks for product
     * details. Step 1 checks purchase and price. Step 2 requests the download URI. Step 3
     * dismisses the dialog and starts the package transfer. Each step's handler calls back here
     * with the same index. Step 3 calls once more, and the value 4 falls into default, which
     * returns curState to -1.
     */
    private void DoNextForDownload(int index){
        // steps: product detail -> purchase check -> download request -> package download
        curState++;
        switch(curState){
            case 0:
            {
                // getActivity() returns null once the fragment is detached. The dialog is then
                // skipped, but the request still goes out.
                if(getActivity() != null) {
                    mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true);
                }
                SendProductDetailRequest(index);
                break;
            }
            case 1:
            {
                CheckMultiDownload(index);
                break;
            }
            case 2:
                SendDownloadRequest(index);
                break;
            case 3:
            {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                SendPkgDownloadRequest(index);
                break;
            }
            default:
            {
                // Any value past 3 ends this item's chain, so CheckPendingJob can start another
                // queued item.
                curState = -1;
                break;
            }
        }
    }

    /**
     * Ends the chain for an item that a step could not carry on: the dialog closes, the row
     * returns to idle and the next queued item may start.
     */
    private void StopDownload(int index){
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        HerbAItemInfo itemInfo = mAdapter.getItem(index);
        if(itemInfo != null) {
            itemInfo.setDownloadStatus(-1);
        }
        curState = -1;
        CheckPendingJob();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Step 1. An item that is purchased and not multi-purchasable goes straight to step 2.
     * Otherwise, a zero selling price, or a zero reduced price when the discount flag is set,
     * sends a zero-amount purchase to get an order id. A paid app, or a null price, sends
     * nothing and ends the item's chain.
     */
    private void CheckMultiDownload(int index){
        HerbAItemInfo itemInfo = mAdapter.getItem(index);
        if(itemInfo != null) {
            if (itemInfo.IsPurchased() && !itemInfo.isMultiplePurchaseYN()) {
                DoNextForDownload(index);
            } else {
                String price = itemInfo.getAppSellingPrice();
                if (price != null) {
                    // parseDouble throws NumberFormatException for a non-numeric string. '0',
                    // '0.0' and '0.00' all compare equal to 0. For example, a selling price of
                    // '2.99' with the discount flag set and a reduced price of '0.00' still takes
                    // the free path.
                    Double dPrice = Double.parseDouble(price);
                    if (dPrice == 0) {
                        SendEasybuyRequestZero(index);
                    } else {
                        if (itemInfo.getAppDiscountFlag() == true) {
                            price = itemInfo.getAppReducePrice();
                            if (price != null) {
                                Double dReduce = Double.parseDouble(price);
                                if (dReduce == 0) {
                                    SendEasybuyRequestZero(index);
                                } else {
                                    Log.i("HerbA", "[HerbARecommendedFragment] It's discount paid app. (price : " + dReduce + ")");
                                    StopDownload(index);
                                    return;
                                }
                            } else {
                                StopDownload(index);
                            }
                        } else {
                            Log.i("HerbA", "[HerbARecommendedFragment] It's paid app. (price : " + dPrice + ")");
                            StopDownload(index);
                            return;
                        }
                    }
                } else {
                    StopDownload(index);
                }
            }
        }
    }

    /**
     * Step 0. Asks for the item's product details, tagged with its adapter index. The handler
     * stores the first returned map on the item and moves on. If there is no product id or no
     * network manager, nothing is sent and curState stays at 0.
     */
    private void SendProductDetailRequest(int itemIndex)
    {
        Log.i("HerbA","[HerbARecommendedFragment] ===============================SendProductDetailRequest===============================");
        Handler xmlHandle = new Handler() {
            public void handleMessage(Message msg) {
                if (msg != null){
                    if(msg.what == 0) {
                        if (msg.arg1 == 1) {
                            //XML Parsing
                            if (msg.obj == null) {
                                //failed or empty
                                Log.i("HerbA", "[HerbARecommendedFragment] xml string is null");
                            } else {
                                if (msg.obj.toString() == null) {
                                    //failed or empty
                                    Log.i("HerbA", "[HerbARecommendedFragment] xml string is null");
                                } else {
                                    String responseString = msg.obj.toString();
                                    HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                                    if (netMgr == null) {
                                        Log.i("HerbA", "[HerbARecommendedFragment] netMgr is null");

                                        if(mProgressDialog != null){
                                            mProgressDialog.dismiss();
                                        }
                                    } else {
                                        List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(responseString);
                                        // A missing or empty list, as an error reply gives, ends
                                        // this item's chain.
                                        if (itemMapList == null || itemMapList.size() < 1) {
                                            Log.i("HerbA", "[HerbARecommendedFragment] itemMapList is null");

                                            StopDownload(itemIndex);
                                        } else {
                                            // Only the first map is used; any further maps in the
                                            // reply are ignored.
                                            Map<String, Object> itemMap = itemMapList.get(0);
                                            if (itemMap == null) {
                                                Log.i("HerbA", "[HerbARecommendedFragment] Failed to get detail data");

                                                if (mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                            } else {
                                                // The index comes from msg.arg2, the tag passed to
                                                // SendXmlRequest below, not from the enclosing
                                                // parameter.
                                                int index = msg.arg2;
                                                HerbAItemInfo itemInfo = mAdapter.getItem(index);
                                                Log.i("HerbA", "[HerbARecommendedFragment] GetProductDetail Index : " + index);
                                                if (itemInfo != null) {
                                                    itemInfo.SetAppDetailResponse(itemMap);
                                                }

                                                DoNextForDownload(index);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed request ends this item's chain as well.
                            StopDownload(itemIndex);
                        }
                    }
                }
            }
        };

        HerbAReqParamProductDetail productDetailParam = new HerbAReqParamProductDetail();
        HerbAItemInfo itemInfo = mAdapter.getItem(itemIndex);
        if(itemInfo != null) {
            if(itemInfo.getAppProductId() != null){
                productDetailParam.mProductId = itemInfo.getAppProductId();

                Log.i("HerbA","[HerbARecommendedFragment] Checked Item : "+itemInfo.getAppName());
                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                if(netMgr != null){
                    netMgr.SendXmlRequest(xmlHandle, HerbANetworkManager.ReqType.PRODUCT_DETAIL, productDetailParam, itemIndex);
                }
            }
        }
    }

    /**
     * Places a purchase with payment amount 0.0, using the product and package ids. The reply's
     * orderID is stored on the item and the chain moves to step 2, which needs that id. If the
     * reply has no orderID, the chain does not move on.
     */
    private void SendEasybuyRequestZero(int itemIndex){
        Log.i("HerbA","[HerbARecommendedFragment] =================================SendEasybuyRequest=================================");

        Handler xmlHandle = new Handler() {
            public void handleMessage(Message msg) {
            if(msg.what == 0) {
                if (msg.arg1 == 1) {
                    //XML Parsing
                    if (msg.obj.toString() == null) {
                        //failed or empty
                        Log.i("HerbA", "[HerbARecommendedFragment] xml string is null");
                    } else {
                        String responseString = msg.obj.toString();
                        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();

                        List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(responseString);
                        if(itemMapList != null && itemMapList.size() >= 1) {
                            int index = msg.arg2;
                            Log.i("HerbA", "[HerbARecommendedFragment] Send Easybuy Index : " + index);
                            Map<String, Object> itemMap = itemMapList.get(0);
                            if (itemMap == null) {
                                Log.i("HerbA", "[HerbARecommendedFragment] Failed to get purchase data");
                            } else {
                                HerbAItemInfo itemInfo = mAdapter.getItem(index);
                                String orderId = (String) itemMap.get("orderID");
                                Log.i("HerbA", "[HerbARecommendedFragment] GET new OrderId");
                                if (orderId != null && itemInfo != null) {
                                    //Store to orderId data
                                    itemInfo.setAppOrderId(orderId);

                                    DoNextForDownload(index);
                                }
                            }
                        } else {
                            Log.i("HerbA", "[HerbARecommendedFragment] itemMapList is null");

                            StopDownload(itemIndex);
                        }
                    }
                } else {
                    StopDownload(itemIndex);
                }
            }
            }
        };

        HerbAReqParamEasyBuyPurchase easybuyParam = new HerbAReqParamEasyBuyPurchase();
        HerbAItemInfo itemInfo = mAdapter.getItem(itemIndex);
        if(itemInfo != null) {
            if(itemInfo.getAppProductId() != null && itemInfo.getAppPackageId() != null){
                Log.i("HerbA","[HerbARecommendedFragment] Invalid App item");
                easybuyParam.mProductId = itemInfo.getAppProductId();
                easybuyParam.mPkgId = itemInfo.getAppPackageId();
                // The amount is sent as a fixed string, which matches the zero-price checks that
                // led here.
                easybuyParam.mPaymentAmountPrice = "0.0";

                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                if(netMgr != null){
                    netMgr.SendXmlRequest(xmlHandle, HerbANetworkManager.ReqType.EASYBUY_PURCHASE, easybuyParam, itemIndex);
                }
            }
        }
    }

    /**
     * Step 2. Needs both a product id and an order id. The reply supplies downLoadURI and
     * contentsSize, which are copied onto the item when present. A stats record is then posted and
     * the chain moves to step 3.
     */
    private void SendDownloadRequest(int itemIndex){
        Log.i("HerbA","[HerbARecommendedFragment] =================================SendDownloadRequest===============================");
        Handler xmlHandle = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    if (msg.arg1 == 1) {
                        //XML Parsing
                        if (msg.obj.toString() == null) {
                            //failed or empty
                            Log.i("HerbA", "[HerbARecommendedFragment] xml string is null");
                        } else {
                            String responseString = msg.obj.toString();
                            HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();

                            if (netMgr == null) {
                                Log.i("HerbA", "[HerbARecommendedFragment] netMgr is null");

                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                            } else {
                                List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(responseString);
                                if(itemMapList == null || itemMapList.size() < 1) {
                                    Log.i("HerbA", "[HerbARecommendedFragment] itemMapList is null");

                                    StopDownload(itemIndex);
                                } else {
                                    int index = msg.arg2;
                                    Map<String, Object> itemMap = itemMapList.get(0);
                                    if (itemMap == null) {
                                        Log.i("HerbA", "[HerbARecommendedFragment] Failed to get download data.");
                                    } else {
                                        HerbAItemInfo itemInfo = mAdapter.getItem(index);
                                        if(itemInfo == null){
                                            Log.i("HerbA", "[HerbARecommendedFragment] Failed to get item data.");
                                        } else {
                                            String downLoadURI = (String) itemMap.get("downLoadURI");
                                            if (downLoadURI != null) {
                                                itemInfo.setAppDownLoadURI(downLoadURI);
                                            }

                                            String contentsSize = (String) itemMap.get("contentsSize");
                                            if (contentsSize != null) {
                                                itemInfo.setAppSize(contentsSize);
                                            }
                                            // upload download stats
                                            HerbAReqParamUploadOdcStatsData stInfoParam = new HerbAReqParamUploadOdcStatsData();
                                            // A '$'-separated stats record holding the board name
                                            // from Build.BOARD and the package id. It is sent with
                                            // a null handler, so no reply is processed and the
                                            // chain does not wait for it.
                                            String statString = "$HerbA$1.0.3$AppDl$DeviceName="
                                                    + Build.BOARD
                                                    + "$PkgId="
                                                    + itemInfo.getAppPackageId();
                                            stInfoParam.mStatsStringBuffer = statString;

                                            stInfoParam.mDeviceId = HerbAUtil.getInstance().GetDeviceId(getContext());

                                            if(netMgr != null)
                                            {
                                                netMgr.SendXmlRequest(null, HerbANetworkManager.ReqType.ODC_STATS_DATA, stInfoParam, 0);
                                            }

                                            DoNextForDownload(index);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        StopDownload(itemIndex);
                    }
                }
            }
        };

        HerbAItemInfo itemInfo = mAdapter.getItem(itemIndex);
        if(itemInfo != null){
            // Without either id nothing is sent, and curState stays at 2.
            if(itemInfo.getAppProductId() != null && itemInfo.getAppOrderId() != null){

                HerbAReqParamDownload param = new HerbAReqParamDownload();
                param.mProductId = itemInfo.getAppProductId();
                param.mOrderId = itemInfo.getAppOrderId();
                param.mDeviceId = HerbAUtil.getInstance().GetDeviceId(getContext());

                Log.i("HerbA","[HerbARecommendedFragment] SendDownloadRequest : "+itemInfo.getAppName());

                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                if(netMgr != null){
                    netMgr.SendXmlRequest(xmlHandle, HerbANetworkManager.ReqType.DOWNLOAD, param, itemIndex);
                }
            }
        }
    }

    /**
     * Step 3. Copies the item's non-null fields into a HerbAPkgInfo, counts one more active
     * transfer and hands the download URI to the network manager. Progress replies then arrive at
     * the handler below for as long as the transfer runs.
     */
    private void SendPkgDownloadRequest(int itemIndex){
        Log.i("HerbA","[HerbARecommendedFragment] ==============================SendPkgDownloadRequest===============================");

        Handler handle = new Handler() {
        public void handleMessage(Message msg) {

            if (msg != null) {
                if (msg.what == 0) {
                    // Progress replies carry the product id in obj, the download status in arg1
                    // and the percentage in arg2. The row is found by matching product id, not by
                    // index.
                    int foundIndex = -1;
                    HerbAItemInfo itemInfo = null;

                    if (msg.obj != null) {
                        String productId = msg.obj.toString();
                        if (productId != null) {
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                itemInfo = mAdapter.getItem(i);

                                if(itemInfo != null) {
                                    String id = itemInfo.getAppProductId();
                                    if (id != null) {
                                        if (id.equals(productId)) {
                                            itemInfo.setDownloadStatus(msg.arg1); //Download Status
                                            Log.i("HerbA", "[HerbARecommendedFragment] msg.arg1 : " + msg.arg1);
                                            foundIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (foundIndex == -1) {
                                Log.i("HerbA", "[HerbARecommendedFragment] Failed to get data.");
                                return;
                            }

                            // Converts the adapter position into a child index of the visible
                            // list. For example, with first visible position 10 and no headers,
                            // item 12 becomes child 2, and item 5 becomes -3, which counts as off
                            // screen.
                            int hiddenCount = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();

                            final int relativeIndex = foundIndex - hiddenCount;
                            // An off-screen row has no bar to set, but its completion is
                            // handled all the same.
                            if (relativeIndex >= 0 && relativeIndex < mListView.getChildCount()) {
                                Log.i("HerbA", "[HerbARecommendedFragment] PROGRESS [data index : " + foundIndex + ", rel : " + relativeIndex + "] " + itemInfo.getAppName());

                                // The redraw comes first, then the bar of the visible child is set
                                // directly to the reported percentage.
                                mAdapter.notifyDataSetChanged();
                                SetProgress(relativeIndex, msg.arg2); //msg.arg2 : download %
                            } else {
                                Log.i("HerbA","[HerbARecommendedFragment] Failed to get view for desired position. it's not being displayed on screen.");
                            }

                            // Status 1: the row gets install status 0, returns to idle, the
                            // next job is checked and the pager is told to refresh a tab.
                            // Status 2: the row returns to idle and enabled, then the next job
                            // is checked. Any other value only updates progress.
                            switch (msg.arg1) {//DownloadStatus
                                case 1:
                                {
                                    mCount--;

                                    // In select mode the finished row becomes disabled so it
                                    // cannot be checked again. Outside select mode it stays
                                    // enabled.
                                    if(mAdapter.isSelectMode() == true){
                                        itemInfo.setDisabledView(true);
                                    }
                                    else{
                                        itemInfo.setDisabledView(false);
                                    }

                                    itemInfo.setInstallStatus(0);
                                    itemInfo.setDownloadStatus(-1);

                                    CheckPendingJob();

                                    //Call to notice for refreshing tab
                                    if(getActivity() != null){
                                        ViewPager viewPager = (ViewPager)getActivity().findViewById(R.id.viewpager);
                                        if(viewPager != null){
                                            HerbAFragmentPagerAdapter pagerAdapter = (HerbAFragmentPagerAdapter)viewPager.getAdapter();
                                            if(pagerAdapter != null){
                                                // Flags the pager's tab at position 2 for refresh.
                                                pagerAdapter.SetNeedRefreshTab(2);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    mCount--;

                                    itemInfo.setDownloadStatus(-1);
                                    itemInfo.setDisabledView(false);

                                    CheckPendingJob();
                                    break;
                                }
                                default:
                                    break;
                            }

                            // Once no started transfer is outstanding, the action bar is
                            // rebuilt. For example, two transfers give mCount 2, and only the
                            // second completion brings it to zero.
                            if (mCount == 0) {
                                //Complete
                                Log.i("HerbA","[HerbARecommendedFragment] All Download Complete");

                                SetHeaderAndLayout();
                            }
                        }
                        else {
                            Log.i("HerbA","[HerbARecommendedFragment] Failed to get productId.");
                        }
                    }
                }
            }
            }
        };
        HerbAItemInfo item = mAdapter.getItem(itemIndex);

        if(item == null){
            Log.i("HerbA","[HerbARecommendedFragment] Invalid App item");
        }
        else {
            HerbAPkgInfo fileInfo = new HerbAPkgInfo();
            if (item.getAppName() != null) {
                fileInfo.mPkgName = item.getAppName();
            }
            if (item.getAppPackageId() != null) {
                fileInfo.mPkgId = item.getAppPackageId();
            }
            if (item.getAppProductId() != null) {
                fileInfo.mProductId = item.getAppProductId();
            }
            if (item.getAppVer() != null) {
                fileInfo.mVersion = item.getAppVer();
            }
            if (item.getAppSize() != null) {
                fileInfo.mOriginalPkgSize = item.getAppSize();
            }
            if (item.getAppSellerName() != null) {
                fileInfo.mSellerName = item.getAppSellerName();
            }
            if (item.getAppRating() != null) {
                fileInfo.mRating = item.getAppRating();
            }

            String downLoadURI = item.getAppDownLoadURI();
            // Without a download URI nothing is sent or counted, and the item's chain ends.
            if(downLoadURI != null) {
                // Counted as the request is sent. It goes down when a status 1 or 2 reply
                // arrives.
                mCount++;
                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                if (netMgr != null) {
                    netMgr.SendPkgRequest(handle, downLoadURI, fileInfo);
                }

                // Moves curState from 3 past the last step, so it returns to -1 while the transfer
                // continues.
                DoNextForDownload(itemIndex);
            } else {
                StopDownload(itemIndex);
            }
        }
    }

    /**
     * index is a child position among the visible rows, as computed by the package handler. A
     * missing child or bar is skipped, and a percentage of zero or below shows 0.
     */
    public void SetProgress(int index, int percent)
    {
        View view = mListView.getChildAt(index);
        if (view != null)
        {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            if (progressBar != null)
            {
                if (percent > 0) {
                    progressBar.setProgress(percent);
                } else {
                    progressBar.setProgress(0);
                }
            }
        }
    }

    /**
     * Returns the screen to idle: chain step -1, every row unchecked, and the menu item titled
     * DOWNLOAD again. Download statuses and the queue are left as they are.
     */
    private void ResetAllDownloadData(){
        Log.i("HerbA","[HerbARecommendedFragment] ResetAllDownloadData()");

        curState = -1;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            HerbAItemInfo info = mAdapter.getItem(i);
            if(info != null) {
                info.setChecked(false);
            }
        }
        if(mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_recommended_download);
            if (item != null) {
                if (item.getTitle() != null) {
                    if (item.getTitle().equals("DOWNLOAD") != true) {
                        item.setTitle("DOWNLOAD");
                    }
                }
            }
        }
    }

    /**
     * Cancels every transfer in the network manager and sets every row except those at status 1
     * back to idle. It then empties the queue and calls CheckPendingJob, which resets the screen
     * only if no row is left at another status. For example, rows at 3, 3 and 1 become -1, -1 and
     * 1, so the reset waits.
     */
    public void CancelAllRecommendedItems(){
        Log.i("HerbA","[HerbARecommendedFragment] CancelAllRecommendedItems()");
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        if(netMgr != null){
            netMgr.CancelAllPkgRequest();
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            HerbAItemInfo info = mAdapter.getItem(i);
            if(info != null) {
                if (info.getDownloadStatus() != 1) {
                    info.setDownloadStatus(-1);
                }
            }
        }
        mReqQueue.clear();
        CheckPendingJob();

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.menu_recommended_default, mMenu);
        super.onCreateOptionsMenu(mMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_recommended_search: {
                Intent intent = new Intent(getActivity(), HerbASearchActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_recommended_download:{
                if(item.getTitle().equals("DOWNLOAD")){
                    OnClickDownloadButton(item);
                } else{
                    OnClickCancelAllButton();
                }
                break;
            }
            case R.id.menu_recommended_about:
                startActivity(new Intent(getActivity(), HerbAAboutTizenAppShareActivity.class));
                break;
            case R.id.menu_recommended_setting:{
                Intent intent = new Intent(getActivity(), HerbACountrySelectActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu and action bar for the adapter's current mode. In select mode a custom
     * view with a select-all checkbox replaces the title. Otherwise the title is shown and the
     * custom view is cleared. The menu is cleared first, so its items are inflated again each
     * time.
     */
    public void SetHeaderAndLayout()
    {
        Log.i("HerbA","[HerbARecommendedFragment] SetHeaderAndLayout");
        if(mMenu != null){
            mMenu.clear();
        }

        ActionBar actionBar = ((HerbAAppListActivity)getActivity()).getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = null;
        MenuInflater inflater = getActivity().getMenuInflater();

        if(mAdapter.isSelectMode()){
            customView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_checkbox,null);
            inflater.inflate(R.menu.menu_recommended_default, mMenu);
            CheckBox chkbox = (CheckBox)customView.findViewById(R.id.CheckBox_All);
            // Select-all copies its state to every enabled row. Disabled rows keep whatever check
            // they have.
            chkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox chkbox = (CheckBox)view;
                    for(int nIndex =0;nIndex<mAdapter.getCount();nIndex++){
                        HerbAItemInfo info = mAdapter.getItem(nIndex);
                        if (info.isDisabledView() == false) {
                            info.setChecked(chkbox.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
            // Starts unchecked each time the header is rebuilt, whatever the rows' checks are.
            chkbox.setChecked(false);
        }
        else{
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("Tizen App Share");
            inflater.inflate(R.menu.menu_recommended_default, mMenu);
        }
        // Outside select mode customView is still null, which removes any select-all view left
        // over from select mode.
        actionBar.setCustomView(customView);
    }

    /**
     * Keeps the header's select-all box in step with one row's change. When checked is true, the
     * box is set only if every enabled row is checked, for example three enabled rows with the
     * third just checked. When checked is false, the loop never clears the flag, so the box is
     * always unchecked. Disabled rows are ignored. Nothing happens when the action bar has no
     * custom view, as outside select mode.
     */
    private void CheckSelectedAllButtonStatus(boolean checked) {
        boolean bIsSelectedAll = true;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            HerbAItemInfo item = mAdapter.getItem(i);
            if(item != null) {
                if(item.isDisabledView()){
                    continue;
                }
            }

            // A null row is neither skipped nor counted as unchecked.
            if (item != null && checked && !item.getChecked()) {
                bIsSelectedAll = false;
                break;
            }
        }

        if (bIsSelectedAll == true) {

            ActionBar actionBar = ((HerbAAppListActivity)getActivity()).getSupportActionBar();

            View customView = actionBar.getCustomView();
            if (customView != null) {
                CheckBox chkbox = (CheckBox) customView.findViewById(R.id.CheckBox_All);
                chkbox.setChecked(checked);
                actionBar.setCustomView(customView);
            }
        }
    }
}
