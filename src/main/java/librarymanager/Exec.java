package librarymanager;

/**
 * Callback that is handed each library as an untyped argument.
 */
public interface Exec {

    public void execute(Object library);
}
