/*
 * Pairs a noisy-audio listener with the manager whose enabled state gates it. Both are fixed at
 * construction and read directly through the public fields.
 */
package androidx.media3.common.audio;

/**
 * Stands for AudioBecomingNoisyManager's receiver (private in media3): the listener told when
 * audio becomes noisy, and the manager whose enabled state decides whether it is told.
 */
public final class AudioBecomingNoisyReceiver {
    public final AudioBecomingNoisyManager.Listener listener;
    public final AudioBecomingNoisyManager manager;

    public AudioBecomingNoisyReceiver(AudioBecomingNoisyManager manager, AudioBecomingNoisyManager.Listener listener) {
        this.manager = manager;
        this.listener = listener;
    }
}
