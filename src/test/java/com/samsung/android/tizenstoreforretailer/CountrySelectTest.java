/*
 * Drives the country screen through Robolectric against the store. Tapping a row must move the
 * radio mark to it and save its MCC at once. Next must then reach the store, open the App list and
 * save the returned store URL. Pressing Next with no country picked must show a toast and start
 * nothing.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbACountrySelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Choosing a country */
public class CountrySelectTest extends AppTestBase {
    @Test
    public void pickedCountryIsMarkedSavedAndSearched() {
        HerbACountrySelectActivity activity = Robolectric.buildActivity(HerbACountrySelectActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ListView_CountryList);
        // The list has to be laid out before its rows exist as children for getChildAt.
        layOut(list);
        assertEquals(8, list.getCount());

        shadowOf(list).performItemClick(6);
        // A second layout rebinds the rows, so the radio buttons show the new checked state.
        layOut(list);
        // All eight rows fit in the 1600-pixel layout with no scrolling, so child 6 is position 6.
        TextView name = list.getChildAt(6).findViewById(R.id.TextView_CountryName);
        assertEquals("Indonesia", name.getText().toString());
        assertTrue(((RadioButton) list.getChildAt(6).findViewById(R.id.RadioButton_Country)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.RadioButton_Country)).isChecked());
        assertEquals("510", activity.getSharedPreferences("Setting", Activity.MODE_PRIVATE).getString("MCC", ""));

        findButton(activity, "Next").performClick();
        // Next waits for the store's country search reply, so the test runs the looper until an
        // activity start is queued.
        waitFor("the App list", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HerbAAppListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The URL saved here comes from the store's reply to the country search.
        assertEquals(STORE_URL, activity.getSharedPreferences("Setting", Activity.MODE_PRIVATE).getString("countryURL", ""));
    }

    @Test
    public void nextWithNoCountryAsksForOne() {
        HerbACountrySelectActivity activity = Robolectric.buildActivity(HerbACountrySelectActivity.class).setup().get();
        // No row has been tapped, so no country is chosen.
        findButton(activity, "Next").performClick();
        assertEquals("Please, Check Country!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
