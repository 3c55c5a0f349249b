package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Manager.HerbAPackageManager;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAPkgInfo;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StoreServer;

/** Starts the store stand-in and gives the tests a way to wait for the app's worker threads. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String STORE_URL = "https://country-search.example/store.as";

    @BeforeClass
    public static void startStore() {
        StoreServer.start();
    }

    /** Runs the main looper and its clock until the condition holds, as the device would while threads answer */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for things that must not happen */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("nothing", () -> System.currentTimeMillis() > end);
    }

    /** Puts a package from the store's data folder into the app's package folder, as a finished download does */
    public static File putLocalPackage(String productId, String name, String pkgId, String version) throws Exception {
        return putLocalPackage(productId, name, pkgId, version, pkgId);
    }

    /** The same, with the package and icon of the store's fromPkgId */
    public static File putLocalPackage(String productId, String name, String pkgId, String version, String fromPkgId) throws Exception {
        HerbAUtil.getInstance().initializeUtil();
        File download = new File(HerbAUtil.getInstance().GetPkgPath(), pkgId + ".download");
        Files.copy(storeFile("pkg", fromPkgId + ".tpk").toPath(), download.toPath());
        Files.copy(storeFile("img", fromPkgId + ".png").toPath(), new File(HerbAUtil.getInstance().GetImgPath(), pkgId + ".png").toPath());
        HerbAPkgInfo info = new HerbAPkgInfo();
        info.mPkgName = name;
        info.mPkgId = pkgId;
        info.mProductId = productId;
        info.mVersion = version;
        info.mSellerName = "Tizen Seller";
        info.mRating = "4.5";
        HerbAPackageManager.DevideFile(download.getPath(), info);
        return new File(HerbAUtil.getInstance().GetPkgPath(), pkgId + ".tmp");
    }

    /** Whether the store has logged these stats from this test's device */
    public static boolean statsLogged(String stats) {
        String device = HerbAUtil.getInstance().GetDeviceId(HerbAUtil.getInstance()) + "\t";
        try {
            return Files.readAllLines(StoreServer.statsLog().toPath()).stream().anyMatch(line -> line.startsWith(device) && line.contains(stats));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static File storeFile(String kind, String name) {
        return new File("stubs/store/" + kind, name);
    }

    public static void setStorePrefs(String mcc) {
        HerbAUtil.getInstance().getSharedPreferences("Setting", Activity.MODE_PRIVATE).edit()
                .putString("countryURL", STORE_URL).putString("MCC", mcc).putBoolean("FirstStart", false).commit();
    }

    /** Opens the App list on its Downloaded tab with the country known and the storage permission granted */
    public static HerbAAppListActivity openAppList() {
        setStorePrefs("404");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent().putExtra("IsSelectMode", false).putExtra("FocusTab", 0);
        return Robolectric.buildActivity(HerbAAppListActivity.class, intent).setup().get();
    }

    /** Picks an item of an AppCompat activity's options menu, as a tap on the action bar does */
    public static void clickMenu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) findView(activity.getWindow().getDecorView(), v -> v instanceof Toolbar);
        if (toolbar == null || toolbar.getMenu().findItem(id) == null) {
            fail("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root that passes the test, depth first */
    public static View findView(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findView(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Button findButton(Activity activity, String text) {
        return (Button) findView(activity.getWindow().getDecorView(), v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
    }

    /** Taps a row of a list, laid out first so that the row's view exists */
    public static void tapRow(ListView listView, int position) {
        layOut(listView);
        shadowOf(listView).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out so that its rows exist as child views */
    public static void layOut(ListView listView) {
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 1600);
    }
}
