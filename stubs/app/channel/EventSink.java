/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** Sends events to the listener of an event channel. */
public interface EventSink extends EventSinkBase {
    /**
     * Flutter's EventSink also declares error and endOfStream; this stub has only success.
     */
    void success(Object event);
}
