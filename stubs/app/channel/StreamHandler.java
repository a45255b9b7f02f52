/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** Serves an event channel: a listener starts or stops listening. */
public interface StreamHandler {
    void onListen(Object arguments, EventSinkBase events);

    void onCancel(Object arguments);
}
