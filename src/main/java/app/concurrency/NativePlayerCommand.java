/*
 * Carries out player commands against a shared NativePlayerHandler: seeking, surface visibility,
 * resize mode, player creation, audio track selection, stream loading and event-sink binding. Most
 * branches read their input from the MethodCall's argument map through the handler's static
 * helpers. They then change handler fields or the ExoPlayer and return a map or a boolean for the
 * caller. The load branch is the longest path. It validates and defaults its inputs, then releases
 * or stops the previous player and resets the per-stream counters. It builds a media source from
 * the URL, headers and format hint, prepares the player, and emits a "preparing" state event.
 */
package app.concurrency;

import app.channel.EventSink;
import app.channel.MethodCall;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Each instance carries one player command: kind picks the branch in invoke() and arg holds that
 * command's input. For the default branch, arg is the event emitter instead. Commands read and
 * write the handler's fields directly, with no locking in this class.
 */
public final class NativePlayerCommand implements Function0 {
    /**
     * Values 0 to 6 pick a specific command. Every other value binds the event sink.
     */
    public final int kind;
    public final NativePlayerHandler plugin;
    public final Object arg;

    /**
     * Holds only references. All work happens later, in invoke().
     */
    public NativePlayerCommand(NativePlayerHandler plugin, Object arg, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.arg = arg;
    }

