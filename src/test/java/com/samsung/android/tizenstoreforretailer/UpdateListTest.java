package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;

/** J9: updating apps whose store version differs, then on to Wi-Fi Direct */
public class UpdateListTest extends AppTestBase {
    /** A checked Downloaded row that the share check found outdated */
    private static HerbAItemInfo outdated(File tmp) {
        HerbAItemInfo item = new HerbAItemInfo(new HashMap<String, Object>());
        item.setAppProductId("000000101");
        item.setAppName("Maps Lite");
        item.setAppPackageId("org.tizen.mapslite");
        item.setAppVer("1.0.0");
        item.setAppSize(Long.toString(tmp.length()));
        item.setPkgPath(tmp.getPath());
        item.setChecked(true);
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
        clickMenu(activity, R.id.menu_update_apps_update);
        assertEquals("Please, select update app", ShadowToast.getTextOfLatestToast());

        tapRow(list, 0);
        clickMenu(activity, R.id.menu_update_apps_update);
        waitFor("Wi-Fi Direct", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HerbAWiFiDirectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((HerbAItemInfo) ((List<?>) next.getSerializableExtra("AppList")).get(0)).getIsValidApp());
        assertArrayEquals(Files.readAllBytes(storeFile("pkg", "org.tizen.mapslite.tpk").toPath()), Files.readAllBytes(tmp.toPath()));
        assertEquals(0, HerbAPackageManager.CheckPackageValidation("org.tizen.mapslite", "1.1.0"));
        assertTrue(activity.isFinishing());
    }
}
