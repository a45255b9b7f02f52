/*
 * Receives Media3 player callbacks for one NativePlayerHandler and forwards them as events.
 * Loading, playing and playback-state changes each send a snapshot from collectStats("state"),
 * while track and video-size changes send stats. Player errors are classified into a category and
 * a recoverable flag and sent with renderer details. Ready and first-frame stages are logged only
 * when the handler's generation differs from readyGeneration or firstFrameGeneration, which this
 * listener then updates.
 */
package app.concurrency;

import logging.LogMessageBuilder;

import android.media.MediaCodec;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PlayerEventListener implements Player.Listener {
    public final NativePlayerHandler nativePlayerHandler;

    public PlayerEventListener(NativePlayerHandler nativePlayerHandler) {
        this.nativePlayerHandler = nativePlayerHandler;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsLoadingChanged(boolean isLoading) {
        // The isLoading value itself is not passed on; collectStats builds the state snapshot on
        // its own.
        nativePlayerHandler.sendEvent(nativePlayerHandler.collectStats("state"), true);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        nativePlayerHandler.sendEvent(nativePlayerHandler.collectStats("state"), true);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        // Ready is logged once per tune generation.
        if (playbackState == Player.STATE_READY) {
            // The generation is read once, so the comparison, the stored value and the log all use
            // the same number.
            long generation = nativePlayerHandler.generation;
            // readyGeneration holds the generation last logged as ready, so a return to ready after
            // rebuffering in the same generation is not logged again.
            if (nativePlayerHandler.readyGeneration != generation) {
                nativePlayerHandler.readyGeneration = generation;
                long elapsedMs = nativePlayerHandler.millisSinceStart();
                StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=ready elapsedMs=");
                message.append(elapsedMs);
                Log.i("ExampleNativePlayer", message.toString());
            }
        }
        // Sent for every playback state, including a repeated ready that was not logged above.
        nativePlayerHandler.sendEvent(nativePlayerHandler.collectStats("state"), true);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException error) {
        ExoPlaybackException exoPlaybackException;
        String category;
        Format rendererFormat;
        // Non-Exo PlaybackException instances leave exoPlaybackException null. This sends them to
        // the cause-chain branch and makes every renderer detail null.
        if (error instanceof ExoPlaybackException) {
            exoPlaybackException = (ExoPlaybackException) error;
        } else {
            exoPlaybackException = null;
        }
        // ExoPlaybackException types: source maps to network, renderer to decoder, remote to
        // remote, unexpected to unexpected.
        Integer errorType = exoPlaybackException != null ? Integer.valueOf(exoPlaybackException.type) : null;
        if (errorType != null && errorType.intValue() == ExoPlaybackException.TYPE_SOURCE) {
            category = "network";
        } else if (errorType != null && errorType.intValue() == ExoPlaybackException.TYPE_RENDERER) {
            category = "decoder";
        } else if (errorType != null && errorType.intValue() == ExoPlaybackException.TYPE_REMOTE) {
            category = "remote";
        } else if (errorType != null && errorType.intValue() == ExoPlaybackException.TYPE_UNEXPECTED) {
            category = "unexpected";
        } else {
            // Classify by the cause chain: network causes first, then codec causes.
            boolean networkCause = false;
            // Other exceptions and unlisted types are classified here. An IOException or
            // HttpDataSourceException anywhere in the chain wins over a CodecException, and with neither the
            // category is playback.
            ArrayList causes = NativePlayerHandler.causeChain(error);
            int causeCount = causes.size();
            for (int index = 0; index < causeCount; index++) {
                Throwable cause = (Throwable) causes.get(index);
                // The first matching cause ends the scan.
                if (cause instanceof HttpDataSourceException || cause instanceof IOException) {
                    networkCause = true;
                    break;
                }
            }
            if (networkCause) {
                category = "network";
            } else {
                boolean codecCause = false;
                // The chain is built again for the codec scan. For example, a chain holding only a
                // CodecException ends as decoder, while one holding both that and an IOException
                // ends as network.
                ArrayList codecCauses = NativePlayerHandler.causeChain(error);
                int codecCauseCount = codecCauses.size();
                for (int index = 0; index < codecCauseCount; index++) {
                    if (((Throwable) codecCauses.get(index)) instanceof MediaCodec.CodecException) {
                        codecCause = true;
                        break;
                    }
                }
                if (codecCause) {
                    category = "decoder";
                } else {
                    category = "playback";
                }
            }
        }
        // getErrorCodeName supplies the event's code string, in the position where the analytics
        // listener passes fixed names such as LOAD_ERROR.
        String errorCodeName = error.getErrorCodeName();
        boolean recoverable = false;
        // Only network and decoder errors are marked recoverable; remote, unexpected and playback
        // are not. For example, TYPE_REMOTE gives the category remote with recoverable false.
        if (category.equals("network") || category.equals("decoder")) {
            recoverable = true;
        }
        // The numeric errorCode is kept in the details alongside the code name.
        Pair errorCodePair = new Pair("errorCode", Integer.valueOf(error.errorCode));
        String rendererName = null;
        if (exoPlaybackException != null) {
            rendererName = exoPlaybackException.rendererName;
        }
        Pair rendererNamePair = new Pair("rendererName", rendererName);
        // Pairs whose value is null stay in the details map as null entries rather than being left
        // out.
        Pair rendererIndexPair = new Pair("rendererIndex", exoPlaybackException != null ? Integer.valueOf(exoPlaybackException.rendererIndex) : null);
        Map rendererFormatMap;
        // The assignment inside the condition reads rendererFormat once. Without an Exo exception
        // or a renderer format, the rendererFormat detail is null.
        if (exoPlaybackException != null && (rendererFormat = exoPlaybackException.rendererFormat) != null) {
            // Unset format values (NO_VALUE) are reported as null.
            rendererFormatMap = MapsKt.mapOf(
                    new Pair("mime", rendererFormat.sampleMimeType),
                    new Pair("codecs", rendererFormat.codecs),
                    new Pair("width", rendererFormat.width == Format.NO_VALUE ? null : Integer.valueOf(rendererFormat.width)),
                    new Pair("height", rendererFormat.height == Format.NO_VALUE ? null : Integer.valueOf(rendererFormat.height)),
                    new Pair("sampleRate", rendererFormat.sampleRate == Format.NO_VALUE ? null : Integer.valueOf(rendererFormat.sampleRate)),
                    new Pair("channels", rendererFormat.channelCount == Format.NO_VALUE ? null : Integer.valueOf(rendererFormat.channelCount)));
        } else {
            rendererFormatMap = null;
        }
        Pair rendererFormatPair = new Pair("rendererFormat", rendererFormatMap);
        // rendererFormatSupport is the raw Media3 support constant, or null for non-Exo errors.
        Map details = MapsKt.mapOf(errorCodePair, rendererNamePair, rendererIndexPair, rendererFormatPair, new Pair("rendererFormatSupport", exoPlaybackException != null ? Integer.valueOf(exoPlaybackException.rendererFormatSupport) : null));
        // Player errors pass true as the fourth flag, where the analytics listener's errors pass
        // false.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildErrorEvent(error, errorCodeName, category, true, recoverable, details), true);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRenderedFirstFrame() {
        long generation = nativePlayerHandler.generation;
        // firstFrameGeneration holds the generation whose first frame was last reported, so each
        // generation logs and sends firstFrame once.
        if (nativePlayerHandler.firstFrameGeneration != generation) {
            nativePlayerHandler.firstFrameGeneration = generation;
            long elapsedMs = nativePlayerHandler.millisSinceStart();
            // Identity hashes of the player and the surface view are logged so that different
            // instances show as different numbers; a null surface view logs 0.
            int playerHash = System.identityHashCode(nativePlayerHandler.player);
            int surfaceHash = System.identityHashCode(nativePlayerHandler.playerView.getVideoSurfaceView());
            StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=first-frame elapsedMs=");
            message.append(elapsedMs);
            message.append(" player=");
            message.append(playerHash);
            message.append(" surface=");
            message.append(surfaceHash);
            Log.i("ExampleNativePlayer", message.toString());
            // The firstFrame stat is sent only inside this check, so it goes out once each time
            // the generation changes.
            nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("firstFrame", Boolean.TRUE)}), true);
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        // The Tracks argument is not used; the event is whatever buildStatsEvent produces.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildStatsEvent(), true);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // Sizes are sent as given, without the null mapping applied to renderer formats.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("videoWidth", Integer.valueOf(videoSize.width)), new Pair("videoHeight", Integer.valueOf(videoSize.height)), new Pair("pixelWidthHeightRatio", Double.valueOf(videoSize.pixelWidthHeightRatio))}), true);
    }
}
