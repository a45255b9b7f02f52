/*
 * Drives TaskRunner with each type number in turn against real Android, Media3, Flutter and app
 * objects, and asserts the visible effect each type leaves: a paused player, a copied position, an
 * invalidated view, a bitrate estimate, lifecycle events or a reloaded source. A fresh TaskRunner
 * is built for every call, so no state passes between calls except what the targets themselves
 * hold. Tests whose effect arrives on another thread poll with await, while the rest rely on run
 * having finished its work when it returns. Robolectric supplies the main looper, the system
 * services and the spatializer shadow declared at the end.
 */
package app.concurrency;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Spatializer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioBecomingNoisyManager;
import androidx.media3.common.audio.AudioBecomingNoisyReceiver;
import androidx.media3.common.util.BackgroundExecutor;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.NetworkTypeListener;
import androidx.media3.exoplayer.upstream.experimental.ExperimentalBandwidthMeter;

import app.playback.BitmapHost;
import app.playback.StateRefresher;

import callbacks.Callback;

import executor.SerialExecutor;

import fonts.FontManagerHost;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.l_2;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import network.BandwidthMeterHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import rendering.RendererHolder;

import resources.ResourceHolder;

import app.functions.MainThreadTask;

import uz.shs.better_player_plus.BetterPlayer;

