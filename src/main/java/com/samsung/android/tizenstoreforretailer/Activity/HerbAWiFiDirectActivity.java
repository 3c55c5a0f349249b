/*
 * An activity that finds nearby Wi-Fi Direct peers, lets the user connect to one, and then passes
 * an app list on to a sharing screen. The scan button turns Wi-Fi on if needed and waits for a
 * connectivity broadcast before starting the P2P service. That service sets up the adapter,
 * channel, discovery and broadcast receiver. Peer results come back through onPeersAvailable,
 * which refills the shared peer list and switches the visible layout. A tap on a peer builds a
 * push-button config and calls connect. The manager and channel are static, so the static
 * disconnect can cancel a pending connection without an instance.
 */
package com.samsung.android.tizenstoreforretailer.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.tizenstoreforretailer.Adapter.HerbAWiFiDirectPeerListViewAdapter;
import com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm.HerbAWiFiDirectReceiver;
import com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm.HerbAWiFiReceiver;
import com.samsung.android.tizenstoreforretailer.Parameters.HerbAItemInfo;
import com.samsung.android.tizenstoreforretailer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HerbAWiFiDirectActivity extends Activity implements WifiP2pManager.ChannelListener, WifiP2pManager.PeerListListener{

    /**
     * Static, so it is shared by every instance of this activity and reachable from the static
     * disconnect; it is set each time StartWiFiDirectService runs.
     */
    private static WifiP2pManager mWiFiP2pManager;
    /**
     * Replaced on every StartWiFiDirectService call and on the single retry in
     * onChannelDisconnected, so calls made later always use the newest channel.
     */
    private static WifiP2pManager.Channel mChannel;        // WiFi P2P Channel

    // Retry Channel Flag
    private boolean mRetryChannel = false;

    // WiFi Direct Reveiver
    private HerbAWiFiReceiver mWiFiReceiver 	= null;
    /**
     * Registered only after a channel exists; kept here so a later start or onDestroy can
     * unregister it.
     */
    private HerbAWiFiDirectReceiver mWiFiBroadcastReceiver 	= null;

    // Layout Type for DeviceScanActivity
    public enum DeviceScanLayoutType
    {
        /**
         * Scan area before or after a scan: the default panel with its middle text hidden, and no
         * list.
         */
        DEVICE_SCAN_LAYOUT_DEFAULT_TYPE,
        /**
         * Default panel with the middle text shown, used when discovery returned zero peers.
         */
        DEVICE_SCAN_LAYOUT_NO_DEVICE_TYPE,
        /**
         * Peer list shown and default panel hidden, used when at least one peer was found.
         */
        DEVICE_SCAN_LAYOUT_LISTVIEW_TYPE
    }

    // WiFi Direct Peer List
    private List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();

    // Adapter
    private HerbAWiFiDirectPeerListViewAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);

        // The scan and stop buttons, progress bar, list and default panel looked up elsewhere by
        // id must exist in this layout, or those lookups return null and the calls on them throw.
        setContentView(R.layout.activity_wifidirect);
    }

    //Listener From AdapPeerListView
    private AdapterView.OnItemClickListener itemClickListenerForPeerListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mAdapter != null) {
                // The adapter is built over mPeers, so the position indexes the same peer order
                // that onPeersAvailable last stored.
                WifiP2pDevice item = (WifiP2pDevice) mAdapter.getItem(position);
                if (item != null) {
                    WifiP2pConfig config = new WifiP2pConfig();
                    if (config != null) {
                        config.deviceAddress = item.deviceAddress;
                        // Push-button setup, so no PIN is entered; the peer's MAC address from the
                        // discovery result is the only target information passed.
                        config.wps.setup = WpsInfo.PBC;

                        Log.i("HerbA", "[HerbAWiFiDirectActivity] Address: " + config.deviceAddress);
                        Log.i("HerbA", "[HerbAWiFiDirectActivity] PBC: " + config.wps.setup);
                        // Only starts the request; a failure shows a toast and success does
                        // nothing here.
                        connect(config);
                    }
                }
            }
        }
    };

    /**
     * Wifi Status Listener.
     * @see com.samsung.android.tizenstoreforretailer.Network.WifiDirectComm.HerbAWiFiReceiver
     */
    HerbAWiFiReceiver.OnChangeNetworkStatusListener WiFiListener = new HerbAWiFiReceiver.OnChangeNetworkStatusListener() {

        @Override
        public void OnChanged(int status) {
            Log.d("HerbA", "[WifiMonitor] OnChanged");

            // Only the code logged as NETWORK_STATE_CONNECTED does anything beyond logging: it
            // starts the P2P service, which is how a scan pressed while Wi-Fi was off continues
            // once Wi-Fi comes up.
            switch(status){
                case 2:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_ENABLED");
                    break;
                case 0:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_DISABLED");
                    break;
                case 1:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_DISABLING");
                    break;
                case 3:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_ENABLING");
                    break;
                case 4:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_UNKNOWN");
                    break;
                case 10:
                    Log.d("HerbA", "[WifiMonitor] WIFI_STATE_DISABLED");
                    break;
                case 5:
                    Log.d("HerbA", "[WifiMonitor] NETWORK_STATE_CONNECTED");
                    StartWiFiDirectService();
                    break;
                case 7:
                    Log.d("HerbA", "[WifiMonitor] NETWORK_STATE_DISCONNECTED");
                    break;
                case 6:
                    Log.d("HerbA", "[WifiMonitor] NETWORK_STATE_CONNECTING");
                    break;
                case 8:
                    Log.d("HerbA", "[WifiMonitor] NETWORK_STATE_DISCONNECTING");
                    break;
                case 9:
                    Log.d("HerbA", "[WifiMonitor] NETWORK_STATE_SUSPENDED");
                    break;
            }
        }

    };

    /*************************************************************************************************************
     *                   Wifi Direct
     **************************************************************************************************************/
    // Start service
    public void StartWiFiDirectService()
    {
        // A new adapter is made on every start, but it always wraps the same mPeers object, so
        // peers gathered before and after a restart share one list.
        mAdapter = new HerbAWiFiDirectPeerListViewAdapter(this, mPeers);
        if (mAdapter != null) {

            ListView peerListView = (ListView)findViewById(R.id.device_scan_list_view);
            if (peerListView != null) {
                peerListView.setAdapter(mAdapter);
                peerListView.setOnItemClickListener(itemClickListenerForPeerListView);
            }
        }

        // Built before the channel exists but registered only after the receiver is created below,
        // so broadcasts arrive only once the manager and channel are ready.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);          // Indicates whether Wi-Fi p2p is enabled or disabled.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);            // Indicates that the available peer list has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);   // Indicates the state of Wi-Fi p2p connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);    // Indicates this device's details have changed.

        mWiFiP2pManager = (WifiP2pManager)getSystemService(WIFI_P2P_SERVICE);
        if (mWiFiP2pManager != null) {
            // Passing this as the ChannelListener routes channel loss to onChannelDisconnected;
            // the main looper keeps the callbacks on the UI thread, where the toasts and view
            // changes in them are allowed.
            mChannel = mWiFiP2pManager.initialize(this, getMainLooper(), this);
            if (mChannel != null) {
                // Discovery results do not arrive here; the listener reports only whether the
                // request was accepted, and peer lists reach onPeersAvailable by another path.
                mWiFiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("HerbA", "[WiFiDirectActivity] DiscoverPeers Success!");
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        Log.i("HerbA", "[WiFiDirectActivity] DiscoverPeers Fail...");
                    }
                });

                // WiFiDirectService. A receiver from an earlier start gives way to the new one.
                if (mWiFiBroadcastReceiver != null) {
                    // Unregistering first avoids two live receivers for the same actions when the
                    // scan is pressed more than once.
                    unregisterReceiver(mWiFiBroadcastReceiver);
                }
                mWiFiBroadcastReceiver = new HerbAWiFiDirectReceiver(mWiFiP2pManager, mChannel, this);
                if (mWiFiBroadcastReceiver != null) {
                    registerReceiver(mWiFiBroadcastReceiver, intentFilter);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This receiver exists only if a scan was started while Wi-Fi was off.
        if(mWiFiReceiver != null)
            unregisterReceiver(mWiFiReceiver);

        if(mWiFiBroadcastReceiver != null)
            unregisterReceiver(mWiFiBroadcastReceiver);
    }

    /** Drops any pending P2P connection when the activity is shown again */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Cancels any connection still pending when the user comes back to this screen, for
        // example from the share screen.
        disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** Wifi ChannelListener Override
     *
     */
    @Override
    public void onChannelDisconnected() {
        Log.i("HerbA", "[WiFiDirectActivity] onChannelDisconnected");

        // we will try to provide an additional onChannelDisconnected callback
        // to the application when possible.
        if(mWiFiP2pManager != null && !mRetryChannel) {
            Toast.makeText(this, "Channel lost. Trying again", Toast.LENGTH_LONG).show();
            resetData();
            mRetryChannel = true;
            // Re-initializing with this as listener means a second loss comes back to this method
            // and takes the else branch.
            mChannel = mWiFiP2pManager.initialize(this, getMainLooper(), this);
        } else {
            Toast.makeText(this, "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.", Toast.LENGTH_LONG).show();
        }
    }

    /** Wifi PeerListListener Override
     *
     * @param peers
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Log.i("HerbA", "[WiFiDirectActivity] onPeersAvailable");
        Log.i("HerbA", "[WiFiDirectActivity] Size : " + peers.getDeviceList().size());
        if(mPeers != null) {
            // The list is refilled in place rather than reassigned, because the adapter was built
            // with this same list object.
            mPeers.clear();
            mPeers.addAll(peers.getDeviceList());

            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();

            // For example, three peers found shows the list view; zero peers shows the default
            // panel with its middle text.
            if(mPeers.size() > 0) {
                setDeviceScanLayout(DeviceScanLayoutType.DEVICE_SCAN_LAYOUT_LISTVIEW_TYPE);
            } else {
                setDeviceScanLayout(DeviceScanLayoutType.DEVICE_SCAN_LAYOUT_NO_DEVICE_TYPE);
            }
        }
    }

    // WiFiD2P Connect
    public void connect(WifiP2pConfig config) {
        Log.i("HerbA", "[WiFiDirectActivity] Connect");
        if(mWiFiP2pManager != null) {
            // Uses whatever channel StartWiFiDirectService or the retry last stored; with no
            // manager yet, the tap is silently ignored.
            mWiFiP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    Toast.makeText(HerbAWiFiDirectActivity.this, "Connect failed. Retry.",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // WiFiD2P DisConnect.
    public static void disconnect() {
        Log.i("HerbA", "[WiFiDirectActivity] Disconnect");
        // Static so it can run without an instance, using the shared static manager and channel;
        // does nothing if the service was never started.
        if(mWiFiP2pManager != null && mChannel != null) {
            mWiFiP2pManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reasonCode) {
                    Log.i("HerbA", "[WiFiDirectActivity] Disconnect failed. Reason :" + reasonCode);
                    // If cancelling fails, for example because the connection already formed a
                    // group, removing the group is tried as a fallback; the null listener means
                    // its result is not observed.
                    mWiFiP2pManager.removeGroup(mChannel, null);
                }

                @Override
                public void onSuccess() {
                    Log.i("HerbA", "[WiFiDirectActivity] Disconnect Success");
                }

            });

        }
    }

    ////////// P2P Connect Complete ///////////
    public void deviceConnectComplete() {
        Log.i("HerbA", "[WiFiDirectActivity] deviceConnectComplete");

        // Expects the intent that launched this activity to carry a serializable list under
        // "AppList"; if that extra is absent the loop below throws.
        List<HerbAItemInfo> checkedList=(List<HerbAItemInfo>) getIntent().getSerializableExtra("AppList");

        for(int nIndex=0;nIndex<checkedList.size();nIndex++){
            HerbAItemInfo appItem=checkedList.get(nIndex);

            // Only valid apps are logged, but the whole list, invalid entries included, is
            // forwarded unchanged.
            if(appItem.getIsValidApp()){
                Log.i("HerbA", "[WiFiDirectActivity] === WiFiDirectActivity  =============================");
                Log.i("HerbA", "[WiFiDirectActivity] Product Name : "      +  appItem.getAppName());
                Log.i("HerbA", "[WiFiDirectActivity] Product ID : "           +  appItem.getAppProductId());
                Log.i("HerbA", "[WiFiDirectActivity] Version : "               +  appItem.getAppVer());
                Log.i("HerbA", "[WiFiDirectActivity] Size : "                     +  appItem.getAppSize());
                Log.i("HerbA", "[WiFiDirectActivity] pkgPath : "                   +  appItem.getPkgPath());
                Log.i("HerbA", "[WiFiDirectActivity] =================================================");
            }
        }

        Intent intent = new Intent(this, HerbAShareActivity.class);
        // The list is sent on under a different key, "LastAppList", which is the one the share
        // screen must read.
        intent.putExtra("LastAppList", (Serializable) checkedList);
        startActivity(intent);
    }

    // Reset
    public void resetData() {
        // Called before the channel retry; at present it only logs.
        Log.i("HerbA", "[WiFiDirectActivity] resetData");
    }


    // ******************   User Intereface
    /**
     * ScanButton Click Event
     *
     */
    public void onClickScanButton(View v)
    {
        Log.d("HerbA", "[DeviceScanActivity] onClickScanButton");

        // Setting Scan Button
        setScanButtonState(false);

        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        // With Wi-Fi already on, the service starts at once; otherwise starting waits for the
        // connectivity listener after Wi-Fi is switched on.
        if((wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)) {
            StartWiFiDirectService();
        } else {
            // Replacing any receiver from an earlier press keeps a single connectivity listener
            // registered.
            if (mWiFiReceiver != null)
                unregisterReceiver(mWiFiReceiver);
            mWiFiReceiver = new HerbAWiFiReceiver(this);
            // The listener must be set before registering, so the first connectivity broadcast
            // already reaches WiFiListener.
            mWiFiReceiver.setOnChangeNetworkStatusListener(WiFiListener);

            // WifiConnectivity Listener.
            registerReceiver(mWiFiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Wifi On
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * StopButton Click Event
     *
     */
    public void onClickStopButton(View v)
    {
        Log.d("HerbA", "[DeviceScanActivity] onClickStopButton");

        // Clearing the shared list and notifying the adapter empties the list view before the
        // layout is reset below.
        if(mPeers != null)
            mPeers.clear();

        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();

        // stopPeerDiscovery exists only from API level 16; on older devices discovery is left
        // running and only the UI is reset.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mWiFiP2pManager != null) {
                mWiFiP2pManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {

                                                                @Override
                                                                public void onSuccess() {
                                                                    Log.d("HerbA", "[DeviceScanActivity] StopPeerDiscovery Success!");
                                                                }

                                                                @Override
                                                                public void onFailure(int reasonCode) {
                                                                    Log.d("HerbA", "[DeviceScanActivity] StopPeerDiscovery Fail..");
                                                                }
                                                            }
                );
            }
        }

        // Setting Scan Button
        setScanButtonState(true);

        setDeviceScanLayout(DeviceScanLayoutType.DEVICE_SCAN_LAYOUT_DEFAULT_TYPE);
    }


    /**
     * Scanbutton change according to WiFiDirect State
     *
     */
    public void setScanButtonState(boolean bIsScanButton)
    {
        // true shows the scan button and hides the progress bar and stop button; false does the
        // reverse, giving the scanning state.
        if(bIsScanButton) {
            Button btnScan = (Button)findViewById(R.id.button_scan);
            btnScan.setVisibility(View.VISIBLE);

            ProgressBar progress_bar = (ProgressBar)findViewById(R.id.progressBar_stop);
            progress_bar.setVisibility(View.GONE);

            Button btnStop = (Button)findViewById(R.id.button_stop);
            btnStop.setVisibility(View.GONE);
        } else {
            Button btnScan = (Button)findViewById(R.id.button_scan);
            btnScan.setVisibility(View.GONE);

            ProgressBar progress_bar = (ProgressBar)findViewById(R.id.progressBar_stop);
            progress_bar.setVisibility(View.VISIBLE);

            Button btnStop = (Button)findViewById(R.id.button_stop);
            btnStop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the scan area between the default, no-device and peer list views
     *
     */
    public void setDeviceScanLayout(DeviceScanLayoutType layoutType)
    {
        // Every view is looked up on each call, so the layout must contain all three ids for any
        // case to work.
        RelativeLayout layout_default = (RelativeLayout)findViewById(R.id.device_scan_default_layout);
        ListView listView = (ListView)findViewById(R.id.device_scan_list_view);

        TextView middleText = (TextView)findViewById(R.id.device_scan_default_layout_middle_text);

        switch(layoutType)
        {
            case DEVICE_SCAN_LAYOUT_DEFAULT_TYPE:
                layout_default.setVisibility(View.VISIBLE);
                middleText.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;
            case DEVICE_SCAN_LAYOUT_NO_DEVICE_TYPE:
                layout_default.setVisibility(View.VISIBLE);
                middleText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case DEVICE_SCAN_LAYOUT_LISTVIEW_TYPE:
                // The middle text is left as it was; only the panel and list visibility change in
                // this case.
                layout_default.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
            default :
                break;
        }
    }
}
