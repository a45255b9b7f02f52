/*
 * Holds the kind of meter a network-type change goes to and the meter itself. The meter is typed
 * as Object so either kind fits, and both fields are fixed at construction.
 */
package androidx.media3.exoplayer.upstream;

/**
 * Stands for the bandwidth meters' network-type listener (media3's is a synthetic lambda that
 * can't be named): kind says which meter is told, 0 for a DefaultBandwidthMeter, any other value
 * for an ExperimentalBandwidthMeter.
 */
public final class NetworkTypeListener {
    public final int kind;
    public final Object meter;

    public NetworkTypeListener(int kind, Object meter) {
        this.kind = kind;
        this.meter = meter;
    }
}
