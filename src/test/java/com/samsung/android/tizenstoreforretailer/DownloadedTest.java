/*
 * Drives the app list screen's first tab, the Downloaded list. Packages are placed in the package
 * folder before the activity opens. The tests then tap rows and click the delete and share menu
 * items, and read back the list adapter, the files, toasts, dialogs and the next started activity.
 * openWithTwoPackages must run before any check on the maps and cricket fields, since it is what
 * fills them. The share check runs in the background, so its results are polled with waitFor
 * rather than read at once.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAUpdateListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAWiFiDirectActivity;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;



/** The Downloaded tab, deleting packages and the share check */
public class DownloadedTest extends AppTestBase {
    /**
     * Package files written by openWithTwoPackages and checked on disk after a delete; they stay
     * null in tests that store packages another way or none at all.
     */
    private File maps;
    private File cricket;

    /**
     * Opens the app list and calls runFor(1500) before returning, so the Downloaded tab has time
     * to fill its rows before any test reads them.
     */
    private HerbAAppListActivity open() {
        HerbAAppListActivity activity = openAppList();
        runFor(1500);
        return activity;
    }

    /**
     * The list lives inside the view pager rather than directly on the activity; it is laid out
     * here so that getChildAt, which the tests use, has row views to return.
     */
    private ListView list(HerbAAppListActivity activity) {
        ListView list = (ListView) ((View) activity.findViewById(R.id.viewpager)).findViewById(R.id.listview_app_list);
        layOut(list);
        return list;
    }

    /**
     * Both packages are written before the activity opens, so the tab lists them from its first
     * load.
     */
    private HerbAAppListActivity openWithTwoPackages() throws Exception {
        maps = putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        cricket = putLocalPackage("000000102", "Cricket Manager", "org.tizen.cricketmanager", "2.0.3");
        return open();
    }

