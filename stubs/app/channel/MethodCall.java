/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** One call from the UI: the method's name and its arguments (a Map, or null). */
public final class MethodCall {
    /**
     * Flutter's MethodCall also offers argument and hasArgument lookups; this stub keeps only the
     * two fields.
     */
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
