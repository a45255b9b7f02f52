package network;

import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.upstream.c_2;

import java.lang.ref.WeakReference;

/**
 * One registration with the network-type source: the meter's listener, held weakly so the meter
 * can be collected, and the source (clock) whose current network type is handed to it.
 */
public final class BandwidthMeterHolder {
    public final WeakReference<c_2> meterRef;
    public final NetworkTypeObserver clock;

    public BandwidthMeterHolder(c_2 listener, NetworkTypeObserver clock) {
        this.meterRef = new WeakReference<>(listener);
        this.clock = clock;
    }
}
