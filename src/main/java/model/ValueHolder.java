/*
 * Nodes form a singly linked list through next; the last node's next stays null.
 */
package model;

/** One node of a description chain: a value and the next node. */
public final class ValueHolder {
    public ValueHolder next;
    public Object value;
}
