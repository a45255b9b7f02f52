package o1;

import f1.i_2;

/** The progress of one work spec: a row of the workprogress table. */
public final class l_2 {
    public final String workSpecId;
    public final i_2 progress;

    public l_2(String workSpecId, i_2 progress) {
        this.workSpecId = workSpecId;
        this.progress = progress;
    }
}
