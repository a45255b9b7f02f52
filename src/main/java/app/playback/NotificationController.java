/*
 * Shows and updates one media notification for a media3 Player on the main thread. setPlayer
 * attaches a PlayerListener and queues handler message 1. updateNotification reads the player's
 * state and commands, picks the action buttons and compact view, fills a NotificationBuilder from
 * the description adapter, and posts it through CompatManager, registering the broadcast receiver
 * on the first post. hideNotification cancels the notification, drops queued message 1 and
 * unregisters the receiver. The started flag keeps register and unregister paired, and builder and
 * lastActions persist between updates so an unchanged button set reuses the builder.
 */
package app.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.graphics.drawable.IconCompat;
import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import app.model.MediaStyle;
import app.model.PlayerRef;
import app.notification.CompatManager;
import app.notification.NotificationAction;
import app.notification.NotificationBuilder;
import app.notification.SideChannelMessage;
import app.notification.SideChannelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import uz.shs.better_player_plus.BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1;

public final class NotificationController {
    /**
     * Shared by all instances; each constructor takes the current value as its instanceId and then
     * increments it, so controllers in one process get 0, 1, 2 and so on.
     */
    public static int instanceCounter;
    public final BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1 descriptionAdapter;
    public final int instanceId;
    public final int notificationId;
    /**
     * Action list the current builder was made from; set to null on an idle, empty-timeline update
     * so the next update builds afresh.
     */
    public ArrayList lastActions;
    /**
     * Reused across updates while the action list is unchanged; set to null when the player is
     * idle with an empty timeline.
     */
    public NotificationBuilder builder;
    /**
     * True from the first successful post until hideNotification; guards receiver registration so
     * registerReceiver and unregisterReceiver stay paired.
     */
    public boolean started;
    public final ActionReceiver broadcastReceiver;
    public final Context context;
    public final Handler handler;
    public final IntentFilter intentFilter;
    public final PlayerListener playerListener;
    public Player player;
    public final CompatManager compatManager;
    public final String channelId;
    public final int badgeType;
    public final int priority;
    public final int smallIconResId;
    public final int visibility;
    public final boolean ffwdEnabled;
    public boolean nextEnabled;
    public final boolean playEnabled;
    public final boolean preferPlayAction;
    public boolean prevEnabled;
    public final boolean rewindEnabled;
    /**
     * Incremented once per large-icon request to the description adapter, and the new value is
     * handed to that request's BitmapCallback, so every request carries a distinct number.
     */
    public int bitmapRequestId;
    public final boolean showTimestamp;
    public final boolean showWhen;
    /**
     * Built-in action strings mapped to their icon, label and broadcast PendingIntent; every key
     * is also added to the receiver's intent filter.
     */
    public final HashMap actionMap;
    public final Map customActions;
    /**
     * Set as the notification's deleteIntent, so a user swipe broadcasts the dismiss action, which
     * the intent filter also lists.
     */
    public final PendingIntent dismissIntent;

