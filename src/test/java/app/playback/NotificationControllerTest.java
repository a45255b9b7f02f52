/*
 * Checks NotificationController against a real ExoPlayer and Robolectric's notification manager:
 * what it posts (text, artwork, actions, compact action, ongoing flag, chronometer), how
 * notification actions and broadcasts steer the player, and when it reuses its builder, drops a
 * late bitmap and registers its receiver. Each test gets a fresh player holding one item with
 * title, artist and subtitle, plus a fresh controller. Fake wraps that player so a test can set
 * state, commands and speed directly. Posting goes through the main looper, so posted idles it
 * before reading the notification under the controller's id.
 */
package app.playback;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.model.PlayerRef;
import app.notification.NotificationBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uz.shs.better_player_plus.BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ExoPlayer exo;
    private NotificationController controller;

    /** A real player whose state, commands and speed a test sets. */
    static final class Fake extends ForwardingPlayer {
        /**
         * With these defaults a bare Fake is a ready, paused player at normal speed with every
         * command available.
         */
        int state = Player.STATE_READY;
        boolean playWhenReady, playing, ad, dynamic;
        float speed = 1f;
        long position;
        /**
         * Commands listed here are reported unavailable; isCommandAvailable is true for all
         * others.
         */
        final Set<Integer> off = new HashSet<>();

        Fake(Player player) {
            // Calls not overridden below go through to the wrapped player.
            super(player);
        }

        @Override public int getPlaybackState() { return state; }
        @Override public boolean getPlayWhenReady() { return playWhenReady; }
        @Override public boolean isPlaying() { return playing; }
        @Override public boolean isPlayingAd() { return ad; }
        @Override public boolean isCurrentMediaItemDynamic() { return dynamic; }
        @Override public boolean isCommandAvailable(int command) { return !off.contains(command); }
        @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }
        @Override public long getContentPosition() { return position; }
    }

    @Before
    public void setUp() {
        exo = new ExoPlayer.Builder(app).build();
        // Null artwork means no large icon until a test sets artwork or delivers a bitmap.
        setItem(null);
        controller = new NotificationController(app, "media", new BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1());
    }

    @After
    public void tearDown() {
        exo.release();
    }

    private void setItem(byte[] artwork) {
        MediaMetadata metadata = new MediaMetadata.Builder().setTitle("Song").setArtist("Singer").setSubtitle("Live")
                .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build();
        exo.setMediaItem(new MediaItem.Builder().setUri("http://127.0.0.1:1/x").setMediaMetadata(metadata).build());
    }

    private Notification posted() {
        // Idles first so any post queued on the main looper has happened; the result is null when
        // nothing is posted under the id.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNotification(null, controller.notificationId);
    }

    private Notification update(Player player) {
        // Every update in these tests passes null as the second argument.
        controller.updateNotification(player, null);
        return posted();
    }

    private static List<String> titles(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void broadcast(String action, int instanceId) {
        // The action name carries the shared prefix and INSTANCE_ID names the target controller;
        // setPackage keeps delivery inside the app.
        app.sendBroadcast(new Intent("androidx.media3.ui.notification." + action).setPackage(app.getPackageName()).putExtra("INSTANCE_ID", instanceId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long receivers() {
        // Counts only registrations of the controller's own receiver, so other receivers in the
        // app don't change the result.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver == controller.broadcastReceiver).count();
    }

    @Test
    public void realPlayerGetsNotificationThatDrivesItUntilCleared() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG as artwork data gives the notification a large icon.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        setItem(png.toByteArray());
        controller.setPlayer(new PlayerRef(exo));
        Notification n = posted();
        assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Singer", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Live", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // With the real paused player only Previous and Play appear, so actions[1] below is the
        // Play action.
        assertEquals(asList("Previous", "Play"), titles(n));
        assertNotNull(n.getLargeIcon());

        // Sending its intent reaches the player and sets playWhenReady.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exo.getPlayWhenReady());

        // Clearing the player removes the notification.
        controller.setPlayer(null);
        assertNull(posted());
    }

    @Test
    public void actionOrderFollowsAvailableCommands() {
        Fake player = new Fake(exo);
        // With every command available five actions appear in this fixed order; turning off the
        // four seek commands leaves only Play.
        assertEquals(asList("Previous", "Rewind", "Play", "Fast forward", "Next"), titles(update(player)));
        player.off.addAll(asList(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_TO_NEXT));
        assertEquals(asList("Play"), titles(update(player)));
    }

    @Test
    public void compactActionAndOngoingFollowPlayState() {
        Fake player = new Fake(exo);
        // Each row is state, playWhenReady, expected title of actions[2] and expected ongoing
        // flag; the ENDED row shows that playWhenReady still yields Play and no ongoing flag once
        // playback has ended.
        Object[][] cases = {
            {Player.STATE_READY, false, "Play", false},
            {Player.STATE_READY, true, "Pause", true},
            {Player.STATE_BUFFERING, true, "Pause", true},
            {Player.STATE_ENDED, true, "Play", false},
        };
        for (Object[] c : cases) {
            player.state = (Integer) c[0];
            player.playWhenReady = (Boolean) c[1];
            Notification n = update(player);
            // actions[2] is the play/pause slot of the five-action layout, and it stays the single
            // compact action in every case.
            assertEquals(c[2], n.actions[2].title.toString());
            assertArrayEquals(new int[] {2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
            assertEquals(c[3], (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        }
    }

    @Test
    public void chronometerOnlyForPlainPlaybackAtNormalSpeed() {
        // The first change does nothing and is the only case expected to show a chronometer; each
        // other one breaks a single condition: not playing, an ad, a dynamic item, speed 2, or no
        // current-item command.
        List<Consumer<Fake>> breaks = asList(f -> { }, f -> f.playing = false, f -> f.ad = true, f -> f.dynamic = true,
                f -> f.speed = 2f, f -> f.off.add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM));
        for (Consumer<Fake> change : breaks) {
            Fake player = new Fake(exo);
            player.playWhenReady = player.playing = true;
            player.position = 30_000;
            change.accept(player);
            Notification n = update(player);
            // The baseline is recognized by identity with the first list entry.
            boolean plain = change == breaks.get(0);
            assertEquals(plain, n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
            if (plain) {
                // With a content position of 30_000 ms, when must be about now minus 30 seconds;
                // the 2_000 ms delta absorbs time spent building and posting.
                assertEquals(System.currentTimeMillis() - 30_000, n.when, 2_000);
            }
        }
    }

    @Test
    public void builderReusedWhileActionsStayEqual() {
        Fake player = new Fake(exo);
        // Two updates with unchanged state keep the same builder; flipping playWhenReady turns
        // Play into Pause, so a new builder is made, still with five actions.
        controller.updateNotification(player, null);
        NotificationBuilder first = controller.builder;
        controller.updateNotification(player, null);
        assertSame(first, controller.builder);
        player.playWhenReady = true;
        controller.updateNotification(player, null);
        assertNotSame(first, controller.builder);
        assertEquals(5, controller.builder.actions.size());
    }

    @Test
    public void sideChannelExtraHandsNotificationToService() {
        Fake player = new Fake(exo);
        controller.updateNotification(player, null);
        // With the extra set on the previously built notification, nothing is in the manager right
        // after the update; the notification appears once the main looper runs, still carrying the
        // extra.
        controller.builder.notification.extras.putBoolean("android.support.useSideChannel", true);
        controller.updateNotification(player, null);
        assertNull(shadowOf(manager).getNotification(null, controller.notificationId));
        assertTrue(posted().extras.getBoolean("android.support.useSideChannel"));
    }

    @Test
    public void broadcastsActOnlyForThisInstance() {
        controller.setPlayer(new PlayerRef(exo));
        posted();
        exo.play();
        // A pause broadcast for another instance id leaves the player playing; only the
        // controller's own id pauses it.
        broadcast("pause", controller.instanceId + 1);
        assertTrue(exo.getPlayWhenReady());
        broadcast("pause", controller.instanceId);
        assertFalse(exo.getPlayWhenReady());
    }

    @Test
    public void lateBitmapForOldRequestIgnored() {
        controller.setPlayer(new PlayerRef(exo));
        posted();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A callback for an older request id is ignored; only the current bitmapRequestId sets the
        // large icon.
        new BitmapCallback(controller, controller.bitmapRequestId - 1).onBitmap(bitmap);
        assertNull(posted().getLargeIcon());
        new BitmapCallback(controller, controller.bitmapRequestId).onBitmap(bitmap);
        assertNotNull(posted().getLargeIcon());
    }

    @Test
    public void receiverRegisteredOnceAndUnregisteredOnHide() {
        // Repeated updates register the receiver once, and a second hide must not fail after the
        // first has already unregistered it.
        controller.updateNotification(exo, null);
        controller.updateNotification(exo, null);
        assertEquals(1, receivers());
        controller.hideNotification();
        controller.hideNotification();
        assertEquals(0, receivers());
    }
}
