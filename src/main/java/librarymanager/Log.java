/*
 * Prints log messages to standard output, each method gated by the shared volatile verbosity: a
 * message appears when verbosity is at least its level, from ERROR 0 to FINEST 3, so NONE (-1)
 * silences every method except print. Stack traces also go to standard output.
 */
package librarymanager;

public class Log {

    public static int FINEST = 3;
    public static int FINE = 2;
    public static int INFO = 1;
    public static int ERROR = 0;
    public static int NONE = -1;
    public static volatile int verbosity = INFO;

    public static void error(String message) {
        if (verbosity >= ERROR) {
            print(message);
        }
    }

    public static void error(String message, Throwable t) {
        if (verbosity >= ERROR) {
            error(message);
            t.printStackTrace(System.out);
        }
    }

    public static void info(String message) {
        if (verbosity >= INFO) {
            print(message);
        }
    }

    public static void fine(String message) {
        if (verbosity >= FINE) {
            print(message);
        }
    }

    public static void finest(String message) {
        if (verbosity >= FINEST) {
            print(message);
        }
    }

    public static void print(String msg) {
        System.out.println(msg);
    }
}
