/*
 * Bridges a method-call channel and an event stream to a media3 ExoPlayer that renders into a
 * SurfaceView inside a black wrapper view. onMethodCall turns each method name into a command or
 * task object, and handleCall runs it on the main thread and replies with its value or an error.
 * ensurePlayer builds the player lazily from a buffer profile, attaches the two listeners and
 * posts a delayed task, and releasePlayer undoes those steps. Playback state lives in public
 * fields such as generation, the counters and the decoder names. collectStats, buildEvent and
 * buildErrorEvent read those fields to build the maps that sendEvent delivers through the sink.
 */
package app.concurrency

import app.async.DispatchTask
import app.channel.EventSink
import app.channel.EventSinkBase
import app.channel.MethodCall
import app.channel.MethodCallHandler
import app.channel.Result
import app.channel.StreamHandler
import app.playback.BitmapHost

import android.content.Context
import android.graphics.Color
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout

import dev.nikaj.noxaplayer.MainActivity

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

import kotlin.math.max

class NativePlayerHandler(context: MainActivity, @JvmField val hostLayout: FrameLayout) :
    MethodCallHandler,
    StreamHandler {
    /**
     * The activity, held as a Context, builds the views, the renderers factory, the bandwidth
     * meter and the player.
     */
    @JvmField
    val appContext: Context = context
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    var eventSink: EventSink? = null
    @JvmField
    var player: ExoPlayer? = null
    @JvmField
    var bandwidthMeter: DefaultBandwidthMeter? = null
    /**
     * The profile the current player was built with; releasePlayer resets it to null.
     */
    @JvmField
    var bufferProfile: BufferProfile? = null
    /**
     * Kept so the pending Runnable can be removed from mainHandler before a new one is posted and
     * on release.
     */
    var positionPollTask: Runnable? = null

    @JvmField
    var generation: Long = 0

    @JvmField
    val bytesLoaded = AtomicLong(0)
    @JvmField
    val lastNetworkTimeMs = AtomicLong(0)
    @JvmField
    var bandwidthBps: Long = 0
    @JvmField
    var bandwidthSampleBytes: Long = 0
    @JvmField
    var droppedFrames: Long = 0
    @JvmField
    var audioUnderruns: Long = 0
    @JvmField
    var decoderInitializations: Long = 0
    @JvmField
    var videoDecoderName: String? = null
    @JvmField
    var audioDecoderName: String? = null
    @JvmField
    var videoDecoderHardware: Boolean? = null
    @JvmField
    var averageFrameOffsetUs: Long = 0
    @JvmField
    val firstByteTimeMs = AtomicLong(0)

    @JvmField
    val videoView = FrameLayout(appContext)
    @JvmField
    val playerView = BitmapHost(appContext)
    /** Set by setVisible(false): the surface stays hidden while it is set. */
    @JvmField
    var surfaceHidden = false
    /** Set by a radio (audio-only) load; the surface stays hidden while it is set. */
    @JvmField
    var isRadio = false

    @JvmField
    var resizeMode: String = "fit"

    init {
        // playerView is fully configured before it is added to videoView, and focus is blocked so
        // the views never take key focus.
        playerView.apply {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = FrameLayout.FOCUS_BLOCK_DESCENDANTS
            setUseController(false)
            // Never show the buffering indicator
            setShowBuffering(0)
            setShutterBackgroundColor(Color.BLACK)
            // Keeps the last frame on screen across a player reset, so the shutter color does not
            // flash between streams.
            setKeepContentOnPlayerReset(true)
            keepScreenOn = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // Construction fails with IllegalStateException unless the video surface is a
            // SurfaceView; the stats report surfaceType as SurfaceView.
            val surfaceView = videoSurfaceView as? SurfaceView
                ?: throw IllegalStateException("Native player must use a SurfaceView")
            surfaceView.isFocusable = false
            surfaceView.isFocusableInTouchMode = false
            // With media overlay ordering off, the surface does not sit above other SurfaceViews
            // in the window.
            surfaceView.setZOrderMediaOverlay(false)
        }
        videoView.isFocusable = false
        videoView.isFocusableInTouchMode = false
        videoView.descendantFocusability = FrameLayout.FOCUS_BLOCK_DESCENDANTS
        videoView.setBackgroundColor(Color.BLACK)
        // Starts hidden and becomes visible only through updateSurfaceVisibility, while setVisible
        // has not hidden it and the stream is not radio.
        videoView.visibility = View.GONE
        // setResizeMode runs last, so the field and the view start out consistent with each other.
        videoView.addView(playerView)
        setResizeMode("fit")
    }
    /**
     * Properties initialize in declaration order, so while these constructors run, the fields
     * declared below still hold JVM defaults (0, null, false). For example, firstFrameGeneration
     * reads 0 here, not -1.
     */
    val playerListener = PlayerEventListener(this)
    val analyticsListener = PlayerAnalyticsListener(this)

    /** When the rendered-frame count last changed (elapsedRealtime). */
    @JvmField
    var lastFrameProgressMs: Long = 0
    @JvmField
    var processedFrameCount: Long = 0
    @JvmField
    var firstFrameGeneration: Long = -1
    @JvmField
    var readyGeneration: Long = -1
    @JvmField
    var streamUrl: String? = null
    @JvmField
    var lastStats: LinkedHashMap<String, Any?>? = null
    @JvmField
    var requestedAtMs: Long = 0
    /** A frame stall has been reported and frames have not moved since. */
    @JvmField
    var stallReported = false
    @JvmField
    var loadTrigger: String = "unknown"
    /** The last rendered-frame count the position poll saw. */
    @JvmField
    var lastRenderedFrames: Long = -1
    /** When the position poll last logged the health line (elapsedRealtime). */
    @JvmField
    var lastHealthLogMs: Long = 0

    /**
     * Wraps the media format info in a "stats" event. With no player, or no current formats, the
     * event holds only type, generation and timestampMs.
     */
    fun buildStatsEvent(): LinkedHashMap<String, Any?> {
        val fields = mediaFormatInfo(player).map { (key, value) -> key to value }.toTypedArray()
        return buildEvent("stats", *fields)
    }

    /**
     * Treats a decoder name as hardware unless its lowercased form starts with omx.google. or
     * c2.android., or contains ffmpeg or software. For example, "OMX.Google.h264.decoder" gives
     * false and "c2.example.avc.decoder" gives true.
     */
    fun isHardwareCodec(codecName: String): Boolean {
        val name = codecName.lowercase(Locale.US)
        return !name.startsWith("omx.google.") &&
            !name.startsWith("c2.android.") &&
            !name.contains("ffmpeg") &&
            !name.contains("software")
    }

    /**
     * Adds video keys only when a video format is present, and audio keys likewise, so a missing
     * format leaves its keys out. NO_VALUE fields become null. A bitrate of NO_VALUE or below 1
     * falls back to averageBitrate: bitrate NO_VALUE with an average of 2000000 yields 2000000,
     * and when both are missing the key holds null.
     */
    fun mediaFormatInfo(player: ExoPlayer?): LinkedHashMap<String, Any?> {
        val info = LinkedHashMap<String, Any?>()
        val videoFormat = player?.videoFormat
        if (videoFormat != null) {
            info["videoMime"] = videoFormat.sampleMimeType ?: videoFormat.containerMimeType
            info["videoCodecs"] = videoFormat.codecs
            info["videoWidth"] = videoFormat.width.takeIf { it != Format.NO_VALUE }
            info["videoHeight"] = videoFormat.height.takeIf { it != Format.NO_VALUE }
            // NO_VALUE for a float is negative, so the positive test also maps it to null.
            info["videoFrameRate"] = videoFormat.frameRate.takeIf { it > 0f }?.toDouble()
            info["videoBitrate"] =
                videoFormat.bitrate.takeIf { it != Format.NO_VALUE && it > 0 }
                    ?: videoFormat.averageBitrate.takeIf { it != Format.NO_VALUE && it > 0 }
        }
        val audioFormat = player?.audioFormat
        if (audioFormat != null) {
            info["audioMime"] = audioFormat.sampleMimeType ?: audioFormat.containerMimeType
            info["audioCodecs"] = audioFormat.codecs
            info["audioChannels"] = audioFormat.channelCount.takeIf { it != Format.NO_VALUE }
            info["audioSampleRate"] = audioFormat.sampleRate.takeIf { it != Format.NO_VALUE }
            info["audioBitrate"] =
                audioFormat.bitrate.takeIf { it != Format.NO_VALUE && it > 0 }
                    ?: audioFormat.averageBitrate.takeIf { it != Format.NO_VALUE && it > 0 }
        }
        return info
    }

    /**
     * Redacts in stages. The exact stream URL goes first, so that characters where the URL pattern
     * stops, such as commas, cannot leave part of it behind. Next go any http, rtsp or rtmp URL,
     * then key=value credentials, then header-style values, and last any bare basic or bearer
     * token. For example, "failed token=abc&x=1" becomes "failed token=<redacted>&x=1".
     */
    fun redactSensitive(message: String): String {
        var result = message
        val url = streamUrl
        if (!url.isNullOrEmpty()) {
            result = result.replace(url, "<stream-url>")
        }
        result = result.replace(Regex("(?i)(?:https?|rtsp|rtmps?)://[^\\s,;]+"), "<stream-url>")
        result = result.replace(
            Regex("(?i)(username|user|password|pass|token|auth)=([^&\\s]+)"),
            "$1=<redacted>"
        )
        // "Authorization: Bearer xyz" becomes "Authorization=<redacted>", scheme word included.
        result = result.replace(
            Regex("(?i)(authorization|proxy-authorization|cookie|set-cookie|x-api-key)\\s*[:=]\\s*(?:(?:basic|bearer)\\s+)?[^\\s,;]+"),
            "$1=<redacted>"
        )
        return result.replace(
            Regex("(?i)\\b(?:basic|bearer)\\s+[^\\s,;]+"),
            "<authorization-redacted>"
        )
    }

    /**
     * Calls that need arguments pass the MethodCall into a NativePlayerCommand, and the rest use a
     * NativePlayerTask. Each also passes a numeric selector. Unknown names reply notImplemented at
     * once on the calling thread, without the main-thread hop.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> handleCall(result, NativePlayerCommand(this, call, 3))
            "load" -> handleCall(result, NativePlayerCommand(this, call, 5))
            "play" -> handleCall(result, NativePlayerTask(this, 6))
            "pause" -> handleCall(result, NativePlayerTask(this, 7))
            "seek" -> handleCall(result, NativePlayerCommand(this, call, 6))
            "seekTo" -> handleCall(result, NativePlayerCommand(this, call, 0))
            "selectAudioTrack" -> handleCall(result, NativePlayerCommand(this, call, 4))
            "getAudioTracks" -> handleCall(result, NativePlayerTask(this, 1))
            "setResizeMode" -> handleCall(result, NativePlayerCommand(this, call, 2))
            "setVisible" -> handleCall(result, NativePlayerCommand(this, call, 1))
            "getState" -> handleCall(result, NativePlayerTask(this, 0))
            "dispose" -> handleCall(result, NativePlayerTask(this, 4))
            "release" -> handleCall(result, NativePlayerTask(this, 5))
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventSinkBase) {
        // The cast runs on the calling thread, before the work moves to the main thread.
        val sink = events as EventSink
        runOnMainThread {
            NativePlayerCommand(this, sink, 7).invoke()
        }
    }

    override fun onCancel(arguments: Any?) {
        runOnMainThread {
            NativePlayerTask(this, 3).invoke()
        }
    }

    /**
     * Runs the command on the main thread, inline when already there, otherwise posted. Its value
     * goes to success; a throw becomes an error reply.
     */
    fun handleCall(result: Result, action: () -> Any?) {
        runOnMainThread {
            CommandDispatch(result, action, this, 0).invoke()
        }
    }

    /**
     * When the caller is already on the main thread, the action runs inline, ahead of any work
     * queued earlier on mainHandler; otherwise it runs after that work.
     */
    fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Returns an existing player unchanged and ignores the profile passed in, so a new profile
     * takes effect only after releasePlayer has cleared the player.
     */
    fun ensurePlayer(profile: BufferProfile): ExoPlayer {
        player?.let { return it }
        val renderersFactory =
            DefaultRenderersFactory(appContext)
                .setEnableDecoderFallback(true)
        val loadControl =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    profile.minBufferMs,
                    profile.maxBufferMs,
                    profile.playbackBufferMs,
                    profile.rebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        val meter = DefaultBandwidthMeter.Builder(appContext).build()
        // Stored so the meter can be read later; releasePlayer clears it.
        bandwidthMeter = meter

        val newPlayer =
            ExoPlayer.Builder(appContext, renderersFactory)
                .setLoadControl(loadControl)
                .setBandwidthMeter(meter)
                .build()
        // Frame-rate switching is turned off, which matches the constant "off" that collectStats
        // reports.
        newPlayer.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
        newPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        // The true flag makes the player manage audio focus itself.
        newPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
        // Playback pauses when the audio output becomes noisy, as when headphones are unplugged.
        newPlayer.setHandleAudioBecomingNoisy(true)
        newPlayer.setWakeMode(C.WAKE_MODE_NETWORK)
        newPlayer.addListener(playerListener)
        newPlayer.addAnalyticsListener(analyticsListener)

        // The player and profile fields are set before the delayed task is posted, so the task can
        // find them when it runs.
        player = newPlayer
        bufferProfile = profile
        playerView.setPlayer(newPlayer)

        // Remove existing callbacks before posting new
        positionPollTask?.let { mainHandler.removeCallbacks(it) }
        val task = DispatchTask(1, this, newPlayer)
        positionPollTask = task
        // The first run comes 1000 ms after the player is built.
        mainHandler.postDelayed(task, 1000)

        return newPlayer
    }

    fun setResizeMode(mode: String) {
        // Matching ignores case. "cover" and "zoom" both become zoom, and any other value, such as
        // "stretch", becomes fit.
        val normalized =
            when (mode.lowercase(Locale.US)) {
                "fill" -> "fill"
                "cover", "zoom" -> "zoom"
                else -> "fit"
            }
        resizeMode = normalized
        // The player view takes its frame's resize mode
        playerView.setResizeMode(
            when (normalized) {
                "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        )
    }

    /**
     * Builds a state snapshot of the player. With no player, it falls back to idle, false, 0 and
     * null values. Several values appear under two keys, for example isPlaying and playing. The
     * result is also stored in lastStats.
     */
    fun collectStats(type: String): LinkedHashMap<String, Any?> {
        val p = player
        // Monotonic clock for the network data age
        val nowElapsed = SystemClock.elapsedRealtime()
        val networkTime = lastNetworkTimeMs.get()
        // TIME_UNSET, the value used for an unknown duration or live offset, is reported as null.
        val duration = p?.duration?.takeIf { it != C.TIME_UNSET }
        val liveOffset = p?.currentLiveOffset?.takeIf { it != C.TIME_UNSET }
        val counters = player?.videoDecoderCounters
        val rendered =
            if (counters != null) {
                // The counters are brought up to date before they are read, so the rendered count
                // matches what the renderer last produced.
                counters.ensureUpdated()
                counters.renderedOutputBufferCount.toLong()
            } else {
                0L
            }
        val extraData =
            buildEvent(
                type,
                "state" to playbackStateName(p?.playbackState ?: Player.STATE_IDLE),
                "isPlaying" to (p?.isPlaying ?: false),
                "playing" to (p?.isPlaying ?: false),
                "isBuffering" to (p?.playbackState == Player.STATE_BUFFERING),
                "buffering" to (p?.playbackState == Player.STATE_BUFFERING),
                "isLoading" to (p?.isLoading ?: false),
                "playWhenReady" to (p?.playWhenReady ?: false),
                "positionMs" to (p?.currentPosition ?: 0L),
                "durationMs" to duration,
                "bufferedPositionMs" to (p?.bufferedPosition ?: 0L),
                "bufferedDurationMs" to (p?.totalBufferedDuration ?: 0L),
                "liveOffsetMs" to liveOffset,
                "isCurrentMediaItemLive" to (p?.isCurrentMediaItemLive ?: false),
                "isCurrentMediaItemDynamic" to (p?.isCurrentMediaItemDynamic ?: false),
                "bytesLoaded" to bytesLoaded.get(),
                "totalBytesLoaded" to bytesLoaded.get(),
                "networkDataAgeMs" to if (networkTime > 0) nowElapsed - networkTime else null,
                "bandwidthBps" to bandwidthBps,
                "bandwidthSampleBytes" to bandwidthSampleBytes,
                "renderedFrames" to rendered,
                "videoFramesRendered" to rendered,
                "droppedFrames" to getDroppedFrames(),
                "audioUnderruns" to audioUnderruns,
                "decoderInitializations" to decoderInitializations,
                "decoderResets" to max(0L, decoderInitializations - 1L),
                "videoDecoder" to videoDecoderName,
                "videoDecoderHardware" to videoDecoderHardware,
                "audioDecoder" to audioDecoderName,
                "averageFrameProcessingOffsetUs" to averageFrameOffsetUs,
                "surfaceType" to "SurfaceView",
                "surfaceVisible" to (videoView.visibility == View.VISIBLE),
                "frameRateStrategy" to "off",
                "resizeMode" to resizeMode
            )
        // Format keys are added after the state keys; none of their names overlap.
        val merged = LinkedHashMap<String, Any?>(extraData).apply { putAll(mediaFormatInfo(p)) }
        lastStats = merged
        return merged
    }

    /**
     * With no player, this returns the field alone. Otherwise it returns the larger value, so a
     * field of 12 and a counter of 5 give 12.
     */
    fun getDroppedFrames(): Long {
        val counters = player?.videoDecoderCounters ?: return droppedFrames
        counters.ensureUpdated()
        return max(droppedFrames, counters.droppedBufferCount.toLong())
    }

    /**
     * lastStats is updated on the calling thread before delivery. Off the main thread, the sink is
     * looked up only when the posted block runs.
     */
    fun sendEvent(data: LinkedHashMap<String, Any?>, updateStats: Boolean = false) {
        if (updateStats) lastStats = data
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventSink?.success(data)
        } else {
            mainHandler.post { eventSink?.success(data) }
        }
    }

    fun buildErrorEvent(
        error: Throwable,
        code: String,
        category: String,
        fatal: Boolean,
        recoverable: Boolean,
        extra: Map<String, Any?>,
    ): LinkedHashMap<String, Any?> {
        // The root cause is the deepest throwable in the cycle-free chain. The HTTP status and
        // codec diagnostics come from the first matching exception anywhere in that chain.
        val rootCause = causeChain(error).lastOrNull() ?: error
        val httpStatus =
            causeChain(error).filterIsInstance<InvalidResponseCodeException>().firstOrNull()?.responseCode
        val diagnosticInfo =
            causeChain(error).filterIsInstance<MediaCodec.CodecException>().firstOrNull()?.diagnosticInfo
        // The sanitized log line is written before the event map is built.
        logError(category, code, fatal, httpStatus, diagnosticInfo)
        val event =
            buildEvent(
                "error",
                "category" to category,
                "code" to code,
                "message" to redactSensitive(error.message ?: rootCause.message ?: code),
                "causeType" to rootCause.javaClass.simpleName,
                "causeMessage" to redactSensitive(rootCause.message ?: ""),
                "httpStatus" to httpStatus,
                "diagnosticInfo" to diagnosticInfo,
                "fatal" to fatal,
                "recoverable" to recoverable
            )
        // extra is applied last, so its keys override the base keys, for example fatal.
        return LinkedHashMap<String, Any?>(event).apply { putAll(extra) }
    }

    /**
     * The LinkedHashMap keeps type, generation and timestampMs first. Fields are added after them,
     * so a field with one of those names replaces it. timestampMs uses wall-clock time.
     */
    fun buildEvent(type: String, vararg fields: Pair<String, Any?>): LinkedHashMap<String, Any?> {
        val event = linkedMapOf<String, Any?>(
            "type" to type,
            "generation" to generation,
            "timestampMs" to System.currentTimeMillis(),
        )
        event.putAll(fields)
        return event
    }

    fun logError(category: String, code: String, fatal: Boolean, status: Int?, diag: String?) {
        val gen = generation
        val safeCategory = sanitizeForLog(category)
        val safeCode = sanitizeForLog(code)
        // A missing status is logged as "none", and each string goes through sanitizeForLog.
        val safeStatus = status ?: "none"
        val safeDiagnostic = sanitizeForLog(diag)
        Log.w(
            "NoxaNativePlayer",
            "error gen=$gen category=$safeCategory code=$safeCode fatal=$fatal" +
                " httpStatus=$safeStatus diagnosticInfo=$safeDiagnostic",
        )
    }

    fun releasePlayer() {
        // The delayed task is cancelled first, so it cannot run against a player that is being
        // torn down.
        positionPollTask?.let { mainHandler.removeCallbacks(it) }
        positionPollTask = null

        val current = player
        // The field is cleared before the old player is stopped, so code that reads player during
        // teardown sees null.
        player = null
        playerView.setPlayer(null)
        if (current != null) {
            // The listeners are removed before stop and clearMediaItems, so the state changes
            // those calls cause are not delivered to them.
            current.removeListener(playerListener)
            current.removeAnalyticsListener(analyticsListener)
            current.stop()
            current.clearMediaItems()
            current.release()
        }
        bandwidthMeter = null
        bufferProfile = null
    }

    /**
     * A negative result, as when the wall clock steps back, is floored at 0: a request at 1000
     * checked at 900 gives 0.
     */
    fun millisSinceStart(): Long = max(0L, System.currentTimeMillis() - requestedAtMs)

    fun updateSurfaceVisibility() {
        // Visible only when setVisible has not hidden the surface and the stream is not radio.
        videoView.visibility =
            if (!surfaceHidden && !isRadio) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Matches every character outside letters, digits and ._:+/- so that each one can be
         * replaced.
         */
        private val sanitizePattern = Pattern.compile("[^A-Za-z0-9._:+/-]")

        /** Returns the throwable and its causes, stopping at the first repeated one. */
        @JvmStatic
        fun causeChain(error: Throwable): ArrayList<Throwable> {
            val chain = ArrayList<Throwable>()
            val seen = LinkedHashSet<Throwable>()
            var current: Throwable? = error
            // The seen set ends the loop when a cause repeats, so a cyclic cause chain cannot loop
            // forever.
            while (current != null && seen.add(current)) {
                chain.add(current)
                current = current.cause
            }
            return chain
        }

        @JvmStatic
        fun normalizeStreamType(value: String?): String? =
            when (value?.lowercase(Locale.US)) {
                "hls", "m3u8" -> "hls"
                "dash", "mpd" -> "dash"
                "ss", "smoothstreaming", "smooth_streaming" -> "ss"
                "ts", "mpegts", "mpeg-ts" -> "ts"
                "other", "progressive" -> "other"
                else -> null
            }

        /** Picks a buffer profile from a preset name or a map of overrides. */
        @JvmStatic
        fun parseBufferProfile(value: Any?, isLive: Boolean): BufferProfile {
            val defaults =
                if (isLive) {
                    BufferProfile(8000, 24000, 750, 2000, "live")
                } else {
                    BufferProfile(15000, 50000, 2500, 5000, "vod")
                }
            if (value is String) {
                return when (value.lowercase(Locale.US)) {
                    "vod" -> BufferProfile(15000, 50000, 2500, 5000, "vod")
                    "lowlatency", "low_latency" -> BufferProfile(3000, 12000, 500, 1250, "lowLatency")
                    else -> defaults
                }
            }
            @Suppress("UNCHECKED_CAST")
            val map = value as? Map<String, Any?> ?: return defaults
            val name = map.getStringOrNull("name") ?: defaults.name
            val minBufferMs = map.getIntOrNull("minBufferMs") ?: defaults.minBufferMs
            val maxBufferMs = map.getIntOrNull("maxBufferMs") ?: defaults.maxBufferMs
            val playbackBufferMs =
                map.getIntOrNull("playbackBufferMs")
                    ?: map.getIntOrNull("bufferForPlaybackMs")
                    ?: defaults.playbackBufferMs
            val rebufferMs =
                map.getIntOrNull("rebufferMs")
                    ?: map.getIntOrNull("bufferForPlaybackAfterRebufferMs")
                    ?: defaults.rebufferMs
            val profile = BufferProfile(minBufferMs, maxBufferMs, playbackBufferMs, rebufferMs, name)
            // Throws IllegalArgumentException on an inconsistent map. For example, with live
            // defaults, minBufferMs 500 keeps playbackBufferMs at 750, which exceeds 500 and
            // fails. minBufferMs 4000 passes as 4000, 24000, 750, 2000.
            require(
                minBufferMs >= 0 &&
                    maxBufferMs >= minBufferMs &&
                    playbackBufferMs >= 0 &&
                    playbackBufferMs <= minBufferMs &&
                    rebufferMs >= 0 &&
                    rebufferMs <= minBufferMs
            ) { "Invalid playback buffer profile" }
            return profile
        }

        @JvmStatic
        fun playbackStateName(state: Int): String =
            when (state) {
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }

        @JvmStatic
        fun sanitizeForLog(value: String?): String {
            // Null or blank input gives "none". Long input is cut to 160 characters before the
            // replacement, so "HTTP 404 bad" becomes "HTTP_404_bad".
            val raw = value?.takeIf { it.isNotBlank() }?.take(160) ?: return "none"
            return sanitizePattern.matcher(raw).replaceAll("_")
        }

        @JvmStatic
        fun Map<String, Any?>.getStringOrNull(key: String) = this[key] as? String
        /**
         * Any Number is accepted and converted with toInt, so 2500.9 becomes 2500.
         */
        fun Map<String, Any?>.getIntOrNull(key: String) = (this[key] as? Number)?.toInt()
        @JvmStatic
        fun Map<String, Any?>.getLongOrNull(key: String) = (this[key] as? Number)?.toLong()

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun argumentsMap(call: MethodCall): Map<String, Any?> =
            call.arguments as? Map<String, Any?> ?: emptyMap()
    }
}