    // kind selects which player command runs.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Seek that accepts "positionMs" or, when that key is missing, "ms". For example,
            // {"ms": 4000} seeks to 4000.
            case 0: {
                NativePlayerHandler plugin = this.plugin;
                Map args = NativePlayerHandler.argumentsMap((MethodCall) arg);
                Long pos = NativePlayerHandler.getLongOrNull(args, "positionMs");
                long positionMs;
                if (pos != null) {
                    positionMs = pos.longValue();
                } else {
                    Long ms = NativePlayerHandler.getLongOrNull(args, "ms");
                    if (ms == null) {
                        throw new IllegalArgumentException("seekTo position is required");
                    }
                    positionMs = ms.longValue();
                }
                ExoPlayer player = plugin.player;
                if (player != null) {
                    // Negative targets are clamped to 0, so -2000 seeks to the start. With no
                    // player, no seek happens, but stats are still returned.
                    player.seekTo(Math.max(0L, positionMs));
                }
                // The reply is the handler's "position" stats snapshot rather than an
                // acknowledgement.
                return plugin.collectStats("position");
            }
            case 1: {
                NativePlayerHandler plugin = this.plugin;
                Object rawVisible = NativePlayerHandler.argumentsMap((MethodCall) arg).get("visible");
                // A value that is not a Boolean, such as the string "true", counts as missing and
                // throws.
                Boolean visible = rawVisible instanceof Boolean ? (Boolean) rawVisible : null;
                if (visible == null) {
                    throw new IllegalArgumentException("setVisible.visible is required");
                }
                // The flag is stored inverted, and updateSurfaceVisibility() then applies it to
                // the view.
                plugin.surfaceHidden = !visible;
                plugin.updateSurfaceVisibility();
                Pair visiblePair = new Pair("visible", visible);
                // surfaceVisible is true only when visible=true and isRadio=false.
                // Flipping either flag gives false.
                boolean surfaceVisible = visible && !plugin.isRadio;
                return MapsKt.mapOf(visiblePair, new Pair("surfaceVisible", Boolean.valueOf(
                        surfaceVisible)));
            }
            case 2: {
                NativePlayerHandler plugin = this.plugin;
                String mode = NativePlayerHandler.getStringOrNull(
                        NativePlayerHandler.argumentsMap((MethodCall) arg), "mode");
                // A missing mode falls back to "fit".
                plugin.setResizeMode(mode == null ? "fit" : mode);
                // The reply holds the mode read back from the handler after setResizeMode(), not
                // the raw argument.
                String resizeMode = plugin.resizeMode;
                return MapsKt.mapOf(new Pair("mode", resizeMode));
            }
            case 3: {
                NativePlayerHandler plugin = this.plugin;
                // The profile is parsed as if the stream were live (true), because no stream
                // information is available here.
                BufferProfile profile = NativePlayerHandler.parseBufferProfile(
                        NativePlayerHandler.argumentsMap((MethodCall) arg).get("profile"), true);
                // ensurePlayer is called for its side effect, and its returned player is not used
                // in this branch.
                plugin.ensurePlayer(profile);
                Map stats = plugin.collectStats("state");
                Map surfaceInfo = MapsKt.mapOf(
                        new Pair("surfaceType", "SurfaceView"),
                        new Pair("frameRateStrategy", "off"));
                // The surface details are merged over the stats. Where both maps share a key, the
                // surface value wins.
                return MapsKt.plus(stats, surfaceInfo);
            }
            case 4: {
                NativePlayerHandler plugin = this.plugin;
                Map args = NativePlayerHandler.argumentsMap((MethodCall) arg);
                Long groupIndexLong = NativePlayerHandler.getLongOrNull(args, "groupIndex");
                if (groupIndexLong == null) {
                    throw new IllegalArgumentException("groupIndex is required");
                }
                // The group index counts every track group, not just audio ones, matching the
                // indexes the audio listing reports.
                int groupIndex = (int) groupIndexLong.longValue();
                Long trackIndexLong = NativePlayerHandler.getLongOrNull(args, "trackIndex");
                if (trackIndexLong == null) {
                    throw new IllegalArgumentException("trackIndex is required");
                }
                int trackIndex = (int) trackIndexLong.longValue();
                ExoPlayer player = plugin.player;
                if (player == null) {
                    throw new IllegalStateException("Player is not initialized");
                }
                ImmutableList groups = player.getCurrentTracks().getGroups();
                // The range check uses the player's current tracks, so an index taken from an
                // older listing can fail after the tracks change.
                if (groupIndex < 0 || groupIndex >= groups.size()) {
                    throw new IllegalArgumentException("Unknown audio group");
                }
                Tracks.Group group = (Tracks.Group) groups.get(groupIndex);
                // The group must be an audio group, the type the audio listing in NativePlayerTask
                // keeps. trackIndex must lie in [0, group.length).
                if (group.getType() != C.TRACK_TYPE_AUDIO || trackIndex < 0 || trackIndex >= group.length) {
                    throw new IllegalArgumentException("Unknown audio track");
                }
                TrackGroup trackGroup = group.getMediaTrackGroup();
                // The existing selection parameters are copied and only the override for this
                // group's track type is replaced, so other settings carry over.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                        .buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(trackGroup, trackIndex))
                        .build());
                // TRUE is returned only when the override was applied. Every failure path throws
                // instead.
                return Boolean.TRUE;
            }
            case 5: {
                NativePlayerHandler plugin = this.plugin;
                Map args = NativePlayerHandler.argumentsMap((MethodCall) arg);
                String rawUrl = NativePlayerHandler.getStringOrNull(args, "url");
                String baseUrlRaw = rawUrl != null ? StringsKt.trim(rawUrl).toString() : null;
                String streamUrl;
                if (baseUrlRaw == null) {
                    streamUrl = "";
                } else {
                    streamUrl = baseUrlRaw;
                }
                // The url is required: a null url, or one that is empty after trimming, throws.
                if (streamUrl.length() <= 0) {
                    throw new IllegalArgumentException("load.url is required");
                }
                Long generationLong = NativePlayerHandler.getLongOrNull(args, "generation");
                // With no generation given, the next one after the current value is used, so 7
                // becomes 8.
                long generation = generationLong != null ? generationLong.longValue() : plugin.generation + 1;
                Object rawLive = args.get("isLive");
                Boolean liveBool = rawLive instanceof Boolean ? (Boolean) rawLive : null;
                boolean isLive;
                if (liveBool != null) {
                    isLive = liveBool.booleanValue();
                } else {
                    // A missing or non-Boolean isLive defaults to true.
                    isLive = true;
                }
                Object rawRadio = args.get("isRadio");
                Boolean isRadioBoxed = rawRadio instanceof Boolean ? (Boolean) rawRadio : null;
                // A missing or non-Boolean isRadio defaults to false.
                boolean isRadio = isRadioBoxed != null ? isRadioBoxed.booleanValue() : false;
                String formatHint = NativePlayerHandler.getStringOrNull(args, "formatHint");
                // The profile argument is parsed with isLive, so the same input can give a
                // different profile for live and non-live streams.
                BufferProfile profile = NativePlayerHandler.parseBufferProfile(args.get("profile"),
                        isLive);
                if (isLive && Intrinsics.areEqual(NativePlayerHandler.normalizeStreamType(formatHint),
                        "ts")) {
                    // A live stream whose hint normalizes to "ts" always gets this fixed "liveTs"
                    // profile, whatever profile argument was passed.
                    profile = new BufferProfile(5000, 10000, 1500, 5000, "liveTs");
                }
                Long initialPositionLong = NativePlayerHandler.getLongOrNull(args,
                        "initialPositionMs");
                Object rawAutoPlay = args.get("autoPlay");
                Boolean autoPlayBool = rawAutoPlay instanceof Boolean ? (Boolean) rawAutoPlay : null;
                boolean autoPlay;
                if (autoPlayBool != null) {
                    autoPlay = autoPlayBool.booleanValue();
                } else {
                    // A missing or non-Boolean autoPlay defaults to true, so playback starts once
                    // ready.
                    autoPlay = true;
                }
                Object rawHeaders = args.get("headers");
                Map headersDynamic = rawHeaders instanceof Map ? (Map) rawHeaders : null;
                Map headers;
                // Only entries with a String key and a String value are kept; the rest are dropped
                // silently. With no headers map, an empty map is used.
                if (headersDynamic == null) {
                    headers = MapsKt.emptyMap();
                } else {
                    // For example, {"Authorization": "x", "Retry": 3} keeps only Authorization.
                    Iterable<Map.Entry> entries = headersDynamic.entrySet();
                    ArrayList pairs = new ArrayList();
                    Iterator<Map.Entry> it = entries.iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = it.next();
                        Object keyObj = entry.getKey();
                        Object valueObj = entry.getValue();
                        String key = keyObj instanceof String ? (String) keyObj : null;
                        Pair pair;
                        if (key != null) {
                            String value = valueObj instanceof String ? (String) valueObj : null;
                            if (value != null) {
                                pair = new Pair(key, value);
                            } else {
                                pair = null;
                            }
                        } else {
                            pair = null;
                        }
                        if (pair != null) {
                            pairs.add(pair);
                        }
                    }
                    headers = MapsKt.toMap(pairs);
                }
                String mimeType = NativePlayerHandler.getStringOrNull(args, "mimeType");
                Long requestedAtLong = NativePlayerHandler.getLongOrNull(args, "requestedAtMs");
                // With no requestedAtMs, the current wall-clock time is used as the request time.
                plugin.requestedAtMs = requestedAtLong != null ? requestedAtLong.longValue() : System.currentTimeMillis();
                // The trigger is sanitized before it is stored, because it is written into log
                // lines below.
                plugin.loadTrigger = NativePlayerHandler.sanitizeForLog(
                        NativePlayerHandler.getStringOrNull(args, "trigger"));
                // Stopping the previous source is timed with wall-clock milliseconds and logged as
                // its own stage.
                long stopStartedAt = System.currentTimeMillis();
                // A player whose buffer profile differs from the new one is released. Otherwise,
                // any existing player is stopped and emptied of media items.
                if (plugin.player != null && !Intrinsics.areEqual(plugin.bufferProfile, profile)) {
                    plugin.releasePlayer();
                } else {
                    ExoPlayer stopPlayer = plugin.player;
                    if (stopPlayer != null) {
                        stopPlayer.stop();
                    }
                    ExoPlayer clearPlayer = plugin.player;
                    if (clearPlayer != null) {
                        clearPlayer.clearMediaItems();
                    }
                }
                long stopElapsed = System.currentTimeMillis() - stopStartedAt;
                Log.i("AcmeNativePlayer", "tune gen=" + generation + " stage=previous-source-stopped durationMs=" + stopElapsed);
                // The generation is stored before the transfer listener and the log lines read it,
                // so they all use the same value.
                plugin.generation = generation;
                // Radio loads start with isRadio set, which makes setVisible report
                // surfaceVisible=false.
                plugin.isRadio = isRadio;
                plugin.streamUrl = streamUrl;
                // These counters are atomic, unlike the plain fields below, and are reset with
                // set().
                plugin.bytesLoaded.set(0L);
                plugin.lastNetworkTimeMs.set(0L);
                plugin.firstByteTimeMs.set(0L);
                plugin.bandwidthBps = 0L;
                plugin.bandwidthSampleBytes = 0L;
                plugin.droppedFrames = 0L;
                plugin.audioUnderruns = 0L;
                plugin.decoderInitializations = 0L;
                plugin.videoDecoderName = null;
                plugin.audioDecoderName = null;
                plugin.videoDecoderHardware = null;
                // -1 marks "no value yet" for lastRenderedFrames, readyGeneration and
                // firstFrameGeneration, while the other counters reset to 0.
                plugin.lastRenderedFrames = -1L;
                // Frame progress is timed from now on the monotonic elapsedRealtime clock, not
                // wall-clock time.
                plugin.lastFrameProgressMs = SystemClock.elapsedRealtime();
                plugin.lastHealthLogMs = 0L;
                plugin.stallReported = false;
                plugin.averageFrameOffsetUs = 0L;
                plugin.processedFrameCount = 0L;
                plugin.readyGeneration = -1L;
                plugin.firstFrameGeneration = -1L;
                // Each tune log line tags its stage with the generation, so the stages of one load
                // can be matched up.
                long tuneGeneration = plugin.generation;
                String tuneTrigger = plugin.loadTrigger;
                long tuneElapsed = plugin.millisSinceStart();
                String tuneFormat = NativePlayerHandler.normalizeStreamType(formatHint);
                if (tuneFormat == null) {
                    tuneFormat = "auto";
                }
                // Identity hash codes tell player and surface instances apart across loads in the
                // logs.
                Log.i("AcmeNativePlayer", "tune gen=" + tuneGeneration + " stage=load-start trigger=" + tuneTrigger + " elapsedMs=" + tuneElapsed + " format=" + tuneFormat + " player=" + System.identityHashCode(plugin.player) + " surface=" + System.identityHashCode(plugin.playerView.getVideoSurfaceView()));
                // resizeMode is optional for a load. When it is absent, the current mode is kept.
                String nextResizeMode = NativePlayerHandler.getStringOrNull(args, "resizeMode");
                if (nextResizeMode != null) {
                    plugin.setResizeMode(nextResizeMode);
                }
                plugin.updateSurfaceVisibility();
                // The player is obtained with the profile chosen above, after the previous source
                // was released or stopped.
                ExoPlayer player = plugin.ensurePlayer(profile);
                long playerGeneration = plugin.generation;
                long playerElapsed = plugin.millisSinceStart();
                int playerHash = System.identityHashCode(player);
                int surfaceHash = System.identityHashCode(plugin.playerView.getVideoSurfaceView());
                Log.i("AcmeNativePlayer", "tune gen=" + playerGeneration + " stage=player-ready elapsedMs=" + playerElapsed + " player=" + playerHash + " surface=" + surfaceHash);
                // The media id is the generation as text, for example "8".
                String mediaId = String.valueOf(generation);
                Uri uri = Uri.parse(streamUrl);
                // Infer the MIME type from the format hint when none was given.
                if (mimeType == null || StringsKt.isBlank(mimeType)) {
                    String inferredKind = NativePlayerHandler.normalizeStreamType(formatHint);
                    if (inferredKind != null) {
                        // For example, a hint that normalizes to "dash" gives the MPD MIME type.
                        // Any unlisted kind leaves the MIME type null.
                        switch (inferredKind) {
                            case "hls":
                                mimeType = MimeTypes.APPLICATION_M3U8;
                                break;
                            case "dash":
                                mimeType = MimeTypes.APPLICATION_MPD;
                                break;
                            case "ss":
                                mimeType = MimeTypes.APPLICATION_SS;
                                break;
                            case "ts":
                                mimeType = MimeTypes.VIDEO_MP2T;
                                break;
                            default:
                                mimeType = null;
                                break;
                        }
                    } else {
                        mimeType = null;
                    }
                }
                MediaItem mediaItem = new MediaItem.Builder().setMediaId(mediaId).setUri(uri).setMimeType(mimeType).build();
                Context context = plugin.appContext;
                // Redirects may switch between http and https. Connections time out after 15 s and
                // reads after 30 s.
                DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
                httpFactory.setAllowCrossProtocolRedirects(true);
                httpFactory.setConnectTimeoutMs(15000);
                httpFactory.setReadTimeoutMs(30000);
                // The filtered headers are sent with every request this factory makes.
                httpFactory.setDefaultRequestProperties(headers);
                DefaultBandwidthMeter meter = plugin.bandwidthMeter;
                // This check runs only after the previous source has been stopped and the
                // per-stream state reset.
                if (meter == null) {
                    throw new IllegalStateException("Bandwidth meter is unavailable");
                }
                // The listener is tagged with this load's generation.
                httpFactory.setTransferListener(new FirstByteTrackingListener(plugin, meter, generation));
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
                MediaSource mediaSource;
                String streamKind = NativePlayerHandler.normalizeStreamType(formatHint);
                // "ts" hints use a progressive source with TS extractor flags, "hls" uses
                // chunkless preparation, and every other hint goes to the default factory.
                if (Intrinsics.areEqual(streamKind, "ts")) {
                    DefaultExtractorsFactory extractorFactory = new DefaultExtractorsFactory();
                    extractorFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                            | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                            | DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                            extractorFactory).createMediaSource(mediaItem);
                } else if (Intrinsics.areEqual(streamKind, "hls")) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(
                            true).createMediaSource(mediaItem);
                } else {
                    mediaSource = new DefaultMediaSourceFactory(
                            dataSourceFactory).createMediaSource(mediaItem);
                }
                // Only a positive initial position is passed. A missing, 0 or negative value uses
                // the source's default start position.
                if (initialPositionLong != null && initialPositionLong > 0L) {
                    player.setMediaSource(mediaSource, initialPositionLong);
                } else {
                    player.setMediaSource(mediaSource);
                }
                player.prepare();
                // Play-when-ready is set after prepare(). With autoPlay false, the player prepares
                // but stays paused.
                player.setPlayWhenReady(autoPlay);
                long prepareGeneration = plugin.generation;
                long prepareElapsed = plugin.millisSinceStart();
                String sourceKind = mediaSource.getClass().getSimpleName();
                Log.i("AcmeNativePlayer", "tune gen=" + prepareGeneration + " stage=prepare elapsedMs=" + prepareElapsed + " source=" + sourceKind);
                // The event reports the normalized hint, which can be null, rather than the "auto"
                // label used in the log.
                plugin.sendEvent(plugin.buildEvent("state", new Pair("state", "preparing"),
                        new Pair("isLive", Boolean.valueOf(isLive)),
                        new Pair("isRadio", plugin.isRadio),
                        new Pair("autoPlay", Boolean.valueOf(autoPlay)),
                        new Pair("formatHint",
                                NativePlayerHandler.normalizeStreamType(formatHint)),
                        new Pair("surfaceType", "SurfaceView"),
                        new Pair("frameRateStrategy", "off")), true);
                // The reply is a "state" stats snapshot taken right after prepare, not after
                // playback starts.
                return plugin.collectStats("state");
            }
            // Unlike kind 0, this seek requires "positionMs" and has no "ms" fallback.
            case 6: {
                NativePlayerHandler plugin = this.plugin;
                Long positionLong = NativePlayerHandler.getLongOrNull(
                        NativePlayerHandler.argumentsMap((MethodCall) arg), "positionMs");
                if (positionLong == null) {
                    throw new IllegalArgumentException("seek.positionMs is required");
                }
                long positionMs = positionLong.longValue();
                ExoPlayer player = plugin.player;
                if (player != null) {
                    player.seekTo(Math.max(0L, positionMs));
                }
                return plugin.collectStats("position");
            }
            default: {
                // Stores the emitter as the handler's sink and sends it an initial snapshot
                // straight away.
                NativePlayerHandler plugin = this.plugin;
                EventSink emitter = (EventSink) this.arg;
                plugin.eventSink = emitter;
                Map last = plugin.lastStats;
                // The last cached stats are preferred, and fresh ones are collected only when none
                // are cached.
                if (last == null) {
                    last = plugin.collectStats("state");
                }
                emitter.success(last);
                return Unit.INSTANCE;
            }
        }
    }
}
