/*
 * Lays out a video view: a SurfaceView inside an aspect-ratio frame, with an ImageView stacked
 * over it for still images. setPlayer is the hub. It detaches the video surface, the size listener
 * and the image output from the previous player and attaches them to the next one, so at most one
 * player feeds this view at a time. The size listener keeps the frame's ratio in step with the
 * video, and setResizeMode keeps the frame's sizing and the image's scaling matched.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.image.ImageOutput;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.lang.reflect.Proxy;

/**
 * The project's player view: a FrameLayout holding the SurfaceView the player renders video into,
 * inside a frame laid out by the video's aspect ratio and the resize mode,
 * and an image slot for the bitmaps of the player's image output, with a main-thread handler that
 * brings those bitmaps to the slot.
 */
public final class BitmapHost extends FrameLayout {
    /**
     * Bound to the main looper, so posted work can touch the views whichever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AspectRatioFrameLayout contentFrame;
    public final SurfaceView surfaceView;
    public final ImageView imageView;
    public Player player;
    /* This view draws no controller and no buffering indicator; the settings are kept as given. */
    public boolean useController = true;
    public int showBuffering;
    public boolean keepContentOnPlayerReset;
    /* Keeps the frame's aspect ratio at the player's video size; 0 while the height is 0. */
    public final Player.Listener videoSizeListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // The width is scaled by the pixel aspect ratio before dividing. For example,
            // 1440x1080 with a ratio of 4/3 gives 1920/1080, about 1.78, which is 16:9.
            contentFrame.setAspectRatio(videoSize.height == 0 ? 0
                    : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
        }
    };

    public BitmapHost(Context context) {
        super(context);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        imageView = new ImageView(context);
        // The surface fills the aspect frame, and the frame is centered in this view. When the
        // frame resizes to the ratio, the surface follows it.
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added last, the image view is drawn above the video frame.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
    }

    /** The color shown where no video frame covers the view. */
    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        this.keepContentOnPlayerReset = keepContentOnPlayerReset;
    }

    /** Fit shows the video and image whole, fill stretches them to the view, zoom crops them to cover it. */
    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
        // Zoom crops the image with CENTER_CROP just as the frame crops the video. Any mode other
        // than fill and zoom falls back to FIT_CENTER.
        imageView.setScaleType(resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL ? ImageView.ScaleType.FIT_XY
                : resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Moves the video surface and, for an ExoPlayer, the image output from the old player to the new
     * one. Unless content is kept on reset, the image slot is cleared.
     */
    public void setPlayer(Player player) {
        Player old = this.player;
        // Setting the same player again returns early, so the listener is never added twice.
        if (old == player) {
            return;
        }
        if (old != null) {
            old.removeListener(videoSizeListener);
            // The old hookups are removed before the field changes, so the old player stops
            // sending size changes and frames here.
            old.clearVideoSurfaceView(surfaceView);
            if (old instanceof ExoPlayer) {
                ((ExoPlayer) old).setImageOutput(null);
            }
        }
        this.player = player;
        // Unless content is kept on reset, the last bitmap is cleared even when the new player is
        // null.
        if (!keepContentOnPlayerReset) {
            imageView.setImageBitmap(null);
        }
        if (player != null) {
            player.addListener(videoSizeListener);
            player.setVideoSurfaceView(surfaceView);
            // Only an ExoPlayer gets an image output. It is a dynamic proxy of ImageOutput whose
            // calls go to an ImageAvailableHandler built with this view.
            if (player instanceof ExoPlayer) {
                ((ExoPlayer) player).setImageOutput((ImageOutput) Proxy.newProxyInstance(
                        ImageOutput.class.getClassLoader(), new Class<?>[]{ImageOutput.class},
                        new ImageAvailableHandler(this)));
            }
        }
    }
}
