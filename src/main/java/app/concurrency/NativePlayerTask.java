package app.concurrency;

import Y1.r_2;
import Y1.v_2;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.media3.common.w0_2;
import androidx.media3.common.w_2;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

import u1.N_2;

/**
 * Argument-free player tasks, with kind picking the branch: 0 returns stats, 1 lists audio tracks,
 * 2 attaches the video view and 3 clears the event sink. 4 disposes, 5 releases, 6 plays and any
 * other value pauses.
 */
public final class NativePlayerTask implements i2.a_2 {
    public final int kind;
    public final NativePlayerHandler plugin;

    public NativePlayerTask(NativePlayerHandler plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    // kind selects which player task runs.
    @Override
    public final Object f() {
        switch (this.kind) {
            case 0:
                return this.plugin.collectStats("state");
            case 1: {
                ExoPlayer player = this.plugin.player;
                if (player == null) {
                    // With no player this returns r_2.k instead of throwing.
                    return r_2.k;
                }
                N_2 trackGroups = player.getCurrentTracks().a;
                int groupIndex = 0;
                ArrayList groupEntries = new ArrayList();
                int groupIdx = 0;
                int groupCount = trackGroups.size();
                while (groupIdx < groupCount) {
                    Object groupObj = trackGroups.get(groupIdx);
                    groupIdx++;
                    int nextGroupIndex = groupIndex + 1;
                    // groupIndex counts every group, not only audio ones, so it matches the index
                    // that audio track selection reads from getCurrentTracks(). The check throws
                    // once the counter wraps past Integer.MAX_VALUE.
                    if (groupIndex < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    w0_2 group = (w0_2) groupObj;
                    int type = group.b.c;
                    // Only audio track groups are listed.
                    if (type == 1) {
                        int trackCount = group.a;
                        for (int i = 0; i < trackCount; i++) {
                            w_2 format = group.a(i);
                            X1.b_2 groupIndexPair = new X1.b_2("groupIndex", groupIndex);
                            X1.b_2 trackIndexPair = new X1.b_2("trackIndex", i);
                            X1.b_2 selectedPair = new X1.b_2("selected", group.e[i]);
                            X1.b_2 supportedPair = new X1.b_2("supported", group.b(i));
                            X1.b_2 labelPair = new X1.b_2("label", format.b);
                            X1.b_2 languagePair = new X1.b_2("language", format.d);
                            X1.b_2 mimePair = new X1.b_2("mime", format.p);
                            X1.b_2 codecsPair = new X1.b_2("codecs", format.l);
                            int channels = format.J;
                            // A channel count of -1 is sent as null.
                            X1.b_2 channelsPair = new X1.b_2("channels", channels == -1 ? null : channels);
                            groupEntries.add(v_2.Q(groupIndexPair, trackIndexPair, selectedPair, supportedPair, labelPair, languagePair, mimePair, codecsPair, channelsPair));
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
                FrameLayout videoViewParentFrame = videoViewParent instanceof FrameLayout ? (FrameLayout) videoViewParent : null;
                if (videoViewParentFrame != null) {
                    // Detaching first is required because addView throws if the view still has a
                    // parent. Only a FrameLayout parent is detached here.
                    videoViewParentFrame.removeView(videoView);
                }
                // Index 0 puts the video view first in drawing order, beneath the other children,
                // sized -1 by -1, which is MATCH_PARENT on both axes.
                target.addView(videoView, 0, new FrameLayout.LayoutParams(-1, -1));
                if (target.indexOfChild(videoView) != 0) {
                    throw new IllegalStateException("Native video host must remain below Flutter");
                }
                plugin.updateSurfaceVisibility();
                Log.i("AcmeNativePlayer", "SurfaceView attached below Flutter; children=" + target.getChildCount());
                return X1.g_2.a;
            }
            case 3:
                this.plugin.eventSink = null;
                return X1.g_2.a;
            case 4: {
                NativePlayerHandler plugin = this.plugin;
                // The player is released before the view is detached. The view is removed only if
                // hostLayout is still its parent.
                plugin.releasePlayer();
                plugin.eventSink = null;
                View videoView = plugin.videoView;
                ViewParent videoViewParent = videoView.getParent();
                ViewGroup target = plugin.hostLayout;
                if (videoViewParent == target) {
                    target.removeView(videoView);
                }
                return X1.g_2.a;
            }
            case 5: {
                NativePlayerHandler plugin = this.plugin;
                plugin.releasePlayer();
                // Unlike pause, release also clears the stream URL and both surface flags, emits a
                // released state and returns null instead of stats.
                plugin.streamUrl = null;
                plugin.firstFrameRendered = false;
                plugin.surfaceHidden = false;
                plugin.updateSurfaceVisibility();
                plugin.sendEvent(plugin.buildEvent("state", new X1.b_2("state", "released"),
                        new X1.b_2("isPlaying", false)), true);
                return null;
            }
            case 6: {
                NativePlayerHandler plugin = this.plugin;
                ExoPlayer player = plugin.player;
                if (player != null) {
                    player.play();
                }
                return plugin.collectStats("state");
            }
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
