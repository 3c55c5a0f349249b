/*
 * Routes Wi-Fi P2P system broadcasts to the activity given at construction, sharing the manager
 * and channel across every broadcast. Only five P2P actions are handled, and any other action does
 * nothing. P2P turning off, or a connection broadcast with no connected network, calls resetData.
 * A peer change starts an asynchronous peer request whose results go to the activity. A connected
 * network calls deviceConnectComplete.
 */
package com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.util.Log;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAWiFiDirectActivity;

public class HerbAWiFiDirectReceiver extends BroadcastReceiver {

    private WifiP2pManager manager;
    private Channel channel;
    /**
     * The activity both receives the reset and connect calls and serves as the peer-list listener
     * passed to requestPeers, so it must implement that listener interface.
     */
    private HerbAWiFiDirectActivity activity;

    public HerbAWiFiDirectReceiver(WifiP2pManager manager, Channel channel, HerbAWiFiDirectActivity activity) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            Log.i("HerbA", "State changed - " + intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // When the state extra is missing, the fallback of -1 is not the enabled state, so it
            // resets data just like a disabled state would.
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                activity.resetData();
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            Log.i("HerbA", "Peer Changed");
            // Request available peers from the wifi p2p manager. This is an
            // asynchronous call and the calling activity is notified with a
            // callback on PeerListListener.onPeersAvailable()
            manager.requestPeers(channel, activity);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            Log.i("HerbA", "Connection Changed");
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // A missing NetworkInfo extra counts as a disconnect and falls through to the reset
            // branch.
            if (networkInfo != null && networkInfo.isConnected()) {
                Log.i("HerbA", "IsConnected");
                // We are connected with the other device, request connection info

                manager.requestConnectionInfo(channel, new ConnectionInfoListener() {

                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    }
                });

                // This runs straight after the connection-info request is queued, not from its
                // callback, so it does not wait for that info to arrive.
                activity.deviceConnectComplete();
            } else {
                // It's a disconnect
                Log.i("HerbA", "Is not Connect");
                activity.resetData();
            }


        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.i("HerbA", "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");

        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(intent.getAction())) {

            // Any value other than DISCOVERY_STARTED, including the 10000 fallback used when the
            // extra is absent, is logged as a stop.
            int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000);
            if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                Log.d("HerbA", "[WiFiDirectReceiver] Discovery Started");
            } else {
                Log.d("HerbA", "[WiFiDirectReceiver] Discovery Stop");
            }
        }

    }
}
