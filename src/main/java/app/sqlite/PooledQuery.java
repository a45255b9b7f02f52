/*
 * Reuses query objects through a shared pool: acquire takes a released instance or makes a new
 * one, the caller binds values and runs it, then release clears it and returns it. Only the pool
 * is locked; an instance's own fields are not.
 */
package app.sqlite;

import app.query.Program;
import app.query.Query;

import java.util.ArrayDeque;

/** A query whose string values are bound as parameters; taken from a pool and given back by release. */
public final class PooledQuery implements Query {
    private static final ArrayDeque<PooledQuery> POOL = new ArrayDeque<>();

    private String sql;
    private String[] values;

    private PooledQuery() {
    }

    /** A query for this SQL with room for argCount values, reusing a released one if there is one. */
    public static PooledQuery acquire(int argCount, String sql) {
        PooledQuery query;
        synchronized (POOL) {
            query = POOL.poll();
        }
        if (query == null) {
            query = new PooledQuery();
        }
        query.sql = sql;
        // A new array on every acquire, so values from an earlier use never carry over; slots left
        // unbound stay null.
        query.values = new String[argCount];
        return query;
    }

    /** Sets the value of the 1-based parameter index. */
    public void bindString(int index, String value) {
        values[index - 1] = value;
    }

    /** Clears the query and puts it back in the pool; it must not be used after. */
    public void release() {
        sql = null;
        values = null;
        synchronized (POOL) {
            POOL.push(this);
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(Program program) {
        // Binds every slot in order, shifting to 1-based indices: values[0] goes to parameter 1.
        for (int i = 0; i < values.length; i++) {
            program.bindString(i + 1, values[i]);
        }
    }
}
