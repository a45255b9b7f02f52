/*
 * Builds the screen in code with no layout resource. The host layout becomes the content view
 * before the handler is built on it, and the handler is registered on the two channel names only
 * after it and its task are set up.
 */
package dev.nikaj.noxaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.channel.ChannelHost;
import app.concurrency.NativePlayerHandler;
import app.concurrency.NativePlayerTask;

/**
 * The launcher: a host layout whose content stands for the UI, the native player handler on that
 * host with its video view below the UI, and the handler registered on the engine's method and
 * event channels.
 */
public class MainActivity extends Activity {
    public static final String METHOD_CHANNEL = "app/native_player";
    public static final String EVENT_CHANNEL = "app/native_player/events";

    /**
     * Created with the activity, so it already exists when onCreate registers the handler on it.
     */
    public final ChannelHost engine = new ChannelHost();
    public FrameLayout hostLayout;
    public NativePlayerHandler playerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostLayout = new FrameLayout(this);
        // Stands for the UI, which draws above the video.
        hostLayout.addView(new View(this), new FrameLayout.LayoutParams(-1, -1));
        setContentView(hostLayout);
        playerHandler = new NativePlayerHandler(this, hostLayout);
        new NativePlayerTask(playerHandler, 2).invoke();
        engine.setMethodCallHandler(METHOD_CHANNEL, playerHandler);
        engine.setStreamHandler(EVENT_CHANNEL, playerHandler);
    }
}
