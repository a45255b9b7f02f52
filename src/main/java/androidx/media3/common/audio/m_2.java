package androidx.media3.common.audio;

import app.model.WorkId;

import o1.o_2;

/** Work spec helpers. */
public final class m_2 {
    private m_2() {
    }

    /** The key of a work spec. */
    public static WorkId u(o_2 spec) {
        return new WorkId(spec.id);
    }
}
