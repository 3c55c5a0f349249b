/*
 * Robolectric tests of the update list screen. Each test builds HerbAUpdateListActivity from an
 * "AppList" extra of rows that are checked, not valid and marked as needing an update, all
 * pointing at a package file saved by putLocalPackage. It then selects rows and presses the update
 * action, either the menu item or a row's own button, and waits until the screen starts another
 * activity. The tests then check the outcome through HerbAPackageManager.CheckPackageValidation at
 * the newer version. In some tests a passed-over row, a scroll or a second button press comes
 * first.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAUpdateListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAWiFiDirectActivity;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Updating apps whose store version differs, then on to Wi-Fi Direct */
public class UpdateListTest extends AppTestBase {
    /** A checked Downloaded row that the share check found outdated */
    private static HerbAItemInfo outdated(File tmp) {
        HerbAItemInfo item = new HerbAItemInfo(new HashMap<String, Object>());
        item.setAppProductId("000000101");
        item.setAppName("Maps Lite");
        item.setAppPackageId("org.tizen.mapslite");
        item.setAppVer("1.0.0");
        // The size is the local file's byte count as a decimal string, so a 2048-byte file gives
        // "2048".
        item.setAppSize(Long.toString(tmp.length()));
        item.setPkgPath(tmp.getPath());
        item.setChecked(true);
        // This is the state the update must change: the first test reads the forwarded row and
        // expects getIsValidApp() to be true.
        item.setIsValidApp(false);
        item.setNeedUpdate(true);
        return item;
    }

    @Test
    public void checkedAppsUpdateThenWiFiDirectOpens() throws Exception {
        setStorePrefs("404");
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        ArrayList<HerbAItemInfo> apps = new ArrayList<>();
        apps.add(outdated(tmp));
        HerbAUpdateListActivity activity = Robolectric.buildActivity(HerbAUpdateListActivity.class,
                new Intent().putExtra("AppList", apps)).setup().get();
        ListView list = activity.findViewById(R.id.listview_app_list);

        clickMenu(activity, R.id.menu_update_apps_update);
        // Both presses come before any tap on a row, and the assertion below expects the selection
        // prompt whatever setChecked(true) put on the row.
        clickMenu(activity, R.id.menu_update_apps_update);
        assertEquals("Please, select update app", ShadowToast.getTextOfLatestToast());

        tapRow(list, 0);
        clickMenu(activity, R.id.menu_update_apps_update);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HerbAWiFiDirectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((HerbAItemInfo) ((List<?>) next.getSerializableExtra("AppList")).get(0)).getIsValidApp());
        // The local file that held the 1.0.0 package must now hold exactly the bytes of the
        // store's org.tizen.mapslite.tpk.
        assertArrayEquals(Files.readAllBytes(storeFile("pkg", "org.tizen.mapslite.tpk").toPath()), Files.readAllBytes(tmp.toPath()));
        // The check uses 1.1.0, not the row's 1.0.0, and must give 0 once the update is done.
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
        // After starting the Wi-Fi Direct screen, the update screen must have called finish.
        assertTrue(activity.isFinishing());
    }

    /** The same row for another product */
    private static HerbAItemInfo outdated(File tmp, String productId, String pkgId) {
        // Only the product and package ids change; the row keeps Maps Lite's name, version 1.0.0
        // and the same local file.
        HerbAItemInfo item = outdated(tmp);
        item.setAppProductId(productId);
        item.setAppPackageId(pkgId);
        return item;
    }

    private static HerbAUpdateListActivity open(HerbAItemInfo... apps) {
        setStorePrefs("404");
        // The rows go in as a java.util.ArrayList, the same type the first test passes as
        // "AppList".
        return Robolectric.buildActivity(HerbAUpdateListActivity.class,
                new Intent().putExtra("AppList", new ArrayList<>(Arrays.asList(apps)))).setup().get();
    }

    /** Checks the first rows, presses UPDATE and waits for the Wi-Fi Direct screen */
    private static void updateRows(HerbAUpdateListActivity activity, int rows) {
        ListView list = activity.findViewById(R.id.listview_app_list);
        // Rows are tapped in order from 0, so rows = 2 selects the first two rows.
        for (int i = 0; i < rows; i++) {
            tapRow(list, i);
        }
        clickMenu(activity, R.id.menu_update_apps_update);
        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void paidAppIsLeftAndTheNextOneUpdates() throws Exception {
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        // Row 0 carries product 000000104 and row 1 is the Maps Lite row; only Maps Lite is
        // asserted, so the first row must not keep the second from updating.
        updateRows(open(outdated(tmp, "000000104", "org.tizen.prophotoeditor"), outdated(tmp)), 2);
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
    }

    @Test
    public void productTheStoreNoLongerHasIsLeftAndTheNextOneUpdates() throws Exception {
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        // The order is the same with product 000000199 first, and again only the update of the
        // Maps Lite row after it is asserted.
        updateRows(open(outdated(tmp, "000000199", "org.tizen.gone"), outdated(tmp)), 2);
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
    }

    @Test
    public void updateFinishedOffScreenStillEndsTheScreen() throws Exception {
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        // Eight copies of the same row are made, but only row 0 is selected, and the list is moved
        // to row 7 while the update runs.
        HerbAItemInfo[] apps = new HerbAItemInfo[8];
        for (int i = 0; i < apps.length; i++) {
            apps[i] = outdated(tmp);
        }
        HerbAUpdateListActivity activity = open(apps);
        ListView list = activity.findViewById(R.id.listview_app_list);
        tapRow(list, 0);
        clickMenu(activity, R.id.menu_update_apps_update);
        list.setSelection(apps.length - 1);
        // Idling the main looper lets the move to the last row take effect before the wait, so the
        // update has to finish with row 0 scrolled away.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void secondRowButtonWaitsForTheFirstUpdate() throws Exception {
        File tmp = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        File cricket = putLocalPackage("000000102", "Cricket Manager", "org.tizen.cricketmanager", "2.0.0");
        HerbAItemInfo second = outdated(cricket, "000000102", "org.tizen.cricketmanager");
        // The helper sets 1.0.0 from the Maps Lite row, so the version is put back to 2.0.0 to
        // match the file saved for this package.
        second.setAppVer("2.0.0");
        HerbAUpdateListActivity activity = open(outdated(tmp), second);
        ListView list = activity.findViewById(R.id.listview_app_list);
        // A ListView has no child views until it is laid out, so without this getChildAt below
        // would return null.
        layOut(list);
        list.getChildAt(0).findViewById(R.id.button_download).performClick();
        // The second button is pressed right after the first, with no wait in between, and both
        // packages must still end at their new versions, 1.1.0 and 2.0.3.
        list.getChildAt(1).findViewById(R.id.button_download).performClick();
        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.cricketmanager", "2.0.3"));
    }
}
