package librarymanager;

/**
 * Callback that takes a single untyped statement argument.
 */
public interface Exec {

    public void execute(Object statement);
}
