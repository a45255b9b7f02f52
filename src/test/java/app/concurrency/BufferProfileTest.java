/*
 * Checks BufferProfile as a value type: equality over the name and all four millisecond values, a
 * hash consistent with it, and its text form.
 */
package app.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BufferProfileTest {
    private static BufferProfile profile(int min, int max, int playback, int rebuffer, String name) {
        return new BufferProfile(min, max, playback, rebuffer, name);
    }

    @Test
    public void equalOnlyWhenNameAndAllFourDurationsMatch() {
        BufferProfile vod = profile(15000, 50000, 2500, 5000, "vod");
        assertEquals(vod, profile(15000, 50000, 2500, 5000, "vod"));
        assertEquals(vod.hashCode(), profile(15000, 50000, 2500, 5000, "vod").hashCode());
        assertNotEquals(vod, profile(15000, 50000, 2500, 5000, "live"));
        // Each of the next four changes one duration by 1, so every duration takes part in
        // equality.
        assertNotEquals(vod, profile(15001, 50000, 2500, 5000, "vod"));
        assertNotEquals(vod, profile(15000, 50001, 2500, 5000, "vod"));
        assertNotEquals(vod, profile(15000, 50000, 2501, 5000, "vod"));
        assertNotEquals(vod, profile(15000, 50000, 2500, 5001, "vod"));
        assertNotEquals(vod, "vod");
    }

    @Test
    public void hashFoldsNameThenDurationsInArgumentOrder() {
        int h = "x".hashCode();
        // Starting from the name's hash h, each value in argument order is folded in by
        // multiplying by 31 and adding it, so for 1 to 4 the result is
        // ((((h·31+1)·31+2)·31+3)·31+4).
        assertEquals((((h * 31 + 1) * 31 + 2) * 31 + 3) * 31 + 4, profile(1, 2, 3, 4, "x").hashCode());
        assertEquals("BufferProfile(name=x, minBufferMs=1, maxBufferMs=2, playbackBufferMs=3, rebufferMs=4)",
                profile(1, 2, 3, 4, "x").toString());
    }
}
