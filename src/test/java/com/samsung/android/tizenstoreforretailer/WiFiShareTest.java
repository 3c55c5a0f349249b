/*
 * Robolectric tests of the Wi-Fi Direct screen and the share screen that follows it. Before each
 * test two packages are saved locally, and downloadedList turns HerbAPackageManager's saved
 * entries into the rows both screens take as an intent extra, sorted by pkgId. The scan tests
 * steer HerbAWiFiDirectActivity through shadowed Wi-Fi and connectivity state, broadcasts and the
 * peer list in ShadowWifiP2pManagerPeers, until a P2P connection broadcast starts
 * HerbAShareActivity. The share tests start a TizenPhone thread that receives in the background,
 * open the share screen, and then check the phone's fields and folder and the screen's rows and
 * texts. share() sets the sharing flag, which is what makes the @After step wait.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAShareActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAWiFiDirectActivity;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm.HerbAWiFiDirectReceiver;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubs.ShadowWifiP2pManagerPeers;
import stubs.TizenPhone;

/** Finding and connecting a Wi-Fi Direct peer, and sending the packages to the Tizen phone */
public class WiFiShareTest extends AppTestBase {
    /**
     * These are the pkgIds of the two packages saved before each test. "org.tizen.c…" sorts before
     * "org.tizen.d…", so downloadedList puts Cricket at row 0 and Horoscope at row 1, the order
     * the tests index and assert.
     */
    private static final String CRICKET = "org.tizen.cricketmanager";
    private static final String HOROSCOPE = "org.tizen.dailyhoroscope";

    private Context app;
    private boolean sharing;
    /**
     * This holds the phone's receiving thread from the last share() call; waitForThePhone polls it
     * until it is no longer alive.
     */
    private Thread phoneThread;

    @Before
    public void putTwoPackages() throws Exception {
        app = RuntimeEnvironment.getApplication();
        putLocalPackage("000000102", "Cricket Manager", CRICKET, "2.0.3");
        putLocalPackage("000000103", "Daily Horoscope", HOROSCOPE, "1.4.2");
    }

    /** The share thread is one for the whole JVM: let its session end before the next test offers it work */
    @After
    public void letTheShareSessionEnd() {
        if (sharing) {
            // This waits for the HerbA log line that the share side writes on ResetInternalData().
            waitFor("the share session to end", () -> ShadowLog.getLogsForTag("HerbA").stream()
                    .anyMatch(log -> log.msg.equals("[HerbASocketCommPkg] ResetInternalData()")));
            runFor(500); // after a failed check the thread also returns; let it end so the next share starts a new one
        }
    }

    /** The checked list as the Downloaded tab builds it from the saved packages, by pkgId */
    private static ArrayList<HerbAItemInfo> downloadedList() {
        ArrayList<HerbAItemInfo> list = new ArrayList<>();
        // Each entry from GetDownloadedPackageList becomes one row; the map values are cast to
        // String, so an entry missing a key leaves that field null.
        for (Map<String, Object> map : HerbAPackageManager.GetDownloadedPackageList()) {
            String pkgId = (String) map.get("pkgId");
            HerbAItemInfo item = new HerbAItemInfo(map);
            item.setAppProductId((String) map.get("productId"));
            item.setAppName((String) map.get("pkgName"));
            item.setAppVer((String) map.get("version"));
            item.setAppPackageId(pkgId);
            // Paths are rebuilt from the pkgId. For CRICKET the package is GetPkgPath() +
            // "/org.tizen.cricketmanager.tmp" and the icon is GetImgPath() +
            // "/org.tizen.cricketmanager.png", the same files assertStored compares.
            item.setPkgPath(HerbAUtil.getInstance().GetPkgPath() + "/" + pkgId + ".tmp");
            item.setAppImgFullPath(HerbAUtil.getInstance().GetImgPath() + "/" + pkgId + ".png");
            item.setAppSellerName((String) map.get("sellerName"));
            item.setAppRating((String) map.get("averageRating"));
            item.setAppSize((String) map.get("realContentsSize"));
            list.add(item);
        }
        // Sorting makes the row order independent of the order GetDownloadedPackageList returns.
        Collections.sort(list, Comparator.comparing(HerbAItemInfo::getAppPackageId));
        return list;
    }

