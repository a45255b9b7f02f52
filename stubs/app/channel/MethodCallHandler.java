/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** Serves the calls that arrive on a method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
}