/** Each TaskRunner type run on real collaborators, then the rules the types rest on. */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test goes through here, so the type number and the target are the only inputs a
     * TaskRunner gets, and an exception thrown by run reaches the test unchanged.
     */
    private static void run(int type, Object target) {
        new TaskRunner(type, target).run();
    }

    /**
     * Polls up to 200 rounds, each advancing the main looper clock by 10 ms and sleeping 10 ms of
     * real time so loader threads can finish; the limit is about 2 seconds of both clocks, after
     * which the final assertion fails instead of the test hanging.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void plainTargets() {
        List<Object> calls = new ArrayList<>();
        // Types 0 and 2 only invoke the lambda, so the list records them in call order.
        run(0, (MainThreadTask) () -> calls.add("executed"));
        run(2, (StateRefresher) () -> calls.add("refreshed"));
        // Type 13 hands the callback a null value, which is why the expected list ends in null.
        run(13, (Callback) calls::add);
        // Type 15 on a holder with nothing overridden must leave the list untouched.
        run(15, new ResourceHolder() { });
        assertEquals(Arrays.asList("executed", "refreshed", null), calls);
        // With a null target type 15 throws NullPointerException, while type 13 with null returns
        // quietly.
        assertThrows(NullPointerException.class, () -> run(15, null));
        run(13, null);
    }

    @Test
    public void playerTasks() {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        List<String> events = new ArrayList<>();
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                events.add("released");
            }
        });
        // Set first so that the assertion after type 1 proves the runner cleared it.
        player.setPlayWhenReady(true);
        run(1, player);
        assertFalse(player.getPlayWhenReady());
        BetterPlayer betterPlayer = new BetterPlayer(player);
        run(16, betterPlayer);
        // Type 16 copies the player's current buffered position into the wrapper's
        // bufferedPosition field.
        assertEquals(player.getBufferedPosition(), betterPlayer.bufferedPosition);
        // Type 9 on the player's own analytics collector reports a release to listeners added on
        // the player; the list is checked before player.release, so the single entry comes from
        // the runner.
        run(9, (DefaultAnalyticsCollector) player.getAnalyticsCollector());
        assertEquals(List.of("released"), events);
        player.release();
    }

    @Test
    public void viewAndEngineTasks() {
        BitmapHost host = new BitmapHost(context);
        // Construction may already mark the view invalidated, so the flag is cleared first and
        // only type 3 can set it again.
        shadowOf(host).clearWasInvalidated();
        run(3, host);
        assertTrue(shadowOf(host).wasInvalidated());
        FlutterJNI jni = new FlutterJNI();
        // Type 5 reaches the engine object through the renderer and font holders and leaves a
        // default typeface on it.
        run(5, new RendererHolder(new FontManagerHost(jni)));
        assertNotNull(jni.defaultTypeface);
        l_2 platformViews = new l_2();
        // Starts true, so finding it false afterwards shows that type 14 cleared it.
        platformViews.flag = true;
        run(14, platformViews);
        assertFalse(platformViews.flag);
    }

    @Test
    public void networkTypeReachesEitherMeter() {
        // Reports a connected Wi-Fi network as active so the observer resolves
        // C.NETWORK_TYPE_WIFI.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Background work waits here, so the meters' own listeners don't run.
        List<Runnable> background = new ArrayList<>();
        // The real executor is restored in the finally block and the observer singleton is reset
        // on both sides, so no queued work or cached network type reaches other tests.
        Executor saved = BackgroundExecutor.get();
        BackgroundExecutor.set(background::add);
        NetworkTypeObserver.resetForTests();
        try {
            NetworkTypeObserver observer = NetworkTypeObserver.getInstance(context);
            DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(context)
                    .setInitialBitrateEstimate(C.NETWORK_TYPE_WIFI, 7_000_000).build();
            ExperimentalBandwidthMeter experimental = new ExperimentalBandwidthMeter.Builder(context)
                    .setInitialBitrateEstimate(C.NETWORK_TYPE_WIFI, 7_000_000).build();
            // The first queued task runs by hand, the broadcast plus a main-looper idle deliver
            // the connectivity change, and the second queued task completes the update.
            background.remove(0).run();
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
            background.remove(0).run();
            assertEquals(C.NETWORK_TYPE_WIFI, observer.getNetworkType());
            // The observer already knows Wi-Fi, but the meter still lacks the 7_000_000 Wi-Fi
            // estimate because its own listener never ran.
            assertNotEquals(7_000_000, meter.getBitrateEstimate());
            // Each holder pairs one meter kind with the same observer; afterwards both meters
            // report 7_000_000, which shows type 6 pushed the observer's network type into either
            // kind.
            run(6, new BandwidthMeterHolder(new NetworkTypeListener(0, meter), observer));
            run(6, new BandwidthMeterHolder(new NetworkTypeListener(1, experimental), observer));
            assertEquals(7_000_000, meter.getBitrateEstimate());
            assertEquals(7_000_000, experimental.getBitrateEstimate());
            // A holder with neither meter nor observer must pass through type 6 without throwing.
            run(6, new BandwidthMeterHolder(null, null));
        } finally {
            BackgroundExecutor.set(saved);
            NetworkTypeObserver.resetForTests();
        }
    }

    @Test
    public void processLifecyclePausesBeforeItStops() {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // Binds the process owner to the test application so it follows this activity's callbacks.
        owner.attach$lifecycle_process_release(context);
        List<Lifecycle.Event> events = new ArrayList<>();
        var activity = Robolectric.buildActivity(Activity.class).setup();
        // Added after the activity is resumed, the observer is still replayed ON_CREATE, ON_START
        // and ON_RESUME by the lifecycle registry, giving the first three expected events.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> events.add(event));
        // While the activity is resumed type 7 must dispatch nothing; after pause and stop the
        // second run yields ON_PAUSE then ON_STOP with no looper advance, so the runner itself
        // carries out the process-level transition.
        run(7, owner);
        activity.pause().stop();
        run(7, owner);
        assertEquals(List.of(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME,
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events);
    }

    @Test
    public void noisyAudioOnlyWhileEnabled() {
        int[] noisy = {0};
        AudioBecomingNoisyManager.Listener listener = () -> noisy[0]++;
        AudioBecomingNoisyManager manager =
                new AudioBecomingNoisyManager(context, getMainLooper(), getMainLooper(), listener, Clock.DEFAULT);
        AudioBecomingNoisyReceiver receiver = new AudioBecomingNoisyReceiver(manager, listener);
        // Three runs across disabled, enabled and disabled again count exactly once, so type 8
        // forwards the noisy event only while the manager is enabled.
        run(8, receiver);
        manager.setEnabled(true);
        run(8, receiver);
        manager.setEnabled(false);
        run(8, receiver);
        assertEquals(1, noisy[0]);
    }

    @Test
    public void mediaSourcesReloadAndRefresh() throws Exception {
        File manifest = File.createTempFile("manifest", ".xml");
        manifest.deleteOnExit();
        // A Smooth Streaming manifest with zero duration is enough for the source to publish a
        // timeline from a local file.
        Files.writeString(manifest.toPath(), "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"0\"/>");
        SsMediaSource ss = new SsMediaSource.Factory(new DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(manifest)));
        // refreshes[0] counts timelines from the streaming source and refreshes[1] from the ads
        // source.
        int[] refreshes = {0, 0};
        ss.prepareSource((source, timeline) -> refreshes[0]++, null, PlayerId.UNSET);
        // Awaited because the manifest is loaded off the main thread.
        await(() -> refreshes[0] == 1);
        // Type 10 starts a new manifest load, so the second timeline also arrives asynchronously
        // and must be awaited.
        run(10, ss);
        await(() -> refreshes[0] == 2);

        // The loader answers start at once with an ad playback state for the ads id in args[2],
        // sent through the listener in args[4], and returns false or null from every other method.
        AdsLoader loader = (AdsLoader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdsLoader.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        ((AdsLoader.EventListener) args[4]).onAdPlaybackState(new AdPlaybackState(args[2]));
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // One second of silence as content, an empty ad tag and an ad view provider returning
        // null; the ads source needs only the loader's state to publish its timeline.
        AdsMediaSource ads = new AdsMediaSource(new SilenceMediaSource(1_000_000), new DataSpec(Uri.EMPTY), "ads",
                new DefaultMediaSourceFactory(context), loader, () -> null);
        ads.prepareSource((source, timeline) -> refreshes[1]++, null, PlayerId.UNSET);
        await(() -> refreshes[1] == 1);
        // Unlike type 10, type 11 refreshes synchronously: the count is 2 straight after run, with
        // no await.
        run(11, ads);
        assertEquals(2, refreshes[1]);
    }

    @Test
    @Config(shadows = MultichannelSpatializer.class)
    public void trackSelectorInvalidatesForSpatializer() throws Exception {
        DefaultTrackSelector selector = new DefaultTrackSelector(context);
        int[] invalidated = {0};
        // init supplies the counting invalidation listener, and one selection runs before the
        // runner so the selector has been used once.
        selector.init(() -> invalidated[0]++, new DefaultBandwidthMeter.Builder(context).build());
        selector.selectTracks(new RendererCapabilities[0], TrackGroupArray.EMPTY,
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
        // With the multichannel spatializer shadow in place, type 12 must invalidate exactly once.
        run(12, selector);
        assertEquals(1, invalidated[0]);
    }

    @Test
    public void serialRunnerOneTaskATurnReschedulesOnRemainderAndThrow() {
        List<Runnable> turns = new ArrayList<>();
        SerialExecutor serial = new SerialExecutor(turns::add);
        List<String> ran = new ArrayList<>();
        // The first task throws, so run(4) fails, yet one turn is already queued on the executor
        // for the remaining two tasks.
        serial.queue.add(() -> {
            throw new IllegalStateException();
        });
        serial.queue.add(() -> ran.add("second"));
        serial.queue.add(() -> ran.add("third"));
        assertThrows(IllegalStateException.class, () -> run(4, serial));
        assertEquals(1, turns.size());
        // Each turn runs exactly one task and queues another turn only while tasks remain: after
        // "second" one turn is queued, after "third" none.
        turns.remove(0).run();
        assertEquals(List.of("second"), ran);
        turns.remove(0).run();
        assertEquals(List.of("second", "third"), ran);
        assertTrue(turns.isEmpty());
        // A runner that finds another draining leaves the queue to it.
        serial.running.set(true);
        serial.queue.add(() -> ran.add("fourth"));
        // With running already true, "fourth" stays queued, nothing runs and no turn is scheduled.
        run(4, serial);
        assertEquals(2, ran.size());
        assertTrue(turns.isEmpty());
    }

    /** A device whose spatializer renders multichannel audio. */
    @Implements(Spatializer.class)
    public static class MultichannelSpatializer {
        /**
         * Only getImmersiveAudioLevel is shadowed; other Spatializer methods keep Robolectric's
         * default behavior.
         */
        @Implementation
        protected int getImmersiveAudioLevel() {
            return Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL;
        }
    }
}
