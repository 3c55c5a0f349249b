/*
 * Turns connectivity broadcasts into numeric Wi-Fi status codes for a single listener. On each
 * matching broadcast it asks ConnectivityManager for the Wi-Fi network's current state, rather
 * than reading the broadcast's extras, and passes the code for that state to the listener. It does
 * nothing until setOnChangeNetworkStatusListener has been called.
 */
package com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Reports the Wi-Fi network's state on each CONNECTIVITY_ACTION: 5 connected, 6 connecting,
 * 7 disconnected, 8 disconnecting, 9 suspended.
 */
public class HerbAWiFiReceiver extends BroadcastReceiver {

    public interface OnChangeNetworkStatusListener {
        void OnChanged(int status);
    }

    private Context mContext;
    private OnChangeNetworkStatusListener mListener;

    /**
     * The stored context, not the one given to onReceive, is used to reach the connectivity
     * service.
     */
    public HerbAWiFiReceiver(Context context) {
        super();
        mContext = context;
    }

    public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, or for any other action, the broadcast is ignored.
        if (mListener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device with no Wi-Fi network info reports nothing.
        if (wifiInfo == null) {
            return;
        }

        Log.i("HerbA", "[HerbAWiFiReceiver] Wi-Fi state : " + wifiInfo.getState());
        switch (wifiInfo.getState()) {
            case CONNECTED:
                mListener.OnChanged(5);
                break;
            case CONNECTING:
                mListener.OnChanged(6);
                break;
            case DISCONNECTED:
                mListener.OnChanged(7);
                break;
            case DISCONNECTING:
                mListener.OnChanged(8);
                break;
            case SUSPENDED:
                mListener.OnChanged(9);
                break;
            // The UNKNOWN state is not reported to the listener.
            default:
                break;
        }
    }
}
