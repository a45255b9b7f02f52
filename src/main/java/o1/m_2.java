package o1;

import androidx.work.impl.WorkDatabase;

/** The work progress DAO: its database k and the insertion adapter l that writes progress rows. */
public final class m_2 {
    public final WorkDatabase k;
    public final b_2 l;

    public m_2(WorkDatabase k) {
        this.k = k;
        this.l = new b_2(k);
    }
}
