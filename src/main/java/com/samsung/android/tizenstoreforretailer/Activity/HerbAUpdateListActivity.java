/*
 * Shows the apps from the incoming "AppList" extra that need an update and runs their updates one
 * at a time, then hands the list on to the Wi-Fi Direct screen. Row indices wait in a FIFO queue.
 * CheckPendingJob takes one index and DoNextForDownload walks it through product detail, a
 * zero-price purchase when one is needed, the download request, and finally the package transfer.
 * Each network reply handler calls DoNextForDownload again to move curState forward. The package
 * progress handler calls CheckPendingJob when a transfer ends, and mCount tracks how many
 * requested downloads have not yet finished.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamDownload;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamEasyBuyPurchase;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamProductDetail;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamUploadOdcStatsData;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Acts as its own adapter click and touch listener, so row buttons inside the list reach
 * onClickListViewItem and onTouchListViewItem here.
 */
public class HerbAUpdateListActivity extends AppCompatActivity implements HerbAListViewAdapter.OnListViewItemClickListener, HerbAListViewAdapter.OnListViewItemTouchListener {
    private HerbAListViewAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * Number of downloads queued or started and not yet finished; it goes up in the two Start
     * methods and down when a transfer reports arg1 1 or 2, and reaching zero or less ends the
     * activity.
     */
    private int mCount;
    /**
     * Product ID of the package now transferring; the progress handler uses it to find its row,
     * and it is set to "" after a transfer ends so later messages match no row.
     */
    private String curDownloadingPrdId = null;
    /**
     * Step counter for DoNextForDownload; -1 means idle, and each call pre-increments it, so the
     * first call runs step 0.
     */
    private int curState = -1;

    /** Queue for download request */
    private Queue mReqQueue = new LinkedList<Integer>();

    /**
     * Indeterminate dialog shown at step 0 and dismissed at step 3 or when a reply cannot be
     * parsed.
     */
    private ProgressDialog mProgressDialog = null;
    /** Menu bar */
    Menu mMenu = null;

    /** Checked list */
    List<HerbAItemInfo> mCheckedList = null;

