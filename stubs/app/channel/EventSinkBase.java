/* Stand-in for the Flutter engine's channel API (the host that loads this plug-in), which cannot be had here. */
package app.channel;

/** What an event channel hands to its stream handler when a listener starts. */
public interface EventSinkBase {
}
