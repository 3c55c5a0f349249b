/*
 * Binds a list of Wi-Fi Direct peers to rows showing each device's name and address. The list is
 * kept by reference, so the owner changes it and calls notifyDataSetChanged.
 */
package com.samsung.android.tizenstoreforretailer.Adapter;

import android.app.Activity;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.samsung.android.tizenstoreforretailer.R;

import java.util.List;

public class HerbAWiFiDirectPeerListViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<WifiP2pDevice> mList;

    public HerbAWiFiDirectPeerListViewAdapter(Activity act, List<WifiP2pDevice> objects) {
        mList = objects;
        mInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int nIndex) {
        return mList.get(nIndex);
    }

    /**
     * The position doubles as the id, so ids follow the list order rather than the device.
     */
    public long getItemId(int nIndex) {
        return nIndex;
    }

    public View getView(int nIndex, View currentView, ViewGroup parent) {
        // Reused rows have both text views overwritten below, so nothing stale remains.
        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.peer_item, parent, false);
        }

        WifiP2pDevice device = mList.get(nIndex);
        ((TextView) currentView.findViewById(R.id.TextView_PeerName)).setText(device.deviceName);
        ((TextView) currentView.findViewById(R.id.TextView_PeerAddress)).setText(device.deviceAddress);
        return currentView;
    }
}
