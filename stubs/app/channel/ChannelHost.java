/* Stand-in for the Flutter engine's part that carries channels (the host that loads this plug-in), which cannot be had here. */
package app.channel;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one handler per channel name, delivers method calls to them on the main thread and hands
 * their events to the listener on the main thread.
 */
public final class ChannelHost {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Posts the call to the main thread; a channel without a handler answers not-implemented. */
    public void invokeMethod(String channel, MethodCall call, Result result) {
        mainHandler.post(() -> {
            MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        });
    }

    /** Starts listening on an event channel; each event reaches the listener on the main thread. */
    public void listen(String channel, Object arguments, EventSink listener) {
        EventSink sink = event -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.success(event);
            } else {
                mainHandler.post(() -> listener.success(event));
            }
        };
        mainHandler.post(() -> streamHandlers.get(channel).onListen(arguments, sink));
    }

    public void cancel(String channel, Object arguments) {
        mainHandler.post(() -> streamHandlers.get(channel).onCancel(arguments));
    }
}
