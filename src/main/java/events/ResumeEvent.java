package events;

/** An event a suspended step is resumed with. */
public final class ResumeEvent {
}
