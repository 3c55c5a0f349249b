/*
 * Starts the launcher activity as the manifest resolves it, with a chosen SIM operator, and
 * follows where the Start button leads. It may lead to a country search that saves a store URL and
 * opens the app list, to the country select screen, or to a failure toast. The last test saves the
 * settings first, so the start screen moves on with no click.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbACountrySelectActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAStartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/** The first start, from the manifest's launcher activity */
public class StartTest extends AppTestBase {
    /**
     * Resolving the launcher intent confirms which activity the manifest names; the SIM operator
     * is set before the activity is built.
     */
    private HerbAStartActivity launch(String simOperator) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(HerbAStartActivity.class.getName(), info.activityInfo.name);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        return Robolectric.buildActivity(HerbAStartActivity.class, launch).setup().get();
    }

    /**
     * Reads a string from the Setting preferences, or null when the key is absent.
     */
    private static String pref(Activity activity, String key) {
        return activity.getSharedPreferences("Setting", Activity.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listedSimCountryIsSearchedAndAppListOpens() {
        // With this SIM operator, Start ends in the app list and saves STORE_URL as countryURL;
        // the next activity starts only after the search, so it is polled.
        HerbAStartActivity activity = launch("40410");
        findButton(activity, "Start").performClick();

        ShadowActivity shadow = shadowOf(activity);
        waitFor("the App list", () -> shadow.peekNextStartedActivity() != null);
        assertEquals(HerbAAppListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(STORE_URL, pref(activity, "countryURL"));
    }

    @Test
    public void otherSimCountryOpensCountrySelect() {
        // This operator opens country select at once, without saving a country URL.
        HerbAStartActivity activity = launch("31026");
        findButton(activity, "Start").performClick();

        assertEquals(HerbACountrySelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(pref(activity, "countryURL"));
    }

    @Test
    public void storeWithoutTheCountryShowsFailureToast() {
        // Removing 404 from the stub server's countries makes the search fail; the finally block
        // puts it back for the tests that follow.
        StoreServer.countries.remove("404");
        try {
            HerbAStartActivity activity = launch("40410");
            findButton(activity, "Start").performClick();

            waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Country Search Fail!!\nPlease, Try again...", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            StoreServer.countries.add("404");
        }
    }

    @Test
    public void laterStartGoesToAppListWhenCountryIsKnown() {
        // With settings already saved, setup alone starts the app list, without Start being
        // pressed.
        setStorePrefs("404");
        HerbAStartActivity activity = launch("40410");
        assertNotNull(activity);
        assertEquals(HerbAAppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