    private HerbAWiFiDirectActivity openWiFiDirect() {
        Intent intent = new Intent(app, HerbAWiFiDirectActivity.class).putExtra("AppList", downloadedList());
        return Robolectric.buildActivity(HerbAWiFiDirectActivity.class, intent).setup().get();
    }

    private void setWifiNetwork(NetworkInfo.State state, DetailedState detailed) {
        // This replaces the shadow's TYPE_WIFI network info; the arguments are detailed state,
        // type, subtype 0, available true and state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers broadcasts through the main looper, so idling it runs the receivers
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String peerName(ListView peers) {
        layOut(peers);
        // This returns null while the list has no rows, so waitFor keeps polling instead of
        // failing on getChildAt(0).
        return peers.getChildCount() == 0 ? null : ((TextView) peers.getChildAt(0).findViewById(R.id.TextView_PeerName)).getText().toString();
    }

    @Test
    public void scanTurnsWifiOnFindsPeerAndConnects() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts off and the network disconnected, so Scan first has to turn Wi-Fi on.
        wifi.setWifiEnabled(false);
        setWifiNetwork(NetworkInfo.State.DISCONNECTED, DetailedState.DISCONNECTED);
        HerbAWiFiDirectActivity activity = openWiFiDirect();

        findButton(activity, "Scan").performClick();
        assertTrue(wifi.isWifiEnabled());
        // Scan turns Wi-Fi on but does not start discovery yet; discovery starts only after the
        // connected network is reported by the CONNECTIVITY_ACTION broadcast below.
        assertFalse(ShadowWifiP2pManagerPeers.discovering);

        setWifiNetwork(NetworkInfo.State.CONNECTED, DetailedState.CONNECTED);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ShadowWifiP2pManagerPeers.discovering);

        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Galaxy Z1";
        phone.deviceAddress = "02:00:00:00:01:00";
        ShadowWifiP2pManagerPeers.setPeers(phone);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ListView peers = activity.findViewById(R.id.device_scan_list_view);
        // The peer list fills asynchronously, so the test polls for the name instead of reading it
        // once.
        waitFor("the peer in the list", () -> "Galaxy Z1".equals(peerName(peers)));
        assertEquals(View.VISIBLE, peers.getVisibility());

        // a refused connect is reported, which shows the tap asked for one; the retry goes through
        ((ShadowWifiP2pManager) Shadow.extract(app.getSystemService(WifiP2pManager.class))).setNextActionFailure(WifiP2pManager.BUSY);
        tapRow(peers, 0);
        assertEquals("Connect failed. Retry.", ShadowToast.getTextOfLatestToast());
        tapRow(peers, 0);
        // The count stays at 1, so the second tap showed no failure toast.
        assertEquals(1, ShadowToast.shownToastCount());

