/*
 * Only holds the engine bridge, fixed at construction, that a renderer's start prefetches fonts
 * through.
 */
package fonts;

import io.flutter.embedding.engine.FlutterJNI;

/** Owns the engine bridge through which a renderer's start prefetches the default fonts. */
public final class FontManagerHost {
    public final FlutterJNI flutterJNI;

    public FontManagerHost(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
