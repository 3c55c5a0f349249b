/*
 * Binds a list of string maps to country rows, each showing the map's "Name" and a radio button.
 * The list is kept by reference, so the owner changes the maps and calls notifyDataSetChanged to
 * redraw.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.R;

import java.util.List;
import java.util.Map;

public class HerbACountrySelectListViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, String>> mList;

    public HerbACountrySelectListViewAdapter(Activity act, List<Map<String, String>> objects) {
        mList = objects;
        mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int nIndex) {
        return mList.get(nIndex);
    }

    public long getItemId(int nIndex) {
        return nIndex;
    }

    public View getView(int nIndex, View currentView, ViewGroup parent) {
        // A recycled row is reused as is, and both views are set again below so no old country
        // shows through.
        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.country_item, parent, false);
        }

        // "true".equals also covers a missing key: a null or any other text leaves the button
        // unchecked.
        Map<String, String> map = mList.get(nIndex);
        ((TextView) currentView.findViewById(R.id.TextView_CountryName)).setText(map.get("Name"));
        ((RadioButton) currentView.findViewById(R.id.RadioButton_Country)).setChecked("true".equals(map.get("Checked")));
        return currentView;
    }
}
