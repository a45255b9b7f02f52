package resources;

/** A holder of resources whose posted task only checks that it is still there (TaskRunner type 15). */
public interface ResourceHolder {
}
