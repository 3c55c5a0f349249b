/*
 * Lets the user pick a country from a fixed single-choice list, then looks up a per-country URL
 * before moving on to the app list. onCreate fills mCountryList, binds it through
 * HerbACountrySelectListViewAdapter, and on each tap stores the row's Mcc in the "Setting"
 * preferences and leaves only that row checked. The next button requires a checked row, sends a
 * COUNTRY_SEARCH request through HerbANetworkManager, and shows a progress dialog. A Handler
 * created here receives the XML reply, saves the first item's countryURL, and opens
 * HerbAAppListActivity on tab 0. An empty reply shows an error toast instead.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbACountrySelectListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Manager.HerbANetworkManager;
import com.samsung.android.tizenstoreforretailer.R;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HerbACountrySelectActivity extends AppCompatActivity {

    /**
     * Each map holds the string keys "Name", "Mcc" and "Checked", with "Checked" as "true" or
     * "false". The adapter is given this list, so changing the maps and calling
     * notifyDataSetChanged redraws the check marks.
     */
    private List<Map<String, String>> mCountryList  = new ArrayList<Map<String, String>>();
    private ProgressDialog mProgressDialog;

    private HerbACountrySelectListViewAdapter mAdapter;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_select);

        Log.i("HerbA", "[HerbACountrySelectActivity] Mcc : " + HerbAUtil.getInstance().getMcc());

        getSupportActionBar().setTitle("Tizen App Share");

        // The list must be filled before the adapter is created, since the adapter is built from
        // it.
        setCountryData();

        if(mCountryList == null)
            return;

        mAdapter = new HerbACountrySelectListViewAdapter(this, mCountryList);
        if(mAdapter == null)
            return;

        ListView listView = (ListView) findViewById(R.id.ListView_CountryList);
        if(listView == null)
            return;

        listView.setItemsCanFocus(false);
        listView.setAdapter(mAdapter);
        // Single choice mode makes the list show one selected row; the "Checked" values track the
        // same choice for the next button.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  // CHOICE_MODE_SINGLE : cursor single select mode

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Every row is visited so that exactly one map ends up "true". For example,
                // tapping position 2 stores MCC "413" for Sri Lanka and sets rows 0, 1 and 3–7 to
                // "false".
                for (int nIndex = 0; nIndex < mCountryList.size(); nIndex++)
                {
                    Map<String, String> map = mCountryList.get(nIndex);

                    if (nIndex == position)
                    {
                        SharedPreferences pref = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.putString("MCC", map.get("Mcc"));
                        // commit writes the preference synchronously, before the list is redrawn.
                        editor.commit();
                        map.put("Checked", "true");
                    }
                    else
                    {
                        map.put("Checked", "false");
                    }
                }

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends eight country entries and never clears the list, so each call adds another full set.
     */
    public void setCountryData()
    {
        if(mCountryList ==null)
            return;

        Map<String, String> map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "India");
            map.put("Mcc", "404");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Nepal");
            map.put("Mcc", "429");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Sri Lanka");
            map.put("Mcc", "413");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

       map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Bangladesh");
            map.put("Mcc", "470");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Nigeria");
            map.put("Mcc", "621");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Kenya");
            map.put("Mcc", "639");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "Indonesia");
            map.put("Mcc", "510");
            map.put("Checked", "false");
            mCountryList.add(map);
        }

        map = new HashMap<String, String>();
        if(map != null) {
            map.put("Name", "South Africa");
            map.put("Mcc", "655");
            map.put("Checked", "false");
            mCountryList.add(map);
        }
    }

    public void onClickNextButton(View view) {

        Log.i("HerbA", "[HerbACountrySelectActivity] onClickNextButton");

        Boolean bIsPossibleNext = false;
        String strMcc = HerbAUtil.getInstance().getMcc();
        Log.i("HerbA", "[HerbACountrySelectActivity] Mcc : " + strMcc);

        if(mCountryList == null)
            return;

        // Any map marked "true" lets the flow continue; every map built by setCountryData has the
        // "Checked" key.
        for(int nIndex=0; nIndex<mCountryList.size(); nIndex++)
        {
            Map<String, String> map = mCountryList.get(nIndex);
            if(map == null)
                continue;

            if(map.get("Checked").equals("true"))
                bIsPossibleNext =true;
        }

        if (!bIsPossibleNext)
        {
            Toast toast = Toast.makeText(this, "Please, Check Country!", Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        // Created on the main thread, so handleMessage runs there and can update the UI and start
        // activities.
        Handler xmlHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                if(msg == null)
                    return;

                // Only a message with what 0 and arg1 1 is processed. Any other message returns
                // early without closing the progress dialog.
                if(msg.what != 0 || msg.arg1 != 1)
                {
                    return;
                }

                // Close ProgressDialog
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
                if (netMgr == null)
                    return;

                // msg.obj is turned into a string and parsed as the XML reply. Only the first
                // item's "countryURL" value is used.
                List<Map<String, Object>> itemMapList = netMgr.RespXmlParser(msg.obj.toString());
                if (itemMapList != null && itemMapList.size() > 0) {
                    String strCountryURL = (String) itemMapList.get(0).get("countryURL");

                    Log.i("HerbA", "[HerbACountrySelectActivity] countryURL : " + strCountryURL);

                    SharedPreferences pref = getSharedPreferences("Setting", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("countryURL", strCountryURL);
                    editor.commit();

                    // Activity Change
                    Intent intent = new Intent(HerbACountrySelectActivity.this, HerbAAppListActivity.class);
                    if (intent != null) {
                        intent.putExtra("IsSelectMode", false);
                        intent.putExtra("FocusTab", 0);

                        startActivity(intent);

                        finish();
                    }
                }
                else
                {
                    Log.i("HerbA", "[HerbACountrySelectActivity] Error");
                    ShowErrorToastPopup();
                }
            }
        };
        HerbANetworkManager netMgr = HerbANetworkManager.GetInstance();
        if (netMgr != null) {
            // The request goes out before the dialog appears. The dialog is indeterminate and
            // cancelable (the last two arguments), so the user can dismiss it while waiting.
            netMgr.SendXmlRequest(xmlHandler, HerbANetworkManager.ReqType.COUNTRY_SEARCH, null, 0);

            mProgressDialog = ProgressDialog.show(this, "", "Country Search...", true, true);
        }
    }
    /**
     * Shown when the country search reply parses to no items.
     */
    public void ShowErrorToastPopup()
    {
        //Toast
        Toast toast = Toast.makeText(this, "Country Search Fail!!\nPlease, Try again...", Toast.LENGTH_LONG);
        toast.show();
    }
}