    @Test
    public void rowsShowSavedPackagesAndSelectModeComesAndGoes() throws Exception {
        HerbAAppListActivity activity = openWithTwoPackages();
        ListView list = list(activity);
        assertEquals(2, list.getCount());
        // The test does not fix the adapter's order, so the Maps Lite row is worked out from item
        // 0: if item 0 is Maps Lite the row is 0, otherwise 1, and 1 - mapsRow is the other row.
        int mapsRow = ((HerbAItemInfo) list.getAdapter().getItem(0)).getAppName().equals("Maps Lite") ? 0 : 1;
        View row = list.getChildAt(mapsRow);
        assertEquals("Maps Lite", ((TextView) row.findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("Tizen Seller", ((TextView) row.findViewById(R.id.text_seller_name)).getText().toString());
        // The size column shows the stored package size with two decimals and a kB unit.
        assertEquals("12.35 kB", ((TextView) row.findViewById(R.id.text_app_size)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayout_No_Apps).getVisibility());

        // Tapping a row enters select mode, which shows on the other row as a visible checkbox.
        tapRow(list, mapsRow);
        assertEquals(View.VISIBLE, list.getChildAt(1 - mapsRow).findViewById(R.id.checkBox_app_select).getVisibility());
        // The select-all checkbox sits in the action bar's custom view; clicking it also checks
        // the row that was not tapped.
        CheckBox all = activity.getSupportActionBar().getCustomView().findViewById(R.id.CheckBox_All);
        all.performClick();
        assertTrue(((HerbAItemInfo) list.getAdapter().getItem(1 - mapsRow)).getChecked());

        // Back leaves select mode and clears every check, so the list is laid out again before its
        // rows are read.
        activity.onBackPressed();
        layOut(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkBox_app_select).getVisibility());
        assertFalse(((HerbAItemInfo) list.getAdapter().getItem(0)).getChecked());
    }

    @Test
    public void noPackagesShowsTheNoAppsLayout() {
        // With no package files stored, the empty-state layout shows instead of rows.
        HerbAAppListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RelativeLayout_No_Apps).getVisibility());
    }

    @Test
    public void deleteRemovesCheckedPackagesAfterConfirming() throws Exception {
        HerbAAppListActivity activity = openWithTwoPackages();
        // Two clicks with nothing checked end in a toast asking for a checked package, not a
        // confirmation dialog.
        clickMenu(activity, R.id.menu_downloaded_delete);
        clickMenu(activity, R.id.menu_downloaded_delete);
        assertEquals("Please, Check PKG CheckBox!", ShadowToast.getTextOfLatestToast());

        ListView list = list(activity);
        int mapsRow = ((HerbAItemInfo) list.getAdapter().getItem(0)).getAppName().equals("Maps Lite") ? 0 : 1;
        // Only Maps Lite is checked; confirming the dialog's positive button deletes it, and
        // runFor(300) gives the deletion and list refresh time to finish.
        tapRow(list, mapsRow);
        clickMenu(activity, R.id.menu_downloaded_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(300);

        assertFalse(maps.exists());
        // A package has two files, the .tmp package and the .pkginfo beside it, found by swapping
        // the extension in the path; both must be gone while the other package is left whole.
        assertFalse(new File(maps.getPath().replace(".tmp", ".pkginfo")).exists());
        assertTrue(cricket.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cricket Manager", ((HerbAItemInfo) list.getAdapter().getItem(0)).getAppName());
    }

    @Test
    public void shareOfCurrentAppsGoesToWiFiDirectAndLogsStats() throws Exception {
        // Only one package is stored, so tapping row 0 checks it and sharing needs no update
        // prompt; the started activity is polled because the check runs in the background.
        putLocalPackage("000000102", "Cricket Manager", "org.tizen.cricketmanager", "2.0.3");
        HerbAAppListActivity activity = open();
        tapRow(list(activity), 0);
        clickMenu(activity, R.id.menu_downloaded_share);

        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HerbAWiFiDirectActivity.class.getName(), intent.getComponent().getClassName());
        // The checked apps travel to the Wi-Fi Direct screen as a serializable list extra named
        // AppList; one checked package gives size 1.
        assertEquals(1, ((List<?>) intent.getSerializableExtra("AppList")).size());
        // The share also writes a stats line with the device name, the package count and the
        // shared package id.
        waitFor("the stats", () -> statsLogged("$AppShare$DeviceName=robolectric$PkgCnt=1$PkgIds=org.tizen.cricketmanager||"));
    }

    @Test
    public void shareOfOutdatedAppAsksToUpdate() throws Exception {
        HerbAAppListActivity activity = openWithTwoPackages();
        // The first share click enters select mode; both rows are then checked, and the second
        // click starts the version check.
        clickMenu(activity, R.id.menu_downloaded_share);
        ListView list = list(activity);
        tapRow(list, 0);
        tapRow(list, 1);
        clickMenu(activity, R.id.menu_downloaded_share);

        // Maps Lite is stored at 1.0.0 and flagged as needing an update, so the check ends in an
        // AlertDialog; its positive button opens the update list instead of Wi-Fi Direct.
        waitFor("the update prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt.findViewById(android.R.id.message));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(300);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HerbAUpdateListActivity.class.getName(), intent.getComponent().getClassName());
        // Each item's NeedUpdate flag must equal whether it is Maps Lite, so Cricket Manager comes
        // through with the flag cleared.
        for (Object item : (List<?>) intent.getSerializableExtra("AppList")) {
            assertEquals(((HerbAItemInfo) item).getAppName().equals("Maps Lite"), ((HerbAItemInfo) item).getNeedUpdate());
        }
        // The stats line counts both checked packages.
        waitFor("the stats", () -> statsLogged("$AppShare$DeviceName=robolectric$PkgCnt=2$PkgIds="));
    }

    @Test
    public void shareWithNothingCheckedAsksForAnApp() throws Exception {
        HerbAAppListActivity activity = openWithTwoPackages();
        // Select mode and a second share click with nothing checked give a toast. A dialog was
        // shown during the attempt, since getLatestDialog is used without a null check, and it
        // must not be left showing.
        clickMenu(activity, R.id.menu_downloaded_share);
        clickMenu(activity, R.id.menu_downloaded_share);
        runFor(1500);
        assertEquals("Please, select share app", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowUncheckedWhileTheCheckRunsLeavesTheRepliesOnTheirApps() throws Exception {
        // Both rows are checked and the share check starts. After 1000 ms of main looper time its
        // dialog is cancelled and row 1 is unchecked while the check still runs. The update prompt
        // must still appear, so replies already under way must stay matched to their apps.
        HerbAAppListActivity activity = openWithTwoPackages();
        ListView list = list(activity);
        tapRow(list, 0);
        tapRow(list, 1);
        clickMenu(activity, R.id.menu_downloaded_share);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowDialog.getLatestDialog().cancel();
        tapRow(list, 1);
        waitFor("the update prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void recreatedViewListsEachPackageOnce() throws Exception {
        // Detaching and reattaching the tab rebuilds its view; after the reload the list must hold
        // two rows, not four, so reloading must not add to the old items.
        HerbAAppListActivity activity = openWithTwoPackages();
        Fragment tab = activity.GetFragment(0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        runFor(1500);
        assertEquals(2, ((ListView) tab.getView().findViewById(R.id.listview_app_list)).getCount());
    }
}