        NetworkInfo p2p = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
        // A connected P2P NetworkInfo in the connection-changed broadcast is what starts the share
        // screen here.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(HerbAShareActivity.class.getName(), share.getComponent().getClassName());
        List<HerbAItemInfo> sent = (List<HerbAItemInfo>) share.getSerializableExtra("LastAppList");
        // The share screen gets the rows in downloadedList order, Cricket then Horoscope.
        assertEquals(Arrays.asList(CRICKET, HOROSCOPE), Arrays.asList(sent.get(0).getAppPackageId(), sent.get(1).getAppPackageId()));
    }

    @Test
    public void stopStopsTheScan() {
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        HerbAWiFiDirectActivity activity = openWiFiDirect();
        findButton(activity, "Scan").performClick();
        // With Wi-Fi already on, Scan starts discovery at once and hides its own button.
        assertTrue(ShadowWifiP2pManagerPeers.discovering);
        assertEquals(View.GONE, activity.findViewById(R.id.button_scan).getVisibility());

        findButton(activity, "Stop").performClick();
        // Idling lets posted callbacks, such as the stop listener's success, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowWifiP2pManagerPeers.discovering);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_scan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_stop).getVisibility());
    }

    @Test
    public void scanAgainAfterStopListensWithOneReceiver() {
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        HerbAWiFiDirectActivity activity = openWiFiDirect();
        findButton(activity, "Scan").performClick();
        findButton(activity, "Stop").performClick();
        findButton(activity, "Scan").performClick();
        // Only HerbAWiFiDirectReceiver instances among the app's registered receivers are counted;
        // a second registration left in place after Stop would give 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof HerbAWiFiDirectReceiver).count());
    }

    /** A phone with the given free storage, and the Share screen serving it the two packages */
    private HerbAShareActivity share(TizenPhone phone) {
        // downloadedList is read at the time of the call, so it reflects any package files changed
        // earlier in the test.
        return share(phone, downloadedList());
    }

    private HerbAShareActivity share(TizenPhone phone, ArrayList<HerbAItemInfo> list) {
        // The flag is set before anything starts, so @After waits for the session even if building
        // the activity throws.
        sharing = true;
        // The phone's thread is started before the share screen is built.
        phoneThread = phone.receiveInBackground();
        Intent intent = new Intent(app, HerbAShareActivity.class).putExtra("LastAppList", list);
        return Robolectric.buildActivity(HerbAShareActivity.class, intent).setup().get();
    }

    private static String text(HerbAShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowReason(HerbAShareActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview_share);
        layOut(list);
        // The reason is read from the row's view, so it needs the list laid out and the row among
        // its children.
        return ((TextView) list.getChildAt(position).findViewById(R.id.TextView_Unable_Reason)).getText().toString();
    }

    private static String cause(ListView list, int position) {
        // This reads the adapter item rather than the view, so it sees the cause without layout;
        // the storage test expects it to be empty, not null, until the reason is set.
        return ((HerbAItemInfo) list.getAdapter().getItem(position)).getInValidCause();
    }

    private void waitForDone(HerbAShareActivity activity) {
        // Both texts must match at once: "Complete" in the progress label and "Done" on the cancel
        // button.
        waitFor("Complete and Done", () -> "Complete".equals(text(activity, R.id.TextView_ProgressBarPercentage))
                && "Done".equals(text(activity, R.id.button_share_cancel)));
        // Waiting for the phone's thread as well means its fields and folder are final before they
        // are asserted.
        waitForThePhone();
    }

    private void waitForThePhone() {
        waitFor("the phone to finish", () -> !phoneThread.isAlive());
    }

    private static void assertStored(File phoneFolder, String pkgId) throws Exception {
        String pkg = HerbAUtil.getInstance().GetPkgPath() + "/" + pkgId + ".tmp";
        String img = HerbAUtil.getInstance().GetImgPath() + "/" + pkgId + ".png";
        // The phone keeps each package as <pkgId>.tpk and its icon as <pkgId>.png; both must be
        // byte-equal to the local .tmp and .png.
        assertArrayEquals(Files.readAllBytes(new File(pkg).toPath()), Files.readAllBytes(new File(phoneFolder, pkgId + ".tpk").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(img).toPath()), Files.readAllBytes(new File(phoneFolder, pkgId + ".png").toPath()));
    }

    @Test
    public void shareSendsEveryPackageToThePhone() throws Exception {
        File folder = Files.createTempDirectory("phone").toFile();
        // The phone reports 1L << 30 bytes, that is 1073741824, of free storage.
        TizenPhone phone = new TizenPhone(folder, 1L << 30);
        HerbAShareActivity activity = share(phone);

        waitForDone(activity);
        assertEquals("success-android", phone.checkResult);
        assertEquals(Arrays.asList(CRICKET, HOROSCOPE), phone.received);
        assertStored(folder, CRICKET);
        assertStored(folder, HOROSCOPE);

        // Pressing Done must start the app list screen.
        findButton(activity, "Done").performClick();
        assertEquals(HerbAAppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appAlreadyOnThePhoneIsSkipped() throws Exception {
        File folder = Files.createTempDirectory("phone").toFile();
        // A version file holding 2.0.3, the same version saved locally for Cricket before each
        // test, marks it as already on the phone, so row 0 gets the reason and only Horoscope is
        // sent.
        Files.write(new File(folder, CRICKET + ".version").toPath(), "2.0.3".getBytes());
        TizenPhone phone = new TizenPhone(folder, 1L << 30);
        HerbAShareActivity activity = share(phone);

        waitForDone(activity);
        assertEquals("Current version exist among shared apps", rowReason(activity, 0));
        assertEquals(Arrays.asList(HOROSCOPE), phone.received);
        assertStored(folder, HOROSCOPE);
        assertFalse(new File(folder, CRICKET + ".tpk").exists());
    }

    @Test
    public void tooLittleStorageIsReported() throws Exception {
        File folder = Files.createTempDirectory("phone").toFile();
        // With only 1000 bytes free, the reason lands on row 1, the Horoscope row, and nothing is
        // written to the folder.
        TizenPhone phone = new TizenPhone(folder, 1000);
        HerbAShareActivity activity = share(phone);

        ListView list = activity.findViewById(R.id.listview_share);
        // The test waits for the adapter's cause first, then for the phone's thread, before
        // reading the row's text.
        waitFor("the storage reason", () -> !cause(list, 1).isEmpty());
        waitForThePhone();
        assertEquals("Insufficient storage space.", rowReason(activity, 1));
        assertEquals("storagelack", phone.checkResult);
        assertEquals(Collections.emptyList(), phone.received);
        assertEquals(0, folder.list().length);
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("HerbA").stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void missingInfoFileLeavesThePortToTheNextShare() throws Exception {
        // The list is built before the .pkginfo file is deleted, so the first share still holds
        // both rows and row 1 fails with "Internal Error".
        ArrayList<HerbAItemInfo> list = downloadedList();
        assertTrue(new File(HerbAUtil.getInstance().GetPkgPath(), HOROSCOPE + ".pkginfo").delete());
        HerbAShareActivity activity = share(new TizenPhone(Files.createTempDirectory("phone").toFile(), 1L << 30), list);
        waitFor("the internal error", () -> "Internal Error".equals(cause(activity.findViewById(R.id.listview_share), 1)));
        // This gives the failed session time to end, so the second share below starts a new one.
        runFor(500);

        TizenPhone phone = new TizenPhone(Files.createTempDirectory("phone").toFile(), 1L << 30);
        // The second share reads downloadedList after the deletion and must deliver only Cricket,
        // which shows the port was free again.
        waitForDone(share(phone));
        assertEquals(Arrays.asList(CRICKET), phone.received);
    }

    @Test
    public void phoneThatDropsTheConnectionLeavesThePortToTheNextShare() throws Exception {
        // This drives HerbANetworkManager directly with the Cricket package path and index 0, with
        // no share screen.
        HerbANetworkManager.GetInstance().SetInfoSharePkg(new Handler(), HerbAUtil.getInstance().GetPkgPath() + "/" + CRICKET + ".tmp", 0);
        HerbANetworkManager.GetInstance().StartSharePkg();
        waitFor("the share port", () -> logged("[HerbASocketCommPkg] Wait for connection..."));
        // A connection is opened and closed at once, so the session's peer sends nothing.
        new Socket("127.0.0.1", 62435).close();
        waitFor("the failed session", () -> logged("[HerbASocketCommPkg] Thread died !!!"));
        runFor(500);

        TizenPhone phone = new TizenPhone(Files.createTempDirectory("phone").toFile(), 1L << 30);
        waitForDone(share(phone));
        // A full share afterwards must still deliver both packages.
        assertEquals(Arrays.asList(CRICKET, HOROSCOPE), phone.received);
    }

    @Test
    public void appListLongerThanItsFieldStillSendsEveryApp() throws Exception {
        for (String letter : new String[]{"a", "b", "c"}) {
            // Three more packages share Cricket's product id and version, each with a pkgId of 10
            // + 1 + 160 = 171 characters: "org.tizen.", a letter, then 160 x's.
            putLocalPackage("000000102", "Cricket Manager", "org.tizen." + letter + "x".repeat(160), "2.0.3", CRICKET);
        }
        TizenPhone phone = new TizenPhone(Files.createTempDirectory("phone").toFile(), 1L << 30);
        waitForDone(share(phone));
        // The two packages from @Before plus these three give 5 received.
        assertEquals(5, phone.received.size());
    }
}
