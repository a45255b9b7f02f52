/*
 * Dispatches a posted Runnable on an integer code, casting the stored target to the type that code
 * expects and performing one action on it. Most codes make a single call, several of them through
 * the PrivateMembers helper by member name. Code 4 drains a SerialExecutor one task per run, and
 * codes 6 and 7 read state before deciding whether to act. Any code outside 0 to 15 falls to the
 * default branch.
 */
package app.concurrency;

import app.playback.BitmapHost;
import androidx.media3.common.Player;
import app.playback.StateRefresher;

import executor.SerialExecutor;

import fonts.FontManagerHost;

import network.BandwidthMeterHolder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.common.audio.AudioBecomingNoisyReceiver;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.NetworkTypeListener;
import androidx.media3.exoplayer.upstream.experimental.ExperimentalBandwidthMeter;

import io.flutter.plugin.platform.l_2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import rendering.RendererHolder;

import callbacks.Callback;

import resources.ResourceHolder;

import app.functions.MainThreadTask;

import uz.shs.better_player_plus.BetterPlayer;

// Runs one of several posted tasks; the type selects what is done with the target.
public final class TaskRunner implements Runnable {
    public final Object target;
    /**
     * The type decides both the cast of target and the action, so a mismatched pair fails with
     * ClassCastException only when run.
     */
    public final int type;

    public TaskRunner(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ((MainThreadTask) this.target).invoke();
                return;
            // Pauses by clearing playWhenReady; the player is not stopped or released.
            case 1:
                ((Player) this.target).setPlayWhenReady(false);
                return;
            case 2:
                ((StateRefresher) this.target).refresh();
                return;
            case 3:
                ((BitmapHost) this.target).invalidate();
                return;
            case 4:
                // Runs one queued task at a time and reschedules itself while tasks remain.
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue queue = serialExecutor.queue;
                AtomicBoolean running = serialExecutor.running;
                // Only one runner drains the executor at a time. A runner that loses this
                // compareAndSet returns at once and leaves rescheduling to the one that is
                // running.
                if (running.compareAndSet(false, true)) {
                    try {
                        // At most one task is taken per run, so a queue of three tasks needs three
                        // separate submissions to the executor.
                        Runnable next = (Runnable) queue.poll();
                        if (next != null) {
                            next.run();
                        }
                    } finally {
                        // The flag is cleared in finally, so a task that throws does not block the
                        // queue. The queue is checked only after clearing, so a task added during
                        // the run is picked up by a new runner.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new TaskRunner(4, serialExecutor));
                        }
                    }
                }
                return;
            case 5:
                ((FontManagerHost) ((RendererHolder) this.target).owner).flutterJNI.prefetchDefaultFontManager();
                return;
            case 6:
                BandwidthMeterHolder bandwidthMeterHolder = (BandwidthMeterHolder) this.target;
                // A null listener means there is no meter to notify, and the task does nothing.
                NetworkTypeListener listener = bandwidthMeterHolder.listenerRef.get();
                if (listener != null) {
                    // The network type is read when the task runs, not when it was posted.
                    int networkType = bandwidthMeterHolder.networkTypeObserver.getNetworkType();
                    // Kind 0 holds a DefaultBandwidthMeter; every other kind is treated as an
                    // ExperimentalBandwidthMeter.
                    switch (listener.kind) {
                        case 0:
                            // The meter's private onNetworkTypeChanged, which its listener calls.
                            PrivateMembers.call((DefaultBandwidthMeter) listener.meter, "onNetworkTypeChanged", networkType);
                            break;
                        default:
                            // The meter's private onNetworkTypeChanged, which its listener calls.
                            PrivateMembers.call((ExperimentalBandwidthMeter) listener.meter, "onNetworkTypeChanged", networkType);
                            break;
                    }
                }
                return;
            case 7:
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                // The owner keeps these fields private.
                LifecycleRegistry registry = (LifecycleRegistry) PrivateMembers.get(lifecycleOwner, "registry");
                // ON_PAUSE is sent only when resumedCounter is 0, and pauseSent records it; ON_STOP
                // also needs pauseSent, so stop is never sent before pause.
                if ((int) PrivateMembers.get(lifecycleOwner, "resumedCounter") == 0) {
                    PrivateMembers.set(lifecycleOwner, "pauseSent", true);
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Both counters are re-read when the task runs, so a resume or start that happened
                // after posting keeps the matching event from being sent.
                if ((int) PrivateMembers.get(lifecycleOwner, "startedCounter") == 0 && (boolean) PrivateMembers.get(lifecycleOwner, "pauseSent")) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    // stopSent is set only after ON_STOP has been dispatched.
                    PrivateMembers.set(lifecycleOwner, "stopSent", true);
                }
                return;
            case 8:
                AudioBecomingNoisyReceiver noisyReceiver = (AudioBecomingNoisyReceiver) this.target;
                // The noisy callback fires only while the manager's private isEnabled is set.
                if ((boolean) PrivateMembers.get(noisyReceiver.manager, "isEnabled")) {
                    // The listener is called directly on the thread running this task.
                    noisyReceiver.listener.onAudioBecomingNoisy();
                }
                return;
            case 9:
                // The collector's private releaseInternal, which release() posts.
                PrivateMembers.call((DefaultAnalyticsCollector) this.target, "releaseInternal");
                return;
            case 10:
                // The source's private startLoadingManifest.
                PrivateMembers.call((SsMediaSource) this.target, "startLoadingManifest");
                return;
            case 11:
                // The source's private maybeUpdateSourceInfo.
                PrivateMembers.call((AdsMediaSource) this.target, "maybeUpdateSourceInfo");
                return;
            case 12:
                // The selector's private maybeInvalidateForAudioChannelCountConstraints (its spatializer's listener).
                PrivateMembers.call((DefaultTrackSelector) this.target, "maybeInvalidateForAudioChannelCountConstraints");
                return;
            case 13:
                Callback callback = (Callback) this.target;
                // A null callback is skipped; otherwise it receives a null result.
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            case 14:
                ((l_2) this.target).e(false);
                return;
            case 15:
                ((ResourceHolder) this.target).getClass();
                return;
            default:
                BetterPlayer.a((BetterPlayer) this.target);
                return;
        }
    }
}
