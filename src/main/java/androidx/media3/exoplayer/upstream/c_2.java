package androidx.media3.exoplayer.upstream;

/**
 * Stands for the bandwidth meters' network-type listener (media3's is a synthetic lambda that
 * can't be named): a says which meter b is, 0 for a DefaultBandwidthMeter, any other value for an
 * ExperimentalBandwidthMeter.
 */
public final class c_2 {
    public final int a;
    public final Object b;

    public c_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
