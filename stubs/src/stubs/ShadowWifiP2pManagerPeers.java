/*
 * Stand-in for the phone's Wi-Fi Direct stack under Robolectric: its ShadowWifiP2pManager with
 * the four calls it lacks (discoverPeers, stopPeerDiscovery, requestPeers, cancelConnect). Each
 * answers on the main looper; requestPeers delivers the peers a run has set with setPeers.
 */
package stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pManagerPeers extends ShadowWifiP2pManager {
    private static final List<WifiP2pDevice> peers = new ArrayList<>();
    public static boolean discovering;

    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        discovering = true;
        // Discovery always succeeds in this shadow, where Android may call onFailure, for example
        // when the framework is busy.
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        discovering = false;
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        // Delivers whatever peers setPeers left, on the main looper and ignoring the channel,
        // whereas Android answers on the looper the channel was initialized with.
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    private static void succeed(ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        discovering = false;
    }
}
