// Stand-in for an obfuscated class of the Flutter engine's platform-views package (the engine is not available here).
package io.flutter.plugin.platform;

/** Keeps the flag a posted task hands to e. */
public class l_2 {
    /** The flag e was last given. */
    public boolean flag;

    /** Sets the flag. */
    public void e(boolean flag) {
        this.flag = flag;
    }
}
