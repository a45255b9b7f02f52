/*
 * Runs player tasks that take no arguments against a shared NativePlayerHandler: reading stats,
 * listing audio tracks, attaching and detaching the video view, clearing the event sink, releasing
 * or resetting the player, and play and pause. Each branch reads or changes handler fields
 * directly. Depending on the task, it returns a stats map, a list, Unit or null.
 */
package app.concurrency;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

/**
 * Unlike NativePlayerCommand, it carries no argument, only the handler and the task kind.
 */
public final class NativePlayerTask implements Function0 {
    /**
     * Values 0 to 6 pick a specific task. Every other value pauses.
     */
    public final int kind;
    public final NativePlayerHandler plugin;

    public NativePlayerTask(NativePlayerHandler plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    // kind selects which player task runs.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.plugin.collectStats("state");
            case 1: {
                ExoPlayer player = this.plugin.player;
                if (player == null) {
                    // With no player this returns an empty list instead of throwing.
                    return CollectionsKt.emptyList();
                }
                ImmutableList trackGroups = player.getCurrentTracks().getGroups();
                // groupIndex counts every group, audio or not. With groups [video, audio, audio],
                // the audio entries report groupIndex 1 and 2, which is what the track-selection
                // command checks against.
                int groupIndex = 0;
                ArrayList groupEntries = new ArrayList();
                int groupIdx = 0;
                int groupCount = trackGroups.size();
                while (groupIdx < groupCount) {
                    Object groupObj = trackGroups.get(groupIdx);
                    groupIdx++;
                    int nextGroupIndex = groupIndex + 1;
                    // This guards the group counter against int overflow before it is used.
                    if (groupIndex < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    Tracks.Group group = (Tracks.Group) groupObj;
                    int type = group.getType();
                    // Only audio track groups are listed.
                    if (type == C.TRACK_TYPE_AUDIO) {
                        int trackCount = group.length;
                        for (int i = 0; i < trackCount; i++) {
                            Format format = group.getTrackFormat(i);
                            Pair groupIndexPair = new Pair("groupIndex", groupIndex);
                            Pair trackIndexPair = new Pair("trackIndex", i);
                            // The selected and supported flags come from the group for each track
                            // index.
                            Pair selectedPair = new Pair("selected", group.isTrackSelected(i));
                            Pair supportedPair = new Pair("supported", group.isTrackSupported(i));
                            // Format fields such as label, language and codecs can be null, and
                            // they are passed through as null.
                            Pair labelPair = new Pair("label", format.label);
                            Pair languagePair = new Pair("language", format.language);
                            Pair mimePair = new Pair("mime", format.sampleMimeType);
                            Pair codecsPair = new Pair("codecs", format.codecs);
                            int channels = format.channelCount;
                            // An unknown channel count (NO_VALUE) is sent as null.
                            Pair channelsPair = new Pair("channels", channels == Format.NO_VALUE ? null : channels);
                            groupEntries.add(MapsKt.mapOf(groupIndexPair, trackIndexPair, selectedPair, supportedPair, labelPair, languagePair, mimePair, codecsPair, channelsPair));
                        }
                    }
                    groupIndex = nextGroupIndex;
                }
                return groupEntries;
            }
            case 2: {
                NativePlayerHandler plugin = this.plugin;
                View videoView = plugin.videoView;
                ViewGroup target = plugin.hostLayout;
                ViewParent videoViewParent = videoView.getParent();
                // The view is detached only when its parent is a FrameLayout. Any other parent is
                // left alone, and addView would then fail.
                FrameLayout videoViewParentFrame = videoViewParent instanceof FrameLayout ? (FrameLayout) videoViewParent : null;
                if (videoViewParentFrame != null) {
                    videoViewParentFrame.removeView(videoView);
                }
                // Index 0 puts the video view first in drawing order, beneath the other children,
                // filling the host on both axes.
                target.addView(videoView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // This re-checks the result, so the task fails loudly if the view did not end up
                // first.
                if (target.indexOfChild(videoView) != 0) {
                    throw new IllegalStateException("Native video host must remain below Flutter");
                }
                plugin.updateSurfaceVisibility();
                Log.i("AcmeNativePlayer", "SurfaceView attached below Flutter; children=" + target.getChildCount());
                return Unit.INSTANCE;
            }
            case 3:
                // Only the sink reference is cleared. The player keeps running.
                this.plugin.eventSink = null;
                return Unit.INSTANCE;
            case 4: {
                NativePlayerHandler plugin = this.plugin;
                // The player is released first, then the sink is cleared, and the view is removed
                // only if the host is still its parent.
                plugin.releasePlayer();
                plugin.eventSink = null;
                View videoView = plugin.videoView;
                ViewParent videoViewParent = videoView.getParent();
                ViewGroup target = plugin.hostLayout;
                if (videoViewParent == target) {
                    target.removeView(videoView);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                NativePlayerHandler plugin = this.plugin;
                plugin.releasePlayer();
                // The stream, radio flag and hidden flag are reset before the surface update, so
                // the view returns to its default visibility.
                plugin.streamUrl = null;
                plugin.isRadio = false;
                plugin.surfaceHidden = false;
                plugin.updateSurfaceVisibility();
                // The "released" event is sent after releasePlayer(), so listeners see it once the
                // player has been released.
                plugin.sendEvent(plugin.buildEvent("state", new Pair("state", "released"),
                        new Pair("isPlaying", false)), true);
                return null;
            }
            case 6: {
                NativePlayerHandler plugin = this.plugin;
                ExoPlayer player = plugin.player;
                if (player != null) {
                    // With no player, this does nothing, but the stats are still returned.
                    player.play();
                }
                return plugin.collectStats("state");
            }
            // This default branch also catches any kind value outside 0 to 6.
            default: {
                NativePlayerHandler plugin = this.plugin;
                ExoPlayer player = plugin.player;
                if (player != null) {
                    player.pause();
                }
                return plugin.collectStats("state");
            }
        }
    }
}