    /**
     * Builds the adapter from only those items that need an update, then wires row click and long
     * click to the same check toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("HerbA", "[UpdateListActivity] onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_list);
        getSupportActionBar().setTitle("Update apps");

        // Starts empty; rows are added one by one in the loop below rather than passed in.
        ArrayList<HerbAItemInfo> apkListInfo = new ArrayList<>();
        mAdapter = new HerbAListViewAdapter(this, R.layout.app_item, apkListInfo);
        mAdapter.setOnClickListViewItemListener(this);
        mAdapter.setOnTouchListViewItemListener(this);
        mAdapter.setSelectMode(false);

        // The extra must be present, because a null list would fail at size() in the loop below;
        // mCheckedList is also the list later passed on to the next screen.
        mCheckedList = (List<HerbAItemInfo>) getIntent().getSerializableExtra("AppList");
        for (int nIndex = 0; nIndex < mCheckedList.size(); nIndex++) {
            HerbAItemInfo appItem = mCheckedList.get(nIndex);

            // setIndex records the position in the full intent list, so it differs from the
            // adapter position when earlier items need no update; install status 1 marks the row
            // as not yet installed.
            if (appItem.getNeedUpdate()) {
                appItem.setIndex(nIndex);
                appItem.setChecked(false);
                appItem.setInstallStatus(1);
                mAdapter.addAppItem(appItem);

                Log.i("HerbA", "[UpdateListActivity] === UpdateList Activity  =============================");
                Log.i("HerbA", "[UpdateListActivity] Product Name : " + appItem.getAppName());
                Log.i("HerbA", "[UpdateListActivity] Product ID : " + appItem.getAppProductId());
                Log.i("HerbA", "[UpdateListActivity] Version : " + appItem.getAppVer());
                Log.i("HerbA", "[UpdateListActivity] Size : " + appItem.getAppSize());
                Log.i("HerbA", "[UpdateListActivity] pkgPath : " + appItem.getPkgPath());
                Log.i("HerbA", "[UpdateListActivity] NeedUpdate : " + appItem.getNeedUpdate());
                Log.i("HerbA", "[UpdateListActivity] UpdateReason : " + appItem.getInValidCause());
                Log.i("HerbA", "[UpdateListActivity] =================================================");
            }
        }

        // Row positions in this ListView are the same as adapter positions, and the download code
        // uses those positions as item indices.
        mListView = (ListView) findViewById(R.id.listview_app_list);
        mListView.setAdapter(mAdapter);

        // A tap toggles the row's check box and, on first use, switches the adapter into select
        // mode so that all rows redraw with check boxes.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HerbAItemInfo item = mAdapter.getItem(position);

                // Install status 0 is set after a successful install, so a finished row is
                // disabled and can no longer be checked.
                if (item.getInstallStatus() == 0)
                    item.setDisabledView(true);

                // Disabled rows are forced unchecked; for others both the model flag and the
                // visible CheckBox are flipped so that they stay in step without a full redraw.
                if (item.isDisabledView()) {
                    item.setChecked(false);
                } else {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);
                    if (item.getChecked()) {
                        item.setChecked(false);
                        checkBox.setChecked(false);
                    } else {
                        item.setChecked(true);
                        checkBox.setChecked(true);
                    }
                }
                // notifyDataSetChanged is only needed when the mode changes, because a plain
                // toggle already updated the visible CheckBox directly.
                if (!mAdapter.isSelectMode()) {
                    mAdapter.setSelectMode(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same toggle as a plain tap; returning true consumes the long press so no ordinary click
        // follows.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HerbAItemInfo item = mAdapter.getItem(position);

                if (item.getInstallStatus() == 0)
                    item.setDisabledView(true);

                if (item.isDisabledView()) {
                    item.setChecked(false);
                } else {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_app_select);
                    if (item.getChecked()) {
                        item.setChecked(false);
                        checkBox.setChecked(false);
                    } else {
                        item.setChecked(true);
                        checkBox.setChecked(true);
                    }
                }
                if (!mAdapter.isSelectMode()) {
                    mAdapter.setSelectMode(true);
                    mAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * The first back press leaves select mode and clears every check; only a back press outside
     * select mode closes the activity.
     */
    @Override
    public void onBackPressed() {
        Log.i("HerbA", "[UpdateListActivity] onBackPressed");
        // Relies on onCreateOptionsMenu having stored mMenu, since SetEnabledDownloadButton
        // dereferences it.
        SetEnabledDownloadButton(true);
        if (mAdapter.isSelectMode()) {
            mAdapter.setSelectMode(false);
            for (int i = 0; i < mAdapter.getCount(); i++) {
                HerbAItemInfo item = mAdapter.getItem(i);
                if (item != null) {
                    item.setChecked(false);
                }
            }
            mAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu is kept so the update item can be enabled or disabled later while downloads run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_update_apps_default, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * The update item has two roles: outside select mode it only enters select mode, and inside it
     * starts downloading the checked rows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("HerbA", "[HerbAUpdateListActivity] onOptionsItemSelected()");
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_update_apps_update :
                // The flag becomes true as soon as one checked row is found; if none is checked
                // the user gets a toast and nothing is queued.
                if (mAdapter.isSelectMode()) {
                    boolean bPossibleUpdate = false;
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        HerbAItemInfo itemInfo = mAdapter.getItem(i);
                        if (itemInfo.getChecked()) {
                            bPossibleUpdate = true;
                            break;
                        }
                    }
                    if (bPossibleUpdate) {
                        StartDownloadCheckedItem();
                    } else {
                        Toast.makeText(this, "Please, select update app", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mAdapter.setSelectMode(true);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues every checked row in list order and counts each one; for example, with rows 1 and 3
     * checked the queue holds 1 then 3, mCount rises by 2, and the update item is disabled until
     * the queue drains.
     */
    public void StartDownloadCheckedItem() {
        Log.i("HerbA", "[HerbAUpdateListActivity] StartDownloadCheckedItem()");
        for (int i = 0; i < mAdapter.getCount(); i++) {
            HerbAItemInfo item = mAdapter.getItem(i);
            if (item != null) {
                if (item.getChecked()) {
                    mCount++;
                    mReqQueue.offer(i);
                }
            }
        }
        // Nothing starts when no row was checked, so the button stays enabled.
        if (mReqQueue.size() > 0) {
            SetEnabledDownloadButton(false);
            CheckPendingJob();
        }
    }

    /**
     * Used by a row's own download button: it queues that one index, counts it and immediately
     * tries to start the next job.
     */
    public void StartDownloadClickedItem(int index) {
        Log.i("HerbA", "[HerbAUpdateListActivity] StartDownloadClickedItem()");
        mReqQueue.offer(index);
        // The queue cannot be empty right after the offer, so the count and the start always
        // happen.
        if (mReqQueue.size() > 0) {
            mCount++;
            CheckPendingJob();
        }
    }

    /**
     * Starts the next queued item, or, when the queue is empty, resets the step counter and
     * re-enables the update button; it returns whether an item was started. While another item
     * is still in its steps or its transfer, the queue waits for that item's end.
     */
    private boolean CheckPendingJob() {
        if (mReqQueue.isEmpty()) {
            ResetAllDownloadData();
            return false;
        } else if (curState != -1 || (curDownloadingPrdId != null && !curDownloadingPrdId.isEmpty())) {
            return false;
        } else {
            // The raw queue holds boxed Integers, so the polled value is cast back and unboxed.
            int idx = (Integer) mReqQueue.poll();
            DoNextForDownload(idx);
            return true;
        }
    }

    /**
     * Ends the turn of an item that cannot be updated, as a failed transfer does: the dialog
     * closes and the next queued item starts, or after the last one the list goes on.
     */
    private void StopDownload() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        curState = -1;
        mCount--;
        if (!CheckPendingJob() && mCount <= 0) {
            Intent intent = new Intent(HerbAUpdateListActivity.this, HerbAWiFiDirectActivity.class);
            intent.putExtra("AppList", (Serializable) mCheckedList);
            startActivity(intent);
            finish();
        }
    }

    /**
     * One call runs one step for the item at index; every step's completion calls this again with
     * the same index, so the order detail, purchase check, download, package transfer is fixed by
     * the counter.
     */
    private void DoNextForDownload(int index) {
        switch (++curState) {
            case 0: // GetAppDetail
                mProgressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
                SendProductDetailRequest(index);
                break;
            // Step 1 advances only through CheckMultiDownload, which calls DoNextForDownload
            // directly or after a purchase reply.
            case 1: // Check whether an Easybuy request is necessary
                CheckMultiDownload(index);
                break;
            case 2: // SendDownloadRequest
                SendDownloadRequest(index);
                break;
            case 3: // SendPkgDownloadRequest
                // The dialog from step 0 is closed before the transfer starts, because progress is
                // then shown in the row's own progress bar.
                mProgressDialog.dismiss();
                SendPkgDownloadRequest(index);
                break;
            // Reached when SendPkgDownloadRequest calls this after starting a transfer (counter
            // 4); it returns to idle so the next queued item can begin at step 0.
            default:
                curState = -1;
                break;
        }
    }

    /**
     * Decides whether a purchase request must come before the download: an item already purchased
     * and not marked for multiple purchase skips straight to step 2, and free or fully discounted
     * items get a zero-amount purchase.
     */
    private void CheckMultiDownload(int index) {
        HerbAItemInfo item = mAdapter.getItem(index);
        if (item == null) {
            return;
        } else if (item.IsPurchased() == true && item.isMultiplePurchaseYN() == false) {
            DoNextForDownload(index);
        } else {
            // Prices arrive as strings; parseDouble throws NumberFormatException on text that is
            // not a number, and a null price leaves the item without a next step.
            String strSellingPrice = item.getAppSellingPrice();
            if (strSellingPrice != null) {
                // A selling price of "0" or "0.0" parses to 0 and takes the zero-amount purchase
                // path.
                Double dSellingPrice = Double.parseDouble(strSellingPrice);
                if (dSellingPrice == 0) {
                    SendEasybuyRequestZero(index);
                } else { // is it a paid app?
                    // For a discounted item the reduced price decides: for example a selling price
                    // of "1.99" with a reduced price of "0" still goes through the zero-amount
                    // purchase.
                    if (item.getAppDiscountFlag()) {
                        String strReducePrice = item.getAppReducePrice();
                        if (strReducePrice != null) {
                            Double dReducePrice = Double.parseDouble(strReducePrice);
                            if (dReducePrice == 0) {
                                SendEasybuyRequestZero(index);
                            } else {
                                Log.i("HerbA", "[HerbAUpdateListActivity] It's discount paid app. (price : " + dReducePrice + ")");
                                StopDownload();
                            }
                        }
                    } else {
                        // A nonzero price is not bought: the item's turn ends here.
                        Log.i("HerbA", "[HerbAUpdateListActivity] It's paid app. (price : " + dSellingPrice + ")");
                        StopDownload();
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the product details of one item; the reply handler stores them on the
     * item and advances to step 1.
     */
    private void SendProductDetailRequest(int itemIndex) {
        Log.i("HerbA", "[HerbAUpdateListActivity] ===============================SendProductDetailRequest===============================");
        // The handler is created on the calling thread, so handleMessage runs there and can touch
        // the adapter and views.
        Handler xmlHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Only a message with what 0 and arg1 1 carries the details; a failed request
                // ends the item's turn.
                if (msg.what == 0) {
                    if (msg.arg1 == 1) {
                        if (msg.obj.toString() == null) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] xml string is null");
                            return;
                        }
                        String detailResponse = msg.obj.toString();
                        List<Map<String, Object>> itemMapList;

                        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                        itemMapList = netMgr.RespXmlParser(detailResponse);

                        // An empty or unparseable reply ends this item's turn, and the next queued
                        // item starts.
                        if (itemMapList == null || itemMapList.size() < 1) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] itemMapList is null");
                            StopDownload();
                            return;
                        }

                        // Only the first parsed record is used as the detail data.
                        Map<String, Object> detailRespMap = itemMapList.get(0);

                        if (detailRespMap == null) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] Failed to get detail data");
                            return;
                        } else {
                            // The row index is taken from msg.arg2 rather than from itemIndex, so
                            // the reply itself identifies which item it belongs to.
                            int index = msg.arg2;
                            HerbAItemInfo item = mAdapter.getItem(index);
                            Log.i("HerbA", "[HerbAUpdateListActivity] GetProductDetail Index : " + index);
                            item.SetAppDetailResponse(detailRespMap);
                            // Advances this item from step 0 to step 1, the purchase check.
                            DoNextForDownload(index);
                        }
                    } else {
                        StopDownload();
                    }
                }
            }
        };

        // An index that has no item stops the item here, leaving the dialog from step 0 still
        // showing.
        HerbAItemInfo item = mAdapter.getItem(itemIndex);
        if (item == null) {
            Log.i("HerbA", "[HerbAUpdateListActivity] Invalid App item");
            return;
        }

        String productId = item.getAppProductId();

        HerbAReqParamProductDetail reqParam = new HerbAReqParamProductDetail();
        reqParam.mProductId = productId;

        Log.i("HerbA", "[HerbAUpdateListActivity] Checked Item : " + item.getAppName());
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        // itemIndex is passed with the request so the reply handler can read it back as msg.arg2.
        netMgr.SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.PRODUCT_DETAIL, reqParam, itemIndex);
    }

    /**
     * Sends a purchase request with a payment amount of "0.0" to get an order ID for a free or
     * fully discounted item; the order ID is then used by the download request.
     */
    private void SendEasybuyRequestZero(int itemIndex) {
        Log.i("HerbA", "[HerbAUpdateListActivity] =================================SendEasybuyRequest=================================");

        HerbAItemInfo item = mAdapter.getItem(itemIndex);
        if (item == null) {
            Log.i("HerbA", "[HerbAUpdateListActivity] Invalid App item");
            return;
        }

        // Follows the same reply pattern as the detail handler: it needs what 0 and arg1 1, a
        // non-empty parse, and an index in arg2.
        Handler xmlHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (msg.arg1 == 1) {

                        if (msg.obj.toString() == null) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] xml string is null");
                            return;
                        }


                        String response = msg.obj.toString();

                        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                        List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(response);
                        if (itemMapList == null || itemMapList.size() < 1) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] itemMapList is null");
                            StopDownload();
                            return;
                        } else {
                            int index = msg.arg2;
                            HerbAItemInfo item = mAdapter.getItem(index);
                            Log.i("HerbA", "[HerbAUpdateListActivity] Send Easybuy Index : " + index);

                            Map<String, Object> map = itemMapList.get(0);
                            if (map == null) {
                                Log.i("HerbA", "[HerbAUpdateListActivity] Failed to get purchase data");
                                return;
                            } else {
                                // The item advances to step 2 only when the reply carries an
                                // "orderID"; without one the item stops here.
                                String orderId = (String) map.get("orderID");
                                Log.i("HerbA", "[HerbAUpdateListActivity] GET new OrderId");
                                if (orderId != null) {
                                    item.setAppOrderId(orderId);
                                    DoNextForDownload(index);
                                }
                            }
                        }
                    } else {
                        StopDownload();
                    }
                }
            }
        };

        // Product and package IDs come from the item; the price is always the fixed zero amount.
        HerbAReqParamEasyBuyPurchase reqParam = new HerbAReqParamEasyBuyPurchase();
        reqParam.mProductId = item.getAppProductId();
        reqParam.mPkgId = item.getAppPackageId();
        reqParam.mPaymentAmountPrice = "0.0";

        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        netMgr.SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.EASYBUY_PURCHASE, reqParam, itemIndex);
    }

    /**
     * Requests the download location for the item using its stored order ID; the reply fills in
     * the URI and size, reports a download-start statistic, and advances to step 3.
     */
    private void SendDownloadRequest(int itemIndex) {
        Log.i("HerbA", "[HerbAUpdateListActivity] =================================SendDownloadRequest===============================");

        // A failed request or an empty parse ends the item's turn, as in the other handlers.
        Handler xmlHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (msg.arg1 == 1) {
                        if (msg.obj.toString() == null) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] xml string is null");
                            return;
                        }

                        String response = msg.obj.toString();

                        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                        List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(response);
                        if (itemMapList == null || itemMapList.size() < 1) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] itemMapList is null");
                            StopDownload();
                            return;
                        } else {
                            int index = msg.arg2;
                            HerbAItemInfo item = mAdapter.getItem(index);

                            Map<String, Object> map = itemMapList.get(0);
                            if (map == null) {
                                Log.i("HerbA", "[HerbAUpdateListActivity] Failed to get download data.");
                                return;
                            } else {
                                // Both values are stored on the item because
                                // SendPkgDownloadRequest reads the URI and size from there.
                                String downLoadURI = (String) map.get("downLoadURI");
                                item.setAppDownLoadURI(downLoadURI);
                                String contentsSize = (String) map.get("contentsSize");
                                item.setAppSize(contentsSize);

                                /* send Download start ODCRequest */
                                HerbAReqParamUploadOdcStatsData reqParamStInfo = new HerbAReqParamUploadOdcStatsData();
                                // The statistics record is one "$"-separated string built from the
                                // board name and the package ID.
                                String statsStringBuffer = "$HerbA$1.0.3$AppDl$DeviceName=" + Build.BOARD + "$PkgId=" + item.getAppPackageId();
                                reqParamStInfo.mStatsStringBuffer = statsStringBuffer;
                                reqParamStInfo.mDeviceId = HerbAUtil.getInstance().GetDeviceId(getBaseContext());
                                // The statistics request is sent with a null handler and index 0,
                                // so no reply is awaited and the flow continues at once.
                                if (netMgr != null)
                                    netMgr.SendXmlRequest(null, HerbANetworkManager.ReqType.ODC_STATS_DATA, reqParamStInfo, 0);
                                // Advances to step 3, which closes the dialog and starts the
                                // package transfer.
                                DoNextForDownload(index);
                            }
                        }
                    } else {
                        StopDownload();
                    }
                }
            }
        };

        // For an item that did not go through a purchase in step 1, getAppOrderId returns whatever
        // the item already holds.
        HerbAItemInfo item = mAdapter.getItem(itemIndex);
        if (item == null) {
            Log.i("HerbA", "[HerbAUpdateListActivity] Invalid App item");
            return;
        }

        Log.i("HerbA", "[HerbAUpdateListActivity] SendDownloadRequest : " + item.getAppName());

        HerbAReqParamDownload reqParam = new HerbAReqParamDownload();

        reqParam.mProductId = item.getAppProductId();
        reqParam.mOrderId = item.getAppOrderId();

        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        netMgr.SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.DOWNLOAD, reqParam, itemIndex);
    }

    /**
     * Starts the package transfer for one item and creates the handler that receives its progress,
     * completion and failure messages.
     */
    private void SendPkgDownloadRequest(int itemIndex) {
        Log.i("HerbA", "[HerbAUpdateListActivity] ==============================SendPkgDownloadRequest===============================");
        // Messages with what 0 carry a status in arg1 (0 progress, 1 success, 2 failure) and a
        // progress value in arg2.
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // A null ID means no transfer has been started from this screen yet, so
                        // the message is dropped.
                        if (curDownloadingPrdId == null) {
                            return;
                        }

                        // The row is found by product ID and not by index, and the download status
                        // is written to the item before any view work happens.
                        int foundIndex = 0;
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            HerbAItemInfo item = mAdapter.getItem(i);
                            if (item.getAppProductId().equals(curDownloadingPrdId)) {
                                item.setDownloadStatus(msg.arg1);
                                foundIndex = i;
                                break;
                            }
                        }

                        // getChildAt counts only the visible rows, so the list position is turned
                        // into a screen-relative one: for example, with the first visible position
                        // 5, no headers, and the item at 7, the relative index is 2, the third
                        // visible child.
                        int hiddenCount = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                        int relativeIndex = foundIndex - hiddenCount;

                        // Get the child view that contains the layout we want to update
                        if (relativeIndex < 0 || relativeIndex >= mListView.getChildCount()) {
                            Log.i("HerbA", "[HerbAUpdateListActivity] Failed to get view for desired position. it's not being displayed on screen.");
                        }
                        // A row that is off screen has no bar to move, but the status switch below
                        // runs for it all the same.
                        mAdapter.notifyDataSetChanged();
                        HerbAItemInfo item = mAdapter.getItem(foundIndex);

                        // Every status moves the row's progress bar; only the end states clear the
                        // current ID, start the next queued item and lower the count.
                        switch (msg.arg1) {
                            case 0:
                                UpdateProgressBar(relativeIndex, msg.arg2);
                                break;
                            // On success the row gets install status 0, so later taps treat it as
                            // disabled; CheckPendingJob is called before the count drops.
                            case 1:
                                UpdateProgressBar(relativeIndex, msg.arg2);
                                // Clearing the ID first means progress messages arriving late for
                                // this item no longer match any row.
                                curDownloadingPrdId = "";
                                item.setInstallStatus(0);
                                // This starts the next queued item, or resets to idle and
                                // re-enables the button when the queue is empty.
                                CheckPendingJob();
                                item.setIsValidApp(true);
                                mCount--;
                                break;
                            // A failure also frees the slot for the next item, but it marks the
                            // item invalid and leaves its install status unchanged.
                            case 2:
                                UpdateProgressBar(relativeIndex, msg.arg2);
                                curDownloadingPrdId = "";
                                CheckPendingJob();
                                item.setIsValidApp(false);
                                mCount--;
                                break;
                            default:
                                break;
                        }
                        break;
                }

                // Checked after every message that reaches this point; once all counted downloads
                // have ended, the full incoming list is passed on and this screen finishes.
                if (mCount <= 0) {
                    Intent intent = new Intent(HerbAUpdateListActivity.this, HerbAWiFiDirectActivity.class);
                    intent.putExtra("AppList", (Serializable) mCheckedList);
                    HerbAUpdateListActivity.this.startActivity(intent);
                    HerbAUpdateListActivity.this.finish();
                }
            }
        };

        // The handler is created before this check, but no transfer is started for an index that
        // has no item.
        HerbAItemInfo item = mAdapter.getItem(itemIndex);
        if (item == null) {
            Log.i("HerbA", "[HerbAUpdateListActivity] Invalid App item");
            return;
        }

        // Must be set before the transfer begins so that the first progress message can find its
        // row.
        curDownloadingPrdId = item.getAppProductId();

        HerbAPkgInfo fileInfo = new HerbAPkgInfo();
        fileInfo.mPkgName = item.getAppName();
        fileInfo.mPkgId = item.getAppPackageId();
        fileInfo.mProductId = item.getAppProductId();
        fileInfo.mVersion = item.getAppVer();
        fileInfo.mOriginalPkgSize = item.getAppSize();
        fileInfo.mSellerName = item.getAppSellerName();
        fileInfo.mRating = item.getAppRating();

        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        String downloadUrl = item.getAppDownLoadURI();
        // The package metadata travels with the request; this call only starts the transfer, and
        // its progress comes back through handle.
        netMgr.SendPkgRequest(handle, downloadUrl, fileInfo);

        // Moves the counter past step 3 into the default case, returning it to -1 so the next
        // queued item starts cleanly at step 0.
        DoNextForDownload(itemIndex);
    }

    /**
     * The index is a child position among the visible rows, not an adapter position; a missing row
     * or bar is skipped.
     */
    public void UpdateProgressBar(int index, int value) {
        View viewItem = mListView.getChildAt(index);

        if (viewItem != null) {
            ProgressBar progressBar = (ProgressBar) viewItem.findViewById(R.id.progressBar);
            if (progressBar != null) {
                // Zero or negative values reset the bar to 0, so the bar never receives a negative
                // progress.
                if (value > 0) {
                    progressBar.setProgress(value);
                } else {
                    progressBar.setProgress(0);
                }
            }
        }
    }

    /**
     * Returns the step counter to idle and re-enables the update menu item; called when the queue
     * is empty.
     */
    private void ResetAllDownloadData() {
        curState = -1;
        SetEnabledDownloadButton(true);
    }

    /**
     * mMenu must already be set by onCreateOptionsMenu, otherwise findItem is called on null.
     */
    private void SetEnabledDownloadButton(boolean isEnabled) {
        MenuItem item = mMenu.findItem(R.id.menu_update_apps_update);
        item.setEnabled(isEnabled);
    }
    /**
     * Called by the adapter for buttons inside a row: download queues that row, and cancel stops
     * its package transfer.
     */
    @Override
    public void onClickListViewItem(int index, int resId) {
        Log.i("HerbA", "[HerbAUpdateListActivity] onClickListViewItem");
        if (mAdapter != null) {
            HerbAItemInfo item = mAdapter.getItem(index);
            if (item != null) {
                switch (resId) {
                    case R.id.button_download:
                        StartDownloadClickedItem(index);
                        break;
                    // The cancel is keyed by package ID; the row is then marked with download
                    // status -1 and redrawn.
                    case R.id.image_cancel:
                        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                        netMgr.CancelPkgRequest(item.getAppPackageId());
                        // mCount is left as it is here, so the count only drops when a transfer
                        // reports status 1 or 2; the cancelled transfer no longer holds the queue.
                        curDownloadingPrdId = "";
                        item.setDownloadStatus(-1);
                        mAdapter.notifyDataSetChanged();
						
                        // The step counter and button are reset only when nothing else is waiting;
                        // otherwise the queued items keep their place.
                        if (mReqQueue.isEmpty()) {
                            ResetAllDownloadData();
                        }
                        break;
						
                    default:
                        break;
                }
            }
        }
    }
	
   /**
    * Gives the cancel image a ripple background on both press and release; other views and actions
    * are ignored.
    */
   @Override
   public void onTouchListViewItem(int index, View view, MotionEvent event) {
       Log.i("HerbA", "[HerbAUpdateListActivity] onTouchListViewItem");
       switch (view.getId()) {
           case R.id.image_cancel:
               ImageButton image = (ImageButton)view;
               // ACTION_DOWN falls through to ACTION_UP, so both set the same background resource.
               switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN:
                   case MotionEvent.ACTION_UP:
                       image.setBackgroundResource(R.drawable.ripple_effect_cancel);
                       break;
               }
               break;
       }
   }
}
