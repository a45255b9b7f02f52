/*
 * Immutable value holding a named set of four buffer durations in milliseconds, with value
 * equality over all five fields. equals compares the name with Objects.equals and the four ints
 * directly. hashCode folds the same fields in the same order with the multiplier 31, so equal
 * profiles hash alike. toString lists every field by name.
 */
package app.concurrency;

import java.util.Objects;

public final class BufferProfile {
    public final String name;
    public final int maxBufferMs;
    public final int minBufferMs;
    public final int playbackBufferMs;
    public final int rebufferMs;

    /**
     * Arguments come in the order min, max, playback, rebuffer, then name, which differs from the
     * field declaration order. No range or ordering between the durations is checked.
     */
    public BufferProfile(int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs, String name) {
        this.name = name;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.playbackBufferMs = playbackBufferMs;
        this.rebufferMs = rebufferMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BufferProfile)) {
            return false;
        }
        BufferProfile bufferProfile = (BufferProfile) obj;
        if (!Objects.equals(this.name, bufferProfile.name)) {
            return false;
        }
        if (this.minBufferMs != bufferProfile.minBufferMs) {
            return false;
        }
        if (this.maxBufferMs != bufferProfile.maxBufferMs) {
            return false;
        }
        if (this.playbackBufferMs != bufferProfile.playbackBufferMs) {
            return false;
        }
        return this.rebufferMs == bufferProfile.rebufferMs;
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field to the running result and multiplies by 31. The last field
        // is added without a final multiply.
        int result = this.name.hashCode() * 31;
        result = (Integer.hashCode(this.minBufferMs) + result) * 31;
        result = (Integer.hashCode(this.maxBufferMs) + result) * 31;
        result = (Integer.hashCode(this.playbackBufferMs) + result) * 31;
        return Integer.hashCode(this.rebufferMs) + result;
    }

    @Override
    public final String toString() {
        return "BufferProfile(name=" + this.name + ", minBufferMs=" + this.minBufferMs + ", maxBufferMs=" + this.maxBufferMs + ", playbackBufferMs=" + this.playbackBufferMs + ", rebufferMs=" + this.rebufferMs + ")";
    }
}
