/*
 * Exercises the app list's second tab, which shows the store's product set marked against the
 * local package folder. The @Before step stores two packages, selects tab 1 and waits until a
 * five-row list and an icon file in the image folder are both present. Tests then reach that list
 * through list(), click its rows' download buttons or the menu, and poll for .pkginfo files, row
 * status text and stats lines.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbADownloadedFragment;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;


/** The App list's Recommended tab and downloads from it */
public class RecommendedTest extends AppTestBase {
    /**
     * Cached by list(), and still null until a matching list has been found.
     */
    private HerbAAppListActivity activity;
    private ListView list;

    @Before
    public void openRecommendedTab() throws Exception {
        // The two stored packages give some store rows an Update or Downloaded state instead of
        // Download.
        putLocalPackage("000000101", "Maps Lite", "org.tizen.mapslite", "1.0.0");
        putLocalPackage("000000103", "Daily Horoscope", "org.tizen.dailyhoroscope", "1.4.2");
        activity = openAppList();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals("Downloaded", tabs.getTabAt(0).getText());
        assertEquals("Recommended", tabs.getTabAt(1).getText());

        tabs.getTabAt(1).select();
        // The wait ends only when five rows are listed and an icon has been saved, so every test
        // starts with the product set and its images loaded.
        waitFor("the product set", () -> list() != null && list().getCount() == 5 && new File(HerbAUtil.getInstance().GetImgPath(), "org.tizen.wordpuzzle.png").exists());
    }

    /**
     * A null result from findList is not cached, so while the tab is still loading each call
     * searches again; once found, the list is reused.
     */
    private ListView list() {
        if (list == null) {
            list = findList();
        }
        return list;
    }

    /** The Recommended tab's list: the one whose adapter lists the store's apps */
    private ListView findList() {
        // An empty list or one without an adapter is skipped before item 0 is cast, and item 0
        // must carry a non-null image URL.
        return (ListView) findView(activity.findViewById(R.id.viewpager), v -> v instanceof ListView
                && ((ListView) v).getAdapter() != null && ((ListView) v).getCount() > 0
                && ((HerbAItemInfo) ((ListView) v).getAdapter().getItem(0)).getAppImgUrl() != null);
    }

    /**
     * Lays the list out before every lookup so that getChildAt reflects the current items and
     * statuses.
     */
    private View row(int position) {
        layOut(list());
        return list().getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheStoreProductSetAndLocalState() {
        assertEquals("Maps Lite", text(0, R.id.text_app_name));
        assertEquals("Lite Apps Studio", text(0, R.id.text_seller_name));
        // The rating text ends with a bar separator and a space.
        assertEquals("4.5 | ", text(0, R.id.TextView_rating));
        assertEquals("12.35 kB", text(0, R.id.text_app_size));
        assertEquals("Update", text(0, R.id.text_app_status));
        assertEquals("Download", text(1, R.id.text_app_status));
        assertEquals("Downloaded", text(2, R.id.text_app_status));
        // A row already downloaded hides its download button.
        assertEquals(View.GONE, row(2).findViewById(R.id.button_download).getVisibility());
    }

    @Test
    public void freeAppDownloadsWholeAndPaidAppIsNotBought() throws Exception {
        // Row 1 is a free app. Its download writes a .tmp that is byte for byte the store's .tpk,
        // then a .pkginfo, and the row turns to Downloaded.
        row(1).findViewById(R.id.button_download).performClick();
        File tmp = new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.cricketmanager.tmp");
        waitFor("the package", () -> new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.cricketmanager.pkginfo").exists()
                && "Downloaded".equals(text(1, R.id.text_app_status)));
        assertArrayEquals(Files.readAllBytes(storeFile("pkg", "org.tizen.cricketmanager.tpk").toPath()), Files.readAllBytes(tmp.toPath()));
        waitFor("the stats", () -> statsLogged("$AppDl$DeviceName=robolectric$PkgId=org.tizen.cricketmanager"));

        // Row 3 is a paid app. Clicking it fetches its detail, which sets the selling price, but
        // it is never marked purchased, and no .tmp appears even after runFor(2000).
        HerbAItemInfo paid = (HerbAItemInfo) list().getAdapter().getItem(3);
        row(3).findViewById(R.id.button_download).performClick();
        waitFor("the paid app's detail", () -> paid.getAppSellingPrice() != null);
        runFor(2000);
        assertFalse(paid.IsPurchased());
        assertFalse(new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.prophotoeditor.tmp").exists());
    }

    @Test
    public void selectedRowsDownloadAndCancelAllStopsTheQueue() throws Exception {
        // Rows 1 and 4 are checked. The first menu click starts their downloads and the second
        // cancels all, so only the first package finishes, and 5000 more ms pass without row 4's
        // .tmp appearing.
        tapRow(list(), 1);
        tapRow(list(), 4);
        clickMenu(activity, R.id.menu_recommended_download);
        clickMenu(activity, R.id.menu_recommended_download);

        File first = new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.cricketmanager.pkginfo");
        waitFor("the first package", first::exists);
        runFor(5000);
        assertFalse(new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.wordpuzzle.tmp").exists());
    }

    @Test
    public void fragmentOfTheAskedTabComesBack() {
        // GetFragment(0) returns the Downloaded fragment even while tab 1 is selected.
        assertTrue(activity.GetFragment(0) instanceof HerbADownloadedFragment);
    }

    private boolean downloaded(String pkgId) {
        return new File(HerbAUtil.getInstance().GetPkgPath(), pkgId + ".pkginfo").exists();
    }

    @Test
    public void paidAppEndsItsTurnAndTheNextAppDownloads() {
        // The paid row is queued first. Its turn must end, leaving download status -1 on its item,
        // so that free row 1, queued behind it, still completes.
        row(3).findViewById(R.id.button_download).performClick();
        row(1).findViewById(R.id.button_download).performClick();
        waitFor("the free package", () -> downloaded("org.tizen.cricketmanager"));
        assertEquals(-1, ((HerbAItemInfo) list().getAdapter().getItem(3)).getDownloadStatus());
    }

    @Test
    public void productTheStoreNoLongerHasEndsItsTurnAndTheNextAppDownloads() {
        ((HerbAItemInfo) list().getAdapter().getItem(1)).setAppProductId("000000199");
        row(1).findViewById(R.id.button_download).performClick();
        row(4).findViewById(R.id.button_download).performClick();
        waitFor("the next package", () -> downloaded("org.tizen.wordpuzzle"));
    }

    @Test
    public void downloadFinishedOffScreenLetsTheNextAppStart() {
        // Row 1 starts downloading, then the list scrolls to row 4, so row 1 may finish while off
        // screen. Row 4's view index is 4 minus the first visible position; if position 2 is
        // first, it is child 2.
        list().getChildAt(1).findViewById(R.id.button_download).performClick();
        list().setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        list().getChildAt(4 - list().getFirstVisiblePosition()).findViewById(R.id.button_download).performClick();
        waitFor("the next package", () -> downloaded("org.tizen.wordpuzzle"));
    }
}
