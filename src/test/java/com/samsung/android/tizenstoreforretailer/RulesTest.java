/*
 * Checks the lower layers the screens rely on, called directly without opening an activity. These
 * are the network manager's XML parsing and requests, the package manager's folder listing,
 * version check and removal, row reuse in the two list adapters, and the package and icon worker
 * threads. Requests report back through recorder, a Handler that copies each message into replies.
 * Tests poll replies with waitFor, then read arg1, arg2 and obj.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Adapter.HerbAShareListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAReqParamSearchProductList;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on: the store's XML both ways, the package folder, rows, and the worker threads */
public class RulesTest extends AppTestBase {
    /**
     * Copies of each message recorder receives, in arrival order; a copy is kept because the
     * looper recycles the original after handleMessage returns.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, so handleMessage
     * runs on the test's thread.
     */
    private final Handler recorder = new Handler() {
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Test
    public void responseXmlGivesOneMapPerRecordAndNullOnError() {
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        // Each list element becomes one map keyed by its value children's name attributes, with
        // entities such as &amp; decoded in the values.
        List<Map<String, Object>> maps = netMgr.RespXmlParser("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
                + "<list><value name=\"productID\">000000101</value><value name=\"productName\">M&amp;A</value></list>"
                + "<list><value name=\"orderID\">ORD7</value></list></response>");
        assertEquals(2, maps.size());
        assertEquals("000000101", maps.get(0).get("productID"));
        assertEquals("M&A", maps.get(0).get("productName"));
        assertEquals("ORD7", maps.get(1).get("orderID"));

        // A response with no records gives an empty list, while one with an errorCode attribute
        // gives null, so callers can tell the two apart.
        assertTrue(netMgr.RespXmlParser("<response></response>").isEmpty());
        assertNull(netMgr.RespXmlParser("<response errorCode=\"3001\"><errorString>no</errorString></response>"));
    }

    @Test
    public void requestXmlEscapesValuesTheStoreReads() {
        // setStorePrefs("404") stores the settings the request reads. The keyword holds <, & and a
        // quote, which the request must escape for the store to parse it and answer.
        setStorePrefs("404");
        HerbAReqParamSearchProductList param = new HerbAReqParamSearchProductList();
        param.mKeyword = "Maps <&\"";
        HerbANetworkManager.GetInstance().SendXmlRequest(recorder, HerbANetworkManager.ReqType.SEARCH_PRODUCT_LIST, param, 7);
        waitFor("the reply", () -> !replies.isEmpty());

        // On success arg1 is 1, arg2 echoes the 7 passed in, and obj holds the response text,
        // which parses to an empty list rather than null.
        assertEquals(1, replies.get(0).arg1);
        assertEquals(7, replies.get(0).arg2);
        List<Map<String, Object>> maps = HerbANetworkManager.GetInstance().RespXmlParser(replies.get(0).obj.toString());
        assertNotNull(maps);
        assertTrue(maps.isEmpty());
    }

    @Test
    public void failedRequestsNameWhatTheyWereFor() {
        // The country URL points at a path with nothing behind it, so both requests below fail.
        HerbAUtil.getInstance().getSharedPreferences("Setting", Activity.MODE_PRIVATE).edit()
                .putString("countryURL", "https://country-search.example/gone").commit();
        HerbANetworkManager.GetInstance().SendXmlRequest(recorder, HerbANetworkManager.ReqType.SEARCH_PRODUCT_LIST, new HerbAReqParamSearchProductList(), 7);
        HerbANetworkManager.GetInstance().SendPkgRequest(recorder, "https://country-search.example/pkg/org.tizen.gone.tpk", pkgInfo("org.tizen.gone", "000000199"));
        waitFor("both failures", () -> replies.size() == 2);

        // A failed XML request reports arg1 0 with its arg2, and a failed package request reports
        // arg1 2 with the product id in obj, so each failure names its request.
        assertTrue(replies.stream().anyMatch(msg -> msg.arg1 == 0 && msg.arg2 == 7));
        assertTrue(replies.stream().anyMatch(msg -> msg.arg1 == 2 && "000000199".equals(msg.obj)));
    }

    @Test
    public void packageFolderListsChecksVersionsAndRemoves() throws Exception {
        // The listing reads the .pkginfo beside the .tmp; realContentsSize is the store file's
        // length as a decimal string.
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        List<Map<String, Object>> list = HerbAPackageManager.GetDownloadedPackageList();
        assertEquals(1, list.size());
        assertEquals("org.tizen.mapslite", list.get(0).get("pkgId"));
        assertEquals("000000101", list.get(0).get("productId"));
        assertEquals("Tizen Seller", list.get(0).get("sellerName"));
        assertEquals(Long.toString(storeFile("pkg", "org.tizen.mapslite.tpk").length()), list.get(0).get("realContentsSize"));

        // The check returns 0 when the asked version matches the stored one, 1 for 1.1.0 against a
        // stored 1.0.0, and 2 when no package with that id is stored.
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.0.0"));
        assertEquals(1, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
        assertEquals(2, HerbAPackageManager.CheckPackageValidation("org.tizen.other", "1.0.0"));

        // Removal takes the .tmp path and succeeds once; a second call on the same path returns
        // false.
        assertTrue(HerbAPackageManager.RemoveDownloadedPackageList(tmp.getPath()));
        assertFalse(HerbAPackageManager.RemoveDownloadedPackageList(tmp.getPath()));
        assertTrue(HerbAPackageManager.GetDownloadedPackageList().isEmpty());
    }

    @Test
    public void listingAndCheckingPackagesLeaveNoInfoFileOpen() throws Exception {
        putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        HerbAPackageManager.GetDownloadedPackageList();
        assertFalse(infoFileOpen());
        HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.0.0");
        assertFalse(infoFileOpen());
    }

    /** Whether this process holds a .pkginfo file open */
    private static boolean infoFileOpen() {
        // Each entry under /proc/self/fd is a symbolic link to an open file, so reading the link
        // gives its path; this relies on a Linux-style /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; the read then
                // throws and that entry is skipped.
                if (Files.readSymbolicLink(fd.toPath()).toString().endsWith(".pkginfo")) {
                    return true;
                }
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void rowWithBadSizeShowsNoSize() {
        ArrayList<HerbAItemInfo> items = new ArrayList<>();
        // An empty, a non-numeric and a null size must each render as an empty size text.
        for (String size : new String[]{"", "abc", null}) {
            HerbAItemInfo item = new HerbAItemInfo(new HashMap<String, Object>());
            item.setAppName("App");
            item.setAppSize(size);
            items.add(item);
        }
        HerbAListViewAdapter adapter = new HerbAListViewAdapter(RuntimeEnvironment.getApplication(), R.layout.app_item, items);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < items.size(); i++) {
            TextView size = adapter.getView(i, null, parent).findViewById(R.id.text_app_size);
            assertEquals("", size.getText().toString());
        }
    }

    @Test
    public void rowReusedForAFailedDownloadDropsTheOldStatus() {
        ArrayList<HerbAItemInfo> items = new ArrayList<>();
        for (int status : new int[]{1, 2}) {
            HerbAItemInfo item = new HerbAItemInfo(new HashMap<String, Object>());
            item.setAppName("App");
            item.setDownloadStatus(status);
            items.add(item);
        }
        HerbAListViewAdapter adapter = new HerbAListViewAdapter(RuntimeEnvironment.getApplication(), R.layout.app_item, items);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Item 1 reuses the row built for item 0 (status 1); status 2 must leave the status text
        // empty rather than keep the old text.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals("", ((TextView) row.findViewById(R.id.text_app_status)).getText().toString());
    }

    @Test
    public void shareRowReusedForAValidAppShowsItsDetails() {
        ArrayList<HerbAItemInfo> items = new ArrayList<>();
        // The first row is built for an invalid app and reused for a valid one; the reused row
        // must show seller and status again and hide the reason, even though both items carry a
        // cause text.
        for (boolean valid : new boolean[]{false, true}) {
            HerbAItemInfo item = new HerbAItemInfo(new HashMap<String, Object>());
            item.setAppName("App");
            item.setIsValidApp(valid);
            item.setInValidCause("Insufficient storage space.");
            items.add(item);
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        HerbAShareListViewAdapter adapter = new HerbAShareListViewAdapter(activity, items);
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.TextView_SellerName).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.TextView_Status).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.TextView_Unable_Reason).getVisibility());
    }

    @Test
    public void cancelledQueuedPackageIsNotDownloaded() {
        HerbAUtil.getInstance().initializeUtil();
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        // Two packages are queued and the second is cancelled before its turn. The first must
        // arrive at full length, and runFor(1500) after it gives a still-queued second package
        // time to appear.
        netMgr.SendPkgRequest(recorder, "http://country-search.example/pkg/org.tizen.wordpuzzle.tpk", pkgInfo("org.tizen.wordpuzzle", "000000105"));
        netMgr.SendPkgRequest(recorder, "http://country-search.example/pkg/org.tizen.mapslite.tpk", pkgInfo("org.tizen.mapslite", "000000101"));
        netMgr.CancelPkgRequest("org.tizen.mapslite");

        File done = new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.wordpuzzle.pkginfo");
        waitFor("the first package", done::exists);
        runFor(1500);
        assertFalse(new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.mapslite.tmp").exists());
        assertEquals(storeFile("pkg", "org.tizen.wordpuzzle.tpk").length(), new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.wordpuzzle.tmp").length());
    }

    @Test
    public void iconThreadKeepsWorkingAfterAFailedIcon() {
        HerbAUtil.getInstance().initializeUtil();
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        // A missing icon reports arg1 0. A later request on the same icon thread must still
        // succeed with arg1 1 and a file as long as the store's.
        netMgr.SendImgRequest(recorder, "http://country-search.example/img/missing.png", "missing.png");
        waitFor("the failure", () -> replies.size() == 1);
        assertEquals(0, replies.get(0).arg1);

        netMgr.SendImgRequest(recorder, "http://country-search.example/img/org.tizen.mapslite.png", "org.tizen.mapslite.png");
        waitFor("the icon", () -> replies.size() == 2);
        assertEquals(1, replies.get(1).arg1);
        assertEquals(storeFile("img", "org.tizen.mapslite.png").length(), new File(HerbAUtil.getInstance().GetImgPath(), "org.tizen.mapslite.png").length());
    }

    /**
     * Builds the package info a download needs: version fixed at 1.0.0, and size taken from the
     * store's .tpk length as a decimal string.
     */
    private static HerbAPkgInfo pkgInfo(String pkgId, String productId) {
        HerbAPkgInfo info = new HerbAPkgInfo();
        info.mPkgId = pkgId;
        info.mProductId = productId;
        info.mVersion = "1.0.0";
        info.mOriginalPkgSize = Long.toString(storeFile("pkg", pkgId + ".tpk").length());
        return info;
    }
}
