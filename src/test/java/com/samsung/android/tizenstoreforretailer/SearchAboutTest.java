/*
 * Opens the app list in @Before, then reaches the search and about screens through its menu.
 * openFromMenu clicks the item, checks which activity the captured intent names, and builds that
 * activity from the same intent. The search test types keywords, sends the search action, and
 * reads the result rows, their highlight spans and a download. The about test reads the toolbar
 * title and link texts, and both tests end by pressing up.
 */
package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAAboutTizenAppShareActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbAAppListActivity;
import com.samsung.android.tizenstoreforretailer.Activity.HerbASearchActivity;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Searching the store, and the About screen */
public class SearchAboutTest extends AppTestBase {
    private HerbAAppListActivity appList;

    @Before
    public void openTheAppList() {
        appList = openAppList();
        runFor(1500);
    }

    /**
     * Robolectric records started activities without launching them, so the screen is built and
     * set up here from the captured intent, which carries any extras the app list added.
     */
    private <T extends android.app.Activity> T openFromMenu(int menuId, Class<T> screen) {
        clickMenu(appList, menuId);
        Intent intent = shadowOf(appList).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The search runs on the editor's search action, so the text is set first and the action sent
     * after it.
     */
    private static void search(EditText box, String keyword) {
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void keywordListsMatchesHighlightedAndAFreeOneDownloads() throws Exception {
        HerbASearchActivity activity = openFromMenu(R.id.menu_downloaded_search, HerbASearchActivity.class);
        EditText box = activity.findViewById(R.id.editText_search);
        ListView list = activity.findViewById(R.id.listview_app_list);

        search(box, "ma");
        // The keyword ma matches two products.
        waitFor("the results", () -> list.getAdapter() != null && list.getCount() == 2);
        layOut(list);
        TextView name = list.getChildAt(1).findViewById(R.id.text_app_name);
        assertEquals("Cricket Manager", name.getText().toString());
        Spanned spanned = (Spanned) name.getText();
        TextAppearanceSpan[] spans = spanned.getSpans(0, spanned.length(), TextAppearanceSpan.class);
        // The highlight covers the match inside the name: in Cricket Manager, Ma starts at index
        // 8, after the eight characters of Cricket and a space, and ends at 10.
        assertEquals(8, spanned.getSpanStart(spans[0]));
        assertEquals(10, spanned.getSpanEnd(spans[0]));

        ListAdapter results = list.getAdapter();
        // A blank keyword is ignored: after runFor(1000) the list still holds the same adapter
        // object.
        search(box, "  ");
        runFor(1000);
        assertSame(results, list.getAdapter());

        // Row 1 is the free Cricket Manager. Its download must copy the whole .tpk, and the row
        // must read Downloaded once laid out again.
        list.getChildAt(1).findViewById(R.id.button_download).performClick();
        File pkgInfo = new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.cricketmanager.pkginfo");
        waitFor("the package", pkgInfo::exists);
        assertArrayEquals(Files.readAllBytes(storeFile("pkg", "org.tizen.cricketmanager.tpk").toPath()),
                Files.readAllBytes(new File(HerbAUtil.getInstance().GetPkgPath(), "org.tizen.cricketmanager.tmp").toPath()));
        waitFor("the row", () -> {
            layOut(list);
            return "Downloaded".equals(((TextView) list.getChildAt(1).findViewById(R.id.text_app_status)).getText().toString());
        });

        // Up finishes the search screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTitleAndLinksAndUpClosesIt() {
        HerbAAboutTizenAppShareActivity about = openFromMenu(R.id.menu_downloaded_about, HerbAAboutTizenAppShareActivity.class);
        assertEquals("ABOUT TIZEN APP SHARE", ((Toolbar) about.findViewById(R.id.toolbar_about)).getTitle().toString());
        // Link views and texts are paired by index, and each link text must carry exactly one URL
        // span.
        int[] links = {R.id.textView_disclaimer, R.id.textView_TermsAndConditions, R.id.textView_PrivacyPolicy, R.id.textView_OpenSourceLicences};
        String[] texts = {"Disclaimer", "Terms and Conditions", "Privacy Policy", "Open source licences"};
        for (int i = 0; i < links.length; i++) {
            TextView link = about.findViewById(links[i]);
            assertEquals(texts[i], link.getText().toString());
            assertEquals(1, link.getUrls().length);
        }

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
