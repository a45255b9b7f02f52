package coroutines;

/** A value a suspended step is resumed with. */
public final class ResumeValue {
}
