/*
 * Runs the real MainActivity under Robolectric and talks to its NativePlayerHandler only through
 * the engine's method and event channels, as the app's UI does. A loopback HTTP server serves a
 * generated one-second WAV tone and a 404 path, so loading, playback, network accounting and
 * errors run against a real stream. call turns alternating key and value arguments into a method
 * call and returns the reply after draining the UI looper: a success value, error text or
 * notImplemented. waitFor keeps advancing the looper until a condition holds.
 */
package app.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import app.channel.MethodCall;
import app.channel.Result;
import app.host.UiHost;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import dev.nikaj.noxaplayer.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player channel as the program joins it: MainActivity, the engine's channels, a stream served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerChannelTest {
    /**
     * Every event from the event channel, in arrival order; lastEvent searches it from the newest.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Headers of the latest tone request, kept so tests can see what the player sent.
     */
    private Headers requestHeaders;
    private MainActivity activity;
    private NativePlayerHandler handler;

    @Before
    public void setUp() throws Exception {
        byte[] wav = wav();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            requestHeaders = exchange.getRequestHeaders();
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A -1 length sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = activity.playerHandler;
        activity.engine.listen(MainActivity.EVENT_CHANNEL, null, event -> events.add((Map<?, ?>) event));
        // Flushes whatever the activity and the new listener posted before a test begins.
        UiHost.idle(0);
    }

    @After
    public void tearDown() {
        // The player is released first, then the server is stopped at once with no grace delay.
        handler.releasePlayer();
        server.stop(0);
    }

    /** 1 s of 8 kHz mono 16-bit PCM. */
    private static byte[] wav() {
        // A 44-byte RIFF header plus 16000 data bytes gives 16044; the RIFF size 16036 excludes
        // the first 8 bytes, and the byte rate 16000 is 8000 samples times 2 bytes.
        ByteBuffer b = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(16036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        // 8000 samples of a sine scaled to an amplitude of 8000, which is one second at 8 kHz.
        for (int i = 0; i < 8000; i++) {
            b.putShort((short) (Math.sin(i / 3.0) * 8000));
        }
        return b.array();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends a call and answers its reply, "error CODE message details" or "notImplemented". */
    private Object call(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs are read two at a time, so arguments must come as key, value, key, value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Stays "no reply" if the channel never answers while the looper drains.
        Object[] reply = {"no reply"};
        activity.engine.invokeMethod(MainActivity.METHOD_CHANNEL, new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + " " + message + " " + details;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        UiHost.idle(0);
        return reply[0];
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of 100 ms, ten seconds of looper time, before the final assertion
        // fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            UiHost.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void loadTone(Object... more) throws Exception {
        List<Object> args = new ArrayList<>(List.of("url", url("/tone.wav"), "isLive", false, "autoPlay", false));
        // Extra pairs come after the defaults, so a repeated key such as isLive replaces the
        // default when the map is built.
        Collections.addAll(args, more);
        call("load", args.toArray());
        // Waits until the tone is prepared, so callers can query tracks, state and duration at
        // once.
        waitFor(() -> handler.player.getPlaybackState() == Player.STATE_READY);
    }

    private Map<?, ?> lastEvent(String type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).get("type"))) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void initializeBuildsThePlayerWithTheProfileAndAnswersTheSurface() throws Exception {
        Map<?, ?> reply = (Map<?, ?>) call("initialize", "profile", "low_latency");
        // The reply reports the idle state and the surface type, and low_latency selects the
        // lowLatency preset.
        assertEquals("idle", reply.get("state"));
        assertEquals("SurfaceView", reply.get("surfaceType"));
        assertEquals(new BufferProfile(3000, 12000, 500, 1250, "lowLatency"), handler.bufferProfile);
        // A map whose max is below its min is rejected, and the failure is answered as a
        // NATIVE_PLAYER_COMMAND_FAILED error naming the exception type.
        assertEquals("error NATIVE_PLAYER_COMMAND_FAILED Invalid playback buffer profile {type=IllegalArgumentException}",
                call("initialize", "profile", Map.of("minBufferMs", 100, "maxBufferMs", 50)));
    }

    @Test
    public void loadPlaysAServedStreamSendsPreparingAndCountsItsNetworkBytes() throws Exception {
        // Generation 7 becomes the media item id "7"; of the headers, only the string X-Client is
        // sent and the integer X-Count is dropped.
        loadTone("generation", 7L, "headers", Map.of("X-Client", "test", "X-Count", 2));
        assertEquals(7L, handler.generation);
        assertEquals("7", handler.player.getCurrentMediaItem().mediaId);
        assertEquals(false, events.stream().filter(e -> "preparing".equals(e.get("state"))).findFirst().get().get("isLive"));
        // At least the whole 16044-byte file must be counted, and a first-byte time must be
        // recorded.
        assertTrue(handler.bytesLoaded.get() >= 16044);
        assertTrue(handler.firstByteTimeMs.get() > 0);
        assertEquals("test", requestHeaders.getFirst("X-Client"));
        assertNull(requestHeaders.getFirst("X-Count"));
        assertEquals("audio/raw", lastEvent("stats").get("audioMime"));
    }

    @Test
    public void loadKeepsThePlayerOnlyForAnEqualProfile() throws Exception {
        loadTone();
        ExoPlayer first = handler.player;
        // With the same default profile the player is reused; a different profile forces a new
        // one.
        loadTone();
        assertSame(first, handler.player);
        loadTone("profile", "lowLatency");
        assertNotSame(first, handler.player);
    }

    @Test
    public void formatHintPicksTheMimeTypeAndALiveTsStreamTheLiveTsProfile() throws Exception {
        String[][] cases = {{"hls", "application/x-mpegURL"}, {"dash", "application/dash+xml"},
                {"ss", "application/vnd.ms-sstr+xml"}, {"mpegts", "video/mp2t"}, {"other", null}};
        for (String[] c : cases) {
            // Each hint sets the media item's MIME type, and other sets none; the 404 URL is
            // enough because only the item is inspected.
            call("load", "url", url("/missing"), "formatHint", c[0], "isLive", false);
            assertEquals(c[0], c[1], handler.player.getCurrentMediaItem().localConfiguration.mimeType);
        }
        // An explicit mimeType wins over the hint.
        call("load", "url", url("/missing"), "formatHint", "hls", "mimeType", "audio/wav");
        assertEquals("audio/wav", handler.player.getCurrentMediaItem().localConfiguration.mimeType);
        // A ts hint, with isLive not given, leaves the liveTs buffer profile in place.
        call("load", "url", url("/missing"), "formatHint", "ts");
        assertEquals("liveTs", handler.bufferProfile.name);
    }

    @Test
    public void playAndPause() throws Exception {
        loadTone();
        call("play");
        waitFor(() -> handler.player.isPlaying());
        call("pause");
        // pause clears playWhenReady, so checking it needs no wait.
        assertFalse(handler.player.getPlayWhenReady());
    }

    @Test
    public void seekToTakesPositionOrMsAndSeekOnlyPosition() throws Exception {
        loadTone();
        // A negative ms is clamped to 0.
        assertEquals(0L, ((Map<?, ?>) call("seekTo", "ms", -500)).get("positionMs"));
        // positionMs wins over ms when both are given; seek reads only positionMs and truncates
        // 200.7 to 200.
        assertEquals(300L, ((Map<?, ?>) call("seekTo", "positionMs", 300, "ms", 5)).get("positionMs"));
        assertEquals(200L, ((Map<?, ?>) call("seek", "positionMs", 200.7)).get("positionMs"));
        assertEquals("error NATIVE_PLAYER_COMMAND_FAILED seek.positionMs is required {type=IllegalArgumentException}",
                call("seek", "ms", 100));
        assertEquals("error NATIVE_PLAYER_COMMAND_FAILED seekTo position is required {type=IllegalArgumentException}",
                call("seekTo"));
    }

    @Test
    public void audioTracksAreListedAndSelected() throws Exception {
        loadTone();
        List<?> tracks = (List<?>) call("getAudioTracks");
        Map<?, ?> track = (Map<?, ?>) tracks.get(0);
        // The tone yields one audio group holding one mono raw PCM track that is reported as
        // supported.
        assertEquals(List.of(0, 0, "audio/raw", 1, true), List.of(track.get("groupIndex"), track.get("trackIndex"),
                track.get("mime"), track.get("channels"), track.get("supported")));
        assertEquals(true, call("selectAudioTrack", "groupIndex", 0, "trackIndex", 0));
        String failed = "error NATIVE_PLAYER_COMMAND_FAILED ";
        // Group 3 and track 1 lie past the single group and track, and a missing groupIndex is its
        // own error.
        assertEquals(failed + "Unknown audio group {type=IllegalArgumentException}",
                call("selectAudioTrack", "groupIndex", 3, "trackIndex", 0));
        assertEquals(failed + "Unknown audio track {type=IllegalArgumentException}",
                call("selectAudioTrack", "groupIndex", 0, "trackIndex", 1));
        assertEquals(failed + "groupIndex is required {type=IllegalArgumentException}",
                call("selectAudioTrack", "trackIndex", 0));
        // After release, selecting fails as uninitialised, while listing answers an empty list.
        call("release");
        assertEquals(failed + "Player is not initialized {type=IllegalStateException}",
                call("selectAudioTrack", "groupIndex", 0, "trackIndex", 0));
        assertEquals(List.of(), call("getAudioTracks"));
    }

    @Test
    public void videoViewSitsBelowTheUiAndFollowsVisibilityAndResizeMode() throws Exception {
        // The video view is the host layout's first child, so it draws beneath the rest of the UI.
        assertSame(handler.videoView, activity.hostLayout.getChildAt(0));
        assertEquals(View.VISIBLE, handler.videoView.getVisibility());
        assertEquals(Map.of("visible", false, "surfaceVisible", false), call("setVisible", "visible", false));
        assertEquals(View.GONE, handler.videoView.getVisibility());
        assertEquals(Map.of("visible", true, "surfaceVisible", true), call("setVisible", "visible", true));
        assertEquals(View.VISIBLE, handler.videoView.getVisibility());
        // visible must be a boolean; the string "true" is refused.
        assertEquals("error NATIVE_PLAYER_COMMAND_FAILED setVisible.visible is required {type=IllegalArgumentException}",
                call("setVisible", "visible", "true"));
        // For a radio stream the surface stays hidden even when visible is true.
        loadTone("isRadio", true);
        assertEquals(Map.of("visible", true, "surfaceVisible", false), call("setVisible", "visible", true));
        assertEquals(View.GONE, handler.videoView.getVisibility());
        // cover answers zoom, FILL matches regardless of case, and stretch answers fit; each is
        // checked against the content frame's resize mode.
        assertEquals(Map.of("mode", "zoom"), call("setResizeMode", "mode", "cover"));
        assertEquals(4, handler.playerView.contentFrame.getResizeMode());
        assertEquals(Map.of("mode", "fill"), call("setResizeMode", "mode", "FILL"));
        assertEquals(3, handler.playerView.contentFrame.getResizeMode());
        assertEquals(Map.of("mode", "fit"), call("setResizeMode", "mode", "stretch"));
        assertEquals(0, handler.playerView.contentFrame.getResizeMode());
    }

    @Test
    public void getStateAnswersTheStats() throws Exception {
        loadTone();
        Map<?, ?> state = (Map<?, ?>) call("getState");
        // The one-second tone gives durationMs 1000, and the reply object is the one kept as
        // lastStats.
        assertEquals(List.of("state", "ready", 1000L), List.of(state.get("type"), state.get("state"), state.get("durationMs")));
        assertSame(state, handler.lastStats);
    }

    @Test
    public void releaseSendsReleasedAndDisposeAlsoDetachesTheVideoView() throws Exception {
        loadTone();
        // release answers null, emits a released state event and drops the player; dispose also
        // removes the video view from its parent and clears the event sink.
        assertNull(call("release"));
        assertEquals("released", lastEvent("state").get("state"));
        assertNull(handler.player);
        call("dispose");
        assertNull(handler.videoView.getParent());
        assertNull(handler.eventSink);
    }

    @Test
    public void listenReplaysTheLastStatsAndCancelStopsTheEvents() throws Exception {
        loadTone();
        List<Object> second = new ArrayList<>();
        // A second listener is attached after loading, and its first event must be the stored
        // stats, sent on listen.
        activity.engine.listen(MainActivity.EVENT_CHANNEL, null, second::add);
        UiHost.idle(0);
        assertSame(handler.lastStats, second.get(0));
        // Cancelling the event channel clears the handler's sink.
        activity.engine.cancel(MainActivity.EVENT_CHANNEL, null);
        UiHost.idle(0);
        assertNull(handler.eventSink);
    }

    @Test
    public void aServerErrorBecomesNetworkErrorEvents() throws Exception {
        call("load", "url", url("/missing"), "formatHint", "other");
        // Waits until the newest error event is fatal; the 404 must then be reported as a
        // recoverable network error carrying status 404, and a LOAD_ERROR event must also have
        // been sent.
        waitFor(() -> lastEvent("error") != null && lastEvent("error").get("fatal").equals(true));
        Map<?, ?> error = lastEvent("error");
        assertEquals(List.of("network", "ERROR_CODE_IO_BAD_HTTP_STATUS", 404, true),
                List.of(error.get("category"), error.get("code"), error.get("httpStatus"), error.get("recoverable")));
        assertTrue(events.stream().anyMatch(e -> "LOAD_ERROR".equals(e.get("code"))));
    }

    @Test
    public void unknownMethodIsNotImplementedAndAFailingCommandAnswersItsError() throws Exception {
        assertEquals("notImplemented", call("getPlaylist"));
        // A url of only spaces counts as missing.
        assertEquals("error NATIVE_PLAYER_COMMAND_FAILED load.url is required {type=IllegalArgumentException}",
                call("load", "url", "  "));
    }

    @Test
    public void playerErrorsAreCategorised() throws Exception {
        // The listener is called directly with built exceptions, so no playback is needed.
        PlayerEventListener listener = new PlayerEventListener(handler);
        // Source failures and a cause holding a 403 response map to network and recoverable,
        // renderer failures to decoder, unexpected and remote failures to their own
        // non-recoverable categories, and any other playback exception to playback.
        Object[][] cases = {
            {ExoPlaybackException.createForSource(new IOException(), 2000), "network", true},
            {ExoPlaybackException.createForRenderer(new IllegalStateException(), "r", 0, null, C.FORMAT_HANDLED, false, 4003), "decoder", true},
            {ExoPlaybackException.createForUnexpected(new RuntimeException(), 1000), "unexpected", false},
            {ExoPlaybackException.createForRemote("gone"), "remote", false},
            {new PlaybackException("m", new IllegalStateException(), 1000), "playback", false},
            {new PlaybackException("m", new InvalidResponseCodeException(403, null, null, Map.of(), null, new byte[0]), 2004), "network", true},
        };
        for (Object[] c : cases) {
            listener.onPlayerError((PlaybackException) c[0]);
            assertEquals(List.of(c[1], c[2]), List.of(lastEvent("error").get("category"), lastEvent("error").get("recoverable")));
        }
        // The last case's status is taken from its response-code cause.
        assertEquals(403, lastEvent("error").get("httpStatus"));
    }

    @Test
    public void bufferProfilesComeFromPresetsOrValidatedMapsAndStreamTypesNormalise() {
        // An unknown preset name falls back by liveness: live for true, vod for null and false.
        assertEquals(new BufferProfile(8000, 24000, 750, 2000, "live"), NativePlayerHandler.parseBufferProfile("unknown", true));
        assertEquals(new BufferProfile(15000, 50000, 2500, 5000, "vod"), NativePlayerHandler.parseBufferProfile(null, false));
        // A map supplies its own name and values, the long key names are accepted, and 100.9 is
        // truncated to 100.
        assertEquals(new BufferProfile(1000, 9000, 100, 200, "mine"), NativePlayerHandler.parseBufferProfile(Map.of("name", "mine",
                "minBufferMs", 1000, "maxBufferMs", 9000, "bufferForPlaybackMs", 100.9, "bufferForPlaybackAfterRebufferMs", 200), true));
        assertThrows(IllegalArgumentException.class, () -> NativePlayerHandler.parseBufferProfile(Map.of("rebufferMs", 9000), true));
        // Upper-case M3U8 still gives hls, mpd gives dash, smooth_streaming ss, mpeg-ts ts and
        // progressive other; rtsp has no mapping and gives null.
        assertEquals(Arrays.asList("hls", "dash", "ss", "ts", "other", null), Stream.of("M3U8", "mpd", "smooth_streaming",
                "mpeg-ts", "progressive", "rtsp").map(NativePlayerHandler::normalizeStreamType).collect(Collectors.toList()));
    }

    @Test
    public void redactionHidesTheStreamUrlOtherUrlsSecretsAndCredentials() {
        // The stream URL and the other URL both become <stream-url>; a token value, a Cookie
        // value, a Bearer token and an Authorization header are replaced, while the surrounding
        // text such as &a=1 is kept.
        handler.streamUrl = "udp://h;s";
        assertEquals("<stream-url> <stream-url>, token=<redacted>&a=1 Cookie=<redacted> <authorization-redacted> Authorization=<redacted>",
                handler.redactSensitive("udp://h;s https://o/p?q, token=abc&a=1 Cookie: xyz Bearer q Authorization: Bearer k"));
    }
}
