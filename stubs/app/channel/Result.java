/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** The reply to one method call: exactly one of these is called. */
public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
