/*
 * Both references are fixed at construction; only the listener reference can later go empty.
 */
package network;

import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.upstream.NetworkTypeListener;

import java.lang.ref.WeakReference;

/**
 * One registration with the network-type source: the meter's listener, held weakly so the meter
 * can be collected, and the observer whose current network type is handed to it.
 */
public final class BandwidthMeterHolder {
    /**
     * get() returns null once the listener has been collected, so readers must check it before
     * handing over the network type.
     */
    public final WeakReference<NetworkTypeListener> listenerRef;
    public final NetworkTypeObserver networkTypeObserver;

    public BandwidthMeterHolder(NetworkTypeListener listener, NetworkTypeObserver networkTypeObserver) {
        this.listenerRef = new WeakReference<>(listener);
        this.networkTypeObserver = networkTypeObserver;
    }
}
