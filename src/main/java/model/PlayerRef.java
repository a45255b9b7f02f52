package model;

/** One node of a description chain: a value and the next node. */
public final class PlayerRef {
    public PlayerRef next;
    public Object value;
}
