/*
 * Wraps a bandwidth TransferListener, forwards every callback to it, and also feeds network
 * transfer progress into its owning NativePlayerHandler for one tune generation. The generation
 * captured at construction is compared with the owner's current generation on each byte callback.
 * A listener left over from an earlier tune therefore still forwards to the delegate but no longer
 * touches the owner's counters. The owner's bytesLoaded, lastNetworkTimeMs and firstByteTimeMs are
 * updated through atomic operations rather than locks.
 */
package app.concurrency;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import logging.LogMessageBuilder;

public final class FirstByteTrackingListener implements TransferListener {
    public final TransferListener bandwidthDelegate;
    public final long generation;
    public final NativePlayerHandler owner;

    public FirstByteTrackingListener(NativePlayerHandler owner, TransferListener bandwidthDelegate, long generation) {
        this.owner = owner;
        this.bandwidthDelegate = bandwidthDelegate;
        this.generation = generation;
    }

    @Override // androidx.media3.datasource.TransferListener
    public final void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        // Forwarded before the filter below, so the delegate also sees cache transfers, zero-byte
        // calls and stale generations.
        this.bandwidthDelegate.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        // Only network bytes of the current tune generation are counted.
        if (!isNetwork || bytesTransferred <= 0 || this.owner.generation != this.generation) {
            return;
        }
        NativePlayerHandler nativePlayerHandler = this.owner;
        nativePlayerHandler.bytesLoaded.addAndGet(bytesTransferred);
        // lastNetworkTimeMs uses the monotonic elapsedRealtime clock, while firstByteTimeMs below
        // uses wall-clock time.
        nativePlayerHandler.lastNetworkTimeMs.set(SystemClock.elapsedRealtime());
        // firstByteTimeMs stays 0 until the first counted byte, then holds its wall-clock time. Only
        // the thread that wins the compareAndSet logs first-byte, so it is logged once until the
        // field is reset to 0.
        if (nativePlayerHandler.firstByteTimeMs.compareAndSet(0L, System.currentTimeMillis())) {
            long elapsedMs = nativePlayerHandler.millisSinceStart();
            StringBuilder message = LogMessageBuilder.tuneMessage(this.generation, "tune gen=", " stage=first-byte elapsedMs=");
            message.append(elapsedMs);
            Log.i("ExampleNativePlayer", message.toString());
        }
    }

    @Override // androidx.media3.datasource.TransferListener
    public final void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // The three remaining callbacks only forward to the delegate and do not check the
        // generation.
        this.bandwidthDelegate.onTransferEnd(source, dataSpec, isNetwork);
    }

    @Override // androidx.media3.datasource.TransferListener
    public final void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        this.bandwidthDelegate.onTransferInitializing(source, dataSpec, isNetwork);
    }

    @Override // androidx.media3.datasource.TransferListener
    public final void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        this.bandwidthDelegate.onTransferStart(source, dataSpec, isNetwork);
    }
}
