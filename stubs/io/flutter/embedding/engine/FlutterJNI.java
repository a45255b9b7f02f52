// Stand-in for the Flutter engine's FlutterJNI (the engine is not available here): its default-font prefetch alone.
package io.flutter.embedding.engine;

import android.graphics.Typeface;

/** The engine's bridge; prefetching the default font manager loads Android's default typeface. */
public class FlutterJNI {
    /** The default typeface, once prefetched. */
    public Typeface defaultTypeface;

    /** Loads the default typeface ahead of its first use. */
    public void prefetchDefaultFontManager() {
        // The real FlutterJNI passes this call to native engine code instead.
        defaultTypeface = Typeface.create((String) null, Typeface.NORMAL);
    }
}
