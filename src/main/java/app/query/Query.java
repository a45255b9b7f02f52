/*
 * DbQueries reads getSql first, then calls bindTo from inside its cursor factory.
 */
package app.query;

/** An SQL query and the way it binds its arguments; DbQueries runs it on the work store. */
public interface Query {
    String getSql();

    void bindTo(Program program);
}