    /**
     * All toggles start enabled. The application context is kept rather than the caller's, so the
     * controller never holds onto a shorter-lived context. Every built-in action and the dismiss
     * action get a PendingIntent tagged with this instance's id, and all of those actions are
     * added to the filter.
     */
    public NotificationController(Context hostContext, String channelId, BetterPlayer$setupPlayerNotification$mediaDescriptionAdapter$1 descriptionAdapter) {
        this.prevEnabled = true;
        this.nextEnabled = true;
        this.playEnabled = true;
        this.preferPlayAction = true;
        this.rewindEnabled = true;
        this.ffwdEnabled = true;
        this.showWhen = true;
        this.showTimestamp = true;
        this.priority = Notification.PRIORITY_LOW;
        this.visibility = Notification.VISIBILITY_PUBLIC;
        this.badgeType = Notification.BADGE_ICON_SMALL;
        this.context = hostContext.getApplicationContext();
        this.channelId = channelId;
        // Fixed id, the same for every instance, so a second controller posting with it replaces
        // the first one's notification.
        this.notificationId = 20772077;
        this.descriptionAdapter = descriptionAdapter;
        this.smallIconResId = R.drawable.media3_notification_small_icon;
        this.instanceId = instanceCounter++;
        // Main-looper handler; message 1 is the request that setPlayer sends and hideNotification
        // removes.
        this.handler = new Handler(Looper.getMainLooper(), new MessageCallback(0, this));
        this.compatManager = new CompatManager(this.context);
        this.playerListener = new PlayerListener(0, this);
        this.broadcastReceiver = new ActionReceiver(0, this);
        this.intentFilter = new IntentFilter();
        HashMap actionMap = new HashMap();
        actionMap.put("androidx.media3.ui.notification.play", new NotificationAction(R.drawable.media3_notification_play, context.getString(R.string.media3_controls_play_description), createActionPendingIntent("androidx.media3.ui.notification.play", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.pause", new NotificationAction(R.drawable.media3_notification_pause, context.getString(R.string.media3_controls_pause_description), createActionPendingIntent("androidx.media3.ui.notification.pause", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.stop", new NotificationAction(R.drawable.media3_notification_stop, context.getString(R.string.media3_controls_stop_description), createActionPendingIntent("androidx.media3.ui.notification.stop", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.rewind", new NotificationAction(R.drawable.media3_notification_rewind, context.getString(R.string.media3_controls_rewind_description), createActionPendingIntent("androidx.media3.ui.notification.rewind", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.ffwd", new NotificationAction(R.drawable.media3_notification_fastforward, context.getString(R.string.media3_controls_fastforward_description), createActionPendingIntent("androidx.media3.ui.notification.ffwd", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.prev", new NotificationAction(R.drawable.media3_notification_previous, context.getString(R.string.media3_controls_previous_description), createActionPendingIntent("androidx.media3.ui.notification.prev", context, instanceId)));
        actionMap.put("androidx.media3.ui.notification.next", new NotificationAction(R.drawable.media3_notification_next, context.getString(R.string.media3_controls_next_description), createActionPendingIntent("androidx.media3.ui.notification.next", context, instanceId)));
        this.actionMap = actionMap;
        for (String action : (Set<String>) actionMap.keySet()) {
            this.intentFilter.addAction(action);
        }
        // Always empty here, so the loop below adds nothing and action lookups resolve from
        // actionMap alone.
        this.customActions = Collections.EMPTY_MAP;
        for (String customAction : (Set<String>) this.customActions.keySet()) {
            this.intentFilter.addAction(customAction);
        }
        this.dismissIntent = createActionPendingIntent("androidx.media3.ui.notification.dismiss", context, instanceId);
        this.intentFilter.addAction("androidx.media3.ui.notification.dismiss");
    }

    /**
     * Builds a broadcast PendingIntent limited to this app's package. The request code is the
     * instance id; intents for different actions stay distinct because the action is part of
     * intent matching. FLAG_UPDATE_CURRENT refreshes the INSTANCE_ID extra on an existing match,
     * and FLAG_IMMUTABLE stops the receiving side from changing the intent.
     */
    public static PendingIntent createActionPendingIntent(String action, Context context, int instanceId) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra("INSTANCE_ID", instanceId);
        return PendingIntent.getBroadcast(context, instanceId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Must run on the main thread, and a non-null player must use the main looper; otherwise
     * Assertions throws. Passing the current player does nothing. Replacing a player with null
     * hides the notification, while swapping to another player keeps it and only queues an update.
     * Message 1 is sent only when none is pending, so rapid changes yield a single request.
     */
    public final void setPlayer(PlayerRef playerRef) {
        Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        Assertions.checkArgument(playerRef == null || playerRef.player.getApplicationLooper() == Looper.getMainLooper());
        Player player = playerRef == null ? null : playerRef.player;
        Player oldPlayer = this.player;
        if (oldPlayer != player) {
            if (oldPlayer != null) {
                oldPlayer.removeListener(this.playerListener);
                if (player == null) {
                    hideNotification();
                }
            }
            this.player = player;
            if (player != null) {
                player.addListener(this.playerListener);
                if (!this.handler.hasMessages(1)) {
                    this.handler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Rebuilds and posts the notification from the player's current state. bitmap is a large icon
     * delivered later; null means the description adapter is asked for one. An idle player with an
     * empty timeline hides the notification instead. The first post registers the broadcast
     * receiver.
     */
    public final void updateNotification(Player player, Bitmap bitmap) {
        Bitmap largeIcon;
        boolean hasCompactAction;
        IconCompat iconCompat;
        Context context = this.context;
        int playbackState = player.getPlaybackState();
        // Ongoing, and so not swipeable, only while buffering or ready with playWhenReady set; a
        // paused or ended player gets a dismissible notification.
        boolean ongoing = (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) && player.getPlayWhenReady();
        NotificationBuilder builder = this.builder;
        HashMap actionMap = this.actionMap;
        boolean preferPlay = this.preferPlayAction;
        DescriptionAdapter descriptionAdapter = this.descriptionAdapter;
        // Idle with an empty timeline means nothing to show, so the builder is dropped and the
        // notification hidden. The timeline is read only when its command is available.
        if (player.getPlaybackState() == Player.STATE_IDLE && player.isCommandAvailable(Player.COMMAND_GET_TIMELINE) && player.getCurrentTimeline().isEmpty()) {
            this.lastActions = null;
            builder = null;
        } else {
            // A button appears only when its toggle is on and the player offers the matching
            // command, giving the order prev, rewind, play or pause, ffwd, next.
            boolean prevAvailable = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS);
            boolean rewindAvailable = player.isCommandAvailable(Player.COMMAND_SEEK_BACK);
            boolean ffwdAvailable = player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD);
            boolean nextAvailable = player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT);
            ArrayList actionNames = new ArrayList();
            if (this.prevEnabled && prevAvailable) {
                actionNames.add("androidx.media3.ui.notification.prev");
            }
            if (this.rewindEnabled && rewindAvailable) {
                actionNames.add("androidx.media3.ui.notification.rewind");
            }
            // Play and pause share one slot: Util.shouldShowPlayButton with preferPlay decides
            // which of the two is listed.
            if (this.playEnabled) {
                if (Util.shouldShowPlayButton(player, preferPlay)) {
                    actionNames.add("androidx.media3.ui.notification.play");
                } else {
                    actionNames.add("androidx.media3.ui.notification.pause");
                }
            }
            if (this.ffwdEnabled && ffwdAvailable) {
                actionNames.add("androidx.media3.ui.notification.ffwd");
            }
            if (this.nextEnabled && nextAvailable) {
                actionNames.add("androidx.media3.ui.notification.next");
            }
            ArrayList actions = new ArrayList(actionNames.size());
            for (int i = 0; i < actionNames.size(); i++) {
                String actionName = (String) actionNames.get(i);
                // Names are looked up in the built-in map first, then in customActions; a name
                // found in neither is skipped rather than added as null.
                NotificationAction action = actionMap.containsKey(actionName) ? (NotificationAction) actionMap.get(actionName) : (NotificationAction) this.customActions.get(actionName);
                if (action != null) {
                    actions.add(action);
                }
            }
            // A new builder is made only when none exists or the action list differs, by list
            // equality, from the last one. Otherwise the existing builder is reused and the fields
            // below are set again.
            if (builder == null || !actions.equals(this.lastActions)) {
                builder = new NotificationBuilder(context, this.channelId);
                this.lastActions = actions;
                for (int i = 0; i < actions.size(); i++) {
                    NotificationAction listedAction = (NotificationAction) actions.get(i);
                    if (listedAction != null) {
                        builder.actions.add(listedAction);
                    }
                }
            }
            Notification notification = builder.notification;
            // The compact view shows at most one button: the index of play or pause within
            // actionNames. Example: with all toggles on, every command available and the player
            // playing, actionNames is prev, rewind, pause, ffwd, next, so pauseIndex is 2 and
            // compactView is [2].
            int pauseIndex = actionNames.indexOf("androidx.media3.ui.notification.pause");
            int playIndex = actionNames.indexOf("androidx.media3.ui.notification.play");
            int[] compactIndices = new int[3];
            boolean showPlay = Util.shouldShowPlayButton(player, preferPlay);
            // Pause is chosen when it is listed and the play button is not wanted, and play when
            // it is listed and wanted. With playEnabled off neither is listed, and copyOf gives an
            // empty array.
            if (pauseIndex == -1 || showPlay) {
                hasCompactAction = false;
                if (playIndex != -1 && showPlay) {
                    compactIndices[0] = playIndex;
                    hasCompactAction = true;
                }
            } else {
                compactIndices[0] = pauseIndex;
                hasCompactAction = true;
            }
            int[] compactView = Arrays.copyOf(compactIndices, hasCompactAction ? 1 : 0);
            MediaStyle mediaStyle = new MediaStyle();
            mediaStyle.compactViewActions = compactView;
            builder.setStyle(mediaStyle);
            notification.deleteIntent = this.dismissIntent;
            builder.visibility = this.visibility;
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            builder.showWhen = this.showWhen;
            builder.showWhenSet = true;
            notification.icon = this.smallIconResId;
            builder.badgeIconType = this.badgeType;
            builder.priority = this.priority;
            notification.defaults = 0;
            // The chronometer only matches playback when the position advances at wall-clock rate,
            // hence the checks for playing, no ad, a non-dynamic item and speed 1.0.
            if (this.showTimestamp && player.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM) && player.isPlaying() && !player.isPlayingAd() && !player.isCurrentMediaItemDynamic() && player.getPlaybackParameters().speed == 1.0f) {
                // Backdating when by the content position makes the chronometer show the position:
                // 30000 ms into the item, when is now minus 30 s, so the display starts at 0:30
                // and counts up.
                notification.when = System.currentTimeMillis() - player.getContentPosition();
                builder.showTimestamp = true;
                builder.useChronometer = true;
            } else {
                builder.showTimestamp = false;
                builder.useChronometer = false;
            }
            builder.contentTitle = NotificationBuilder.limitCharSequenceLength(descriptionAdapter.getCurrentContentTitle(player));
            builder.contentText = NotificationBuilder.limitCharSequenceLength(descriptionAdapter.getCurrentContentText(player));
            builder.subText = NotificationBuilder.limitCharSequenceLength(descriptionAdapter.getCurrentSubText(player));
            // A non-null bitmap is used as is and starts no new request. Otherwise the request id
            // is advanced and the adapter may return an icon at once or null.
            if (bitmap == null) {
                BitmapCallback bitmapCallback = new BitmapCallback(this, this.bitmapRequestId + 1);
                this.bitmapRequestId++;
                largeIcon = descriptionAdapter.getCurrentLargeIcon(player, bitmapCallback);
            } else {
                largeIcon = bitmap;
            }
            if (largeIcon == null) {
                iconCompat = null;
            } else {
                Context builderContext = builder.context;
                // Below API 27, an icon larger than the compat maximum dimensions is scaled down
                // with its aspect ratio kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    Resources resources = builderContext.getResources();
                    int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                    int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                    if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
                        // Example with limits of 256 by 256: a 1024 by 512 bitmap gives scale
                        // min(0.25, 0.5) = 0.25 and becomes 256 by 128. Math.max(1, …) avoids
                        // division by zero, and ceil rounds the new size up.
                        double scale = Math.min((double) maxWidth / Math.max(1, largeIcon.getWidth()), (double) maxHeight / Math.max(1, largeIcon.getHeight()));
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) Math.ceil(largeIcon.getWidth() * scale), (int) Math.ceil(largeIcon.getHeight() * scale), true);
                    }
                }
                iconCompat = IconCompat.createWithBitmap(largeIcon);
            }
            builder.largeIcon = iconCompat;
            builder.contentIntent = descriptionAdapter.createCurrentContentIntent(player);
            // Later updates with the same id do not sound or vibrate again.
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        }
        // Stored even when null, so the update after a hide starts with a new builder.
        this.builder = builder;
        if (builder == null) {
            hideNotification();
            return;
        }
        Notification builtNotification = builder.build();
        CompatManager compatManager = this.compatManager;
        int id = this.notificationId;
        NotificationManager notificationManager = compatManager.notificationManager;
        BaseBundle extras = builtNotification.extras;
        // Notifications marked for the support side channel go through a process-wide
        // SideChannelService, created lazily under the shared lock, and any regular notification
        // with this id is cancelled. All others are posted with NotificationManager.notify under a
        // null tag.
        if (extras == null || !extras.getBoolean("android.support.useSideChannel")) {
            notificationManager.notify(null, id, builtNotification);
        } else {
            SideChannelMessage message = new SideChannelMessage(compatManager.context.getPackageName(), id, builtNotification);
            synchronized (CompatManager.sideChannelLock) {
                if (CompatManager.sideChannelManager == null) {
                    CompatManager.sideChannelManager = new SideChannelService(compatManager.context.getApplicationContext());
                }
                CompatManager.sideChannelManager.handler.obtainMessage(0, message).sendToTarget();
            }
            notificationManager.cancel(null, id);
        }
        // Registers the receiver only on the first post since construction or the last hide;
        // started is set only after registration returns.
        if (!this.started) {
            // From API 33 registration goes through Util (not exported); older levels call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this.broadcastReceiver, this.intentFilter);
            } else {
                Util.registerReceiverNotExported(context, this.broadcastReceiver, this.intentFilter);
            }
        }
        this.started = true;
    }

    /**
     * Does nothing unless a post has happened since the last hide, so unregisterReceiver is only
     * reached for a registered receiver. Removing message 1 discards any request setPlayer queued.
     */
    public final void hideNotification() {
        if (this.started) {
            this.started = false;
            this.handler.removeMessages(1);
            this.compatManager.notificationManager.cancel(null, this.notificationId);
            this.context.unregisterReceiver(this.broadcastReceiver);
        }
    }
}
