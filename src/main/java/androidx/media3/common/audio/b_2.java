package androidx.media3.common.audio;

/**
 * Stands for AudioBecomingNoisyManager's receiver (private in media3): a is the listener told
 * when audio becomes noisy, c the manager whose enabled state decides whether it is told.
 */
public final class b_2 {
    public final AudioBecomingNoisyManager.Listener a;
    public final AudioBecomingNoisyManager c;

    public b_2(AudioBecomingNoisyManager c, AudioBecomingNoisyManager.Listener a) {
        this.c = c;
        this.a = a;
    }
}
