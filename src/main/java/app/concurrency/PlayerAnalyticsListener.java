/*
 * Receives Media3 analytics callbacks for one NativePlayerHandler and turns them into log lines
 * and events on it. Decoder and format callbacks log a tune stage tagged with the handler's
 * current generation and elapsed time. They then send either a stats event built from pairs or a
 * snapshot from buildStatsEvent. Codec, sink and load failures become error events with a
 * category. Bandwidth, underrun, dropped-frame and frame-offset callbacks update counters kept on
 * the handler, and every event goes through sendEvent with true as its second argument.
 */
package app.concurrency;

import logging.LogMessageBuilder;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PlayerAnalyticsListener implements AnalyticsListener {
    public final NativePlayerHandler nativePlayerHandler;

    public PlayerAnalyticsListener(NativePlayerHandler nativePlayerHandler) {
        this.nativePlayerHandler = nativePlayerHandler;
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception audioCodecError) {
        // Codec errors carry no extra details. The two flags here are false then true, whereas
        // onPlayerError passes true and its computed recoverable flag in those positions.
        Map emptyMap = MapsKt.emptyMap();
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildErrorEvent(audioCodecError, "AUDIO_CODEC_ERROR", "decoder", false, true, emptyMap), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        // Only the name is stored for audio. Hardware status is computed for the event but, unlike
        // the video path, is not kept on the handler.
        nativePlayerHandler.audioDecoderName = decoderName;
        long generation = nativePlayerHandler.generation;
        long elapsedMs = nativePlayerHandler.millisSinceStart();
        // The sanitized name goes to the log only; the event below carries the raw decoderName.
        String sanitizedName = NativePlayerHandler.sanitizeForLog(decoderName);
        StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=audio-decoder elapsedMs=");
        message.append(elapsedMs);
        message.append(" decoder=");
        message.append(sanitizedName);
        message.append(" initMs=");
        message.append(initializationDurationMs);
        Log.i("ExampleNativePlayer", message.toString());
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("audioDecoder", decoderName), new Pair("audioDecoderHardware", nativePlayerHandler.isHardwareCodec(decoderName)), new Pair("audioDecoderInitializationMs", Long.valueOf(initializationDurationMs))}), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        long generation = nativePlayerHandler.generation;
        long elapsedMs = nativePlayerHandler.millisSinceStart();
        // sampleMimeType can be null, and it goes through sanitizeForLog before being logged.
        String mimeType = format.sampleMimeType;
        String sanitizedMime = NativePlayerHandler.sanitizeForLog(mimeType);
        StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=audio-format elapsedMs=");
        message.append(elapsedMs);
        message.append(" mime=");
        message.append(sanitizedMime);
        message.append(" channels=");
        message.append(format.channelCount);
        Log.i("ExampleNativePlayer", message.toString());
        // buildStatsEvent takes no arguments, so the event reflects what the handler holds rather
        // than this format object.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildStatsEvent(), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {
        // Sink errors are reported under the audio category, not decoder.
        Map emptyMap = MapsKt.emptyMap();
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildErrorEvent(audioSinkError, "AUDIO_SINK_ERROR", "audio", false, true, emptyMap), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // The counter is cumulative and is incremented before the event is built, so the first
        // underrun reports 1. The buffer figures describe only this underrun.
        nativePlayerHandler.audioUnderruns++;
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("audioUnderruns", Long.valueOf(nativePlayerHandler.audioUnderruns)), new Pair("audioBufferSize", Integer.valueOf(bufferSize)), new Pair("audioBufferSizeMs", Long.valueOf(bufferSizeMs)), new Pair("audioFeedGapMs", Long.valueOf(elapsedSinceLastFeedMs))}), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Negative values are clamped to 0 before they are stored. No event is sent here; the
        // values are only read later by other code on the handler.
        nativePlayerHandler.bandwidthBps = Math.max(0L, bitrateEstimate);
        nativePlayerHandler.bandwidthSampleBytes = Math.max(0L, totalBytesLoaded);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrameCount, long elapsedMs) {
        // droppedFrames accumulates every batch. The event reports the total through
        // getDroppedFrames together with this batch's count and window; for example, batches of 5
        // then 3 report totals of 5 then 8.
        nativePlayerHandler.droppedFrames += droppedFrameCount;
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("droppedFrames", Long.valueOf(nativePlayerHandler.getDroppedFrames())), new Pair("droppedFramesInEvent", Integer.valueOf(droppedFrameCount)), new Pair("dropWindowMs", Long.valueOf(elapsedMs))}), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Details come from the failing load: bytes read and duration so far, whether it was
        // canceled, and the Media3 data type constant. A canceled load is still reported as an
        // error.
        Map details = MapsKt.mapOf(new Pair("bytesLoaded", Long.valueOf(loadEventInfo.bytesLoaded)), new Pair("loadDurationMs", Long.valueOf(loadEventInfo.loadDurationMs)), new Pair("wasCanceled", Boolean.valueOf(wasCanceled)), new Pair("dataType", Integer.valueOf(mediaLoadData.dataType)));
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildErrorEvent(error, "LOAD_ERROR", "network", false, true, details), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onVideoCodecError(AnalyticsListener.EventTime eventTime, Exception videoCodecError) {
        Map emptyMap = MapsKt.emptyMap();
        // Video codec errors share the decoder category with audio codec errors.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildErrorEvent(videoCodecError, "VIDEO_CODEC_ERROR", "decoder", false, true, emptyMap), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        nativePlayerHandler.videoDecoderName = decoderName;
        nativePlayerHandler.videoDecoderHardware = nativePlayerHandler.isHardwareCodec(decoderName);
        // Incremented before the event is built, so the first initialization reports 1
        // initialization and 0 resets, and the third reports 3 and 2.
        nativePlayerHandler.decoderInitializations++;
        long generation = nativePlayerHandler.generation;
        long elapsedMs = nativePlayerHandler.millisSinceStart();
        String sanitizedName = NativePlayerHandler.sanitizeForLog(decoderName);
        StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=video-decoder elapsedMs=");
        message.append(elapsedMs);
        message.append(" decoder=");
        message.append(sanitizedName);
        message.append(" initMs=");
        message.append(initializationDurationMs);
        Log.i("ExampleNativePlayer", message.toString());
        // Every initialization after the first counts as a decoder reset.
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildEvent("stats", new Pair[]{new Pair("videoDecoder", decoderName), new Pair("videoDecoderHardware", nativePlayerHandler.videoDecoderHardware), new Pair("decoderInitializations", Long.valueOf(nativePlayerHandler.decoderInitializations)), new Pair("decoderResets", Long.valueOf(Math.max(0L, nativePlayerHandler.decoderInitializations - 1))), new Pair("decoderInitializationMs", Long.valueOf(initializationDurationMs))}), true);
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onVideoFrameProcessingOffset(AnalyticsListener.EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
        // Batches with no frames are skipped. This also keeps the divisor totalFrames above zero
        // as long as processedFrameCount is not negative.
        if (frameCount > 0) {
            // For example, an average of 100 over 30 frames plus a batch of 10 frames totalling
            // 4000 gives (100*30 + 4000) / 40 = 175.
            long totalFrames = nativePlayerHandler.processedFrameCount + frameCount;
            nativePlayerHandler.processedFrameCount = totalFrames;
            // Running per-frame average, weighted by the frames seen so far.
            nativePlayerHandler.averageFrameOffsetUs = ((nativePlayerHandler.averageFrameOffsetUs * (totalFrames - frameCount)) + totalProcessingOffsetUs) / totalFrames;
        }
    }

    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        long generation = nativePlayerHandler.generation;
        long elapsedMs = nativePlayerHandler.millisSinceStart();
        String mimeType = format.sampleMimeType;
        String sanitizedMime = NativePlayerHandler.sanitizeForLog(mimeType);
        StringBuilder message = LogMessageBuilder.tuneMessage(generation, "tune gen=", " stage=video-format elapsedMs=");
        message.append(elapsedMs);
        message.append(" mime=");
        message.append(sanitizedMime);
        message.append(" resolution=");
        // Width and height are logged as given; unset values are not mapped to null as
        // onPlayerError does for renderer formats.
        message.append(format.width);
        message.append("x");
        message.append(format.height);
        Log.i("ExampleNativePlayer", message.toString());
        nativePlayerHandler.sendEvent(nativePlayerHandler.buildStatsEvent(), true);
    }
}
