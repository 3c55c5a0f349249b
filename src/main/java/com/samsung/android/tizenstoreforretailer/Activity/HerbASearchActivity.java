/*
 * Runs a keyword search against the store and a per-row download for the rows it lists. An editor
 * action on the search box calls SendSearchRequest, which swaps in an empty adapter and sends one
 * SEARCH_PRODUCT_LIST request; its reply fills the rows and starts one icon request per row. A
 * download tap starts a chain of requests through SendChainRequest, and OnChainResponse picks each
 * next step from the reply type. The last step passes the transfer to mPkgHandler, which finds
 * rows by product id. The step handlers find their row again through the index stored on each
 * HerbAItemInfo.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamBase;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamDownload;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamEasyBuyPurchase;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamProductDetail;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamSearchProductList;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches the store by keyword and lists the results with the keyword highlighted. A row's
 * download button runs the same chain as the Recommended tab: product detail, a zero-price
 * purchase for a free app, the download request and the package transfer.
 */
public class HerbASearchActivity extends AppCompatActivity implements HerbAListViewAdapter.OnListViewItemClickListener {
    /**
     * Replaced by every search; the reply handlers read this field when they run, not when they
     * were made.
     */
    private HerbAListViewAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.listview_app_list);
        EditText editText = (EditText) findViewById(R.id.editText_search);
        // Fires on any editor action, whatever actionId is, and returning true consumes it so the
        // keyboard's default action does not also run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SendSearchRequest(v.getText().toString().trim());
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void SendSearchRequest(final String strKeyword) {
        Log.i("HerbA", "[HerbASearchActivity] SendSearchRequest : " + strKeyword);
        // The check runs before the adapter is replaced, so a blank keyword (spaces only, after
        // trim) leaves the earlier results on screen.
        if (strKeyword.isEmpty()) {
            return;
        }

        // A fresh empty adapter clears the old results at once, before the reply arrives.
        mAdapter = new HerbAListViewAdapter(this, R.layout.app_item, new ArrayList<HerbAItemInfo>());
        mAdapter.setOnClickListViewItemListener(this);
        mListView.setAdapter(mAdapter);

        Handler xmlHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Only a message with what 0 and arg1 1 is parsed; any other reply leaves the new
                // list empty.
                if (msg.what != 0 || msg.arg1 != 1) {
                    return;
                }
                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(msg.obj.toString());
                // RespXmlParser returns null for a response carrying errorCode or for XML it
                // cannot parse, so either case leaves the list empty.
                if (itemMapList == null) {
                    return;
                }
                // Rows are added in reply order to an adapter that began empty, so getItem(i)
                // reads back the row just added.
                for (int i = 0; i < itemMapList.size(); i++) {
                    mAdapter.addItem(itemMapList.get(i));
                    HerbAItemInfo itemInfo = mAdapter.getItem(i);
                    // The icon is saved under the package id, so package id "abc" gives "abc.png"
                    // in the image folder.
                    String filename = itemInfo.getAppPackageId() + ".png";
                    // The stored position is how the download chain finds this row again, through
                    // getIndex().
                    itemInfo.setIndex(i);
                    itemInfo.setSearchKeyword(strKeyword);
                    itemInfo.setAppImgFullPath(HerbAUtil.getInstance().GetImgPath() + "/" + filename);
                    itemInfo.setInstallStatus(HerbAPackageManager.CheckPackageValidation(itemInfo.getAppPackageId(), itemInfo.getAppVer()));
                    // Each icon reply only redraws the list, whatever its outcome, because the
                    // row's image path was set before the request.
                    netMgr.SendImgRequest(new Handler() {
                        public void handleMessage(Message msg) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }, (String) itemMapList.get(i).get("productImgUrl"), filename);
                }
                // Draws the rows now, before any icon has arrived.
                mAdapter.notifyDataSetChanged();
            }
        };

        HerbAReqParamSearchProductList param = new HerbAReqParamSearchProductList();
        param.mKeyword = strKeyword;
        // extraData is 0 because the search reply belongs to no single row.
        HerbANetworkManager.GetInstance().SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.SEARCH_PRODUCT_LIST, param, 0);
    }

    @Override
    public void onClickListViewItem(int index, int viewId) {
        HerbAItemInfo itemInfo = mAdapter.getItem(index);
        if (viewId == R.id.button_download) {
            // Status 3 marks the row busy before the first reply; every failure, paid app, cancel
            // and finished transfer sets it back to -1.
            itemInfo.setDownloadStatus(3);
            HerbAReqParamProductDetail param = new HerbAReqParamProductDetail();
            param.mProductId = itemInfo.getAppProductId();
            SendChainRequest(HerbANetworkManager.ReqType.PRODUCT_DETAIL, param, index);
        } else if (viewId == R.id.image_cancel) {
            // The row is reset at once, without waiting for the transfer thread to confirm the
            // cancel.
            HerbANetworkManager.GetInstance().CancelPkgRequest(itemInfo.getAppPackageId());
            itemInfo.setDownloadStatus(-1);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Sends one step of the download chain; its first returned record goes on to OnChainResponse */
    private void SendChainRequest(final HerbANetworkManager.ReqType type, HerbAReqParamBase param, int index) {
        // The row and the step type are captured here so that the reply updates this row and
        // OnChainResponse knows which step finished.
        final HerbAItemInfo itemInfo = mAdapter.getItem(index);
        Handler xmlHandler = new Handler() {
            public void handleMessage(Message msg) {
                List<Map<String, Object>> itemMapList = null;
                // A failure message and a reply with no records are handled alike below.
                if (msg.what == 0 && msg.arg1 == 1) {
                    itemMapList = HerbANetworkManager.GetInstance().RespXmlParser(msg.obj.toString());
                }
                // Only the first record of a step's reply is used.
                if (itemMapList != null && itemMapList.size() > 0) {
                    OnChainResponse(type, itemMapList.get(0), itemInfo);
                } else {
                    // Any failed step ends the chain and returns the row to the idle state.
                    itemInfo.setDownloadStatus(-1);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        HerbANetworkManager.GetInstance().SendXmlRequest(xmlHandler, type, param, index);
    }

    private void OnChainResponse(HerbANetworkManager.ReqType type, Map<String, Object> itemMap, HerbAItemInfo itemInfo) {
        switch (type) {
            case PRODUCT_DETAIL: {
                itemInfo.SetAppDetailResponse(itemMap);
                // With the discount flag set, the reduced price decides; for example selling
                // "1.99" reduced to "0.00" counts as free, because "0.00" parses to 0.
                String price = itemInfo.getAppDiscountFlag() ? itemInfo.getAppReducePrice() : itemInfo.getAppSellingPrice();
                // Any non-zero price ends the chain here, so only free apps reach the purchase
                // step.
                if (Double.parseDouble(price) != 0) {
                    Log.i("HerbA", "[HerbASearchActivity] It's paid app. (price : " + price + ")");
                    itemInfo.setDownloadStatus(-1);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
                HerbAReqParamEasyBuyPurchase param = new HerbAReqParamEasyBuyPurchase();
                param.mProductId = itemInfo.getAppProductId();
                param.mPkgId = itemInfo.getAppPackageId();
                // The amount is fixed at zero because the price check above lets only free apps
                // through.
                param.mPaymentAmountPrice = "0.0";
                SendChainRequest(HerbANetworkManager.ReqType.EASYBUY_PURCHASE, param, itemInfo.getIndex());
                break;
            }
            case EASYBUY_PURCHASE: {
                // The order id from the purchase reply must be stored before the download request,
                // which sends it back.
                itemInfo.setAppOrderId((String) itemMap.get("orderID"));
                HerbAReqParamDownload param = new HerbAReqParamDownload();
                param.mProductId = itemInfo.getAppProductId();
                param.mOrderId = itemInfo.getAppOrderId();
                // The device id is a random UUID that HerbAUtil makes once and keeps in the
                // "Setting" preferences.
                param.mDeviceId = HerbAUtil.getInstance().GetDeviceId(this);
                SendChainRequest(HerbANetworkManager.ReqType.DOWNLOAD, param, itemInfo.getIndex());
                break;
            }
            case DOWNLOAD: {
                // The reported size becomes the package's original size for the transfer record
                // built below.
                itemInfo.setAppSize((String) itemMap.get("contentsSize"));
                HerbAPkgInfo fileInfo = new HerbAPkgInfo();
                fileInfo.mPkgName = itemInfo.getAppName();
                fileInfo.mPkgId = itemInfo.getAppPackageId();
                fileInfo.mProductId = itemInfo.getAppProductId();
                fileInfo.mVersion = itemInfo.getAppVer();
                fileInfo.mOriginalPkgSize = itemInfo.getAppSize();
                fileInfo.mSellerName = itemInfo.getAppSellerName();
                fileInfo.mRating = itemInfo.getAppRating();
                // The transfer reports to the shared mPkgHandler instead of a per-row handler, so
                // its replies are matched to rows by product id.
                HerbANetworkManager.GetInstance().SendPkgRequest(mPkgHandler, (String) itemMap.get("downLoadURI"), fileInfo);
                break;
            }
            // This screen never sends the other request types through the chain.
            default:
                break;
        }
    }

    /** Package transfer replies: arg1 0 progress, 1 done, with the product id in obj */
    private Handler mPkgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A message with no product id skips the loop entirely; every row with a matching
            // product id is updated, not only the first.
            for (int i = 0; msg.obj != null && i < mAdapter.getCount(); i++) {
                HerbAItemInfo itemInfo = mAdapter.getItem(i);
                if (msg.obj.equals(itemInfo.getAppProductId())) {
                    // Done (arg1 1) returns the row to -1 and sets install status 0; a progress
                    // message stores arg1 itself, so arg1 0 sets status 0.
                    itemInfo.setDownloadStatus(msg.arg1 == 1 ? -1 : msg.arg1);
                    if (msg.arg1 == 1) {
                        itemInfo.setInstallStatus(0);
                    }
                    mAdapter.notifyDataSetChanged();
                    // List children exist only for visible rows, so row 12 with row 10 first
                    // visible is child 2; a row off screen gives null and only its bar update is
                    // skipped.
                    View row = mListView.getChildAt(i - mListView.getFirstVisiblePosition());
                    if (row != null) {
                        ((ProgressBar) row.findViewById(R.id.progressBar)).setProgress(msg.arg2);
                    }
                }
            }
        }
    };
}
