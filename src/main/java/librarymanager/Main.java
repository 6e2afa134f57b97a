/*
 * Runs the command-line sync between library files on disk and a database. The static block loads
 * the logging configuration once, when the class loads. mainCall reads every argument first, then
 * checks the template and libraries directories and the sync direction, exiting with status 1 on
 * the first failed check. It then runs one DatabaseProcessor sync in the chosen direction and
 * closes the database connections in a finally block.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main {

  static String logo
          = "\n\n\u2554\u2566\u2557\u250c\u2500\u2510\u250c\u2500\u2510  \u2566  \u252c\u250c\u2510 \u252c\u2500\u2510\u250c\u2500\u2510\u252c\u2500\u2510\u252c \u252c  \u2554\u2566\u2557\u250c\u2500\u2510\u250c\u2510\u250c\u250c\u2500\u2510\u250c\u2500\u2510\u250c\u2500\u2510\u252c\u2500\u2510\n"
          + " \u2551 \u251c\u2500\u2524\u2502 \u252c  \u2551  \u2502\u251c\u2534\u2510\u251c\u252c\u2518\u251c\u2500\u2524\u251c\u252c\u2518\u2514\u252c\u2518  \u2551\u2551\u2551\u251c\u2500\u2524\u2502\u2502\u2502\u251c\u2500\u2524\u2502 \u252c\u251c\u2524 \u251c\u252c\u2518\n"
          + " \u2569 \u2534 \u2534\u2514\u2500\u2518  \u2569\u2550\u255d\u2534\u2514\u2500\u2518\u2534\u2514\u2500\u2534 \u2534\u2534\u2514\u2500 \u2534   \u2569 \u2569\u2534 \u2534\u2518\u2514\u2518\u2534 \u2534\u2514\u2500\u2518\u2514\u2500\u2518\u2534\u2514\u2500\n\n";

  static {
    try {
      // The logging.properties resource is looked up through DatabaseProcessor's class loader;
      // read or permission errors are logged and startup continues.
      LogManager.getLogManager().readConfiguration(DatabaseProcessor.class.
              getClassLoader().getResourceAsStream("logging.properties"));
    } catch (IOException ex) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SecurityException ex) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Print usage information for command line tool
   */
  public static void printUsage() {
    String msg = "  Usage:\n"
            + "  --libraries-dir <path> Libraries directory (<path>/libraries) default '.'.\n"
            + "  --sync-from-database Synchronization is from database.\n"
            + "  --sync-to-database Synchronisation is from files to database.\n"
            + "  -v verbosive\n"
            + "  -vv very verbosive\n"
            + "  --formatted Scripts after sync from database will be jsbeautified.\n"
            + "  --vendors <name1,name2,name3...> names of vendors to synchronize. Default: all vendors will be used.\n"
            + "  --tags <name1,name2,name3...> names of tags to be synchronized. Names can be exact or classpath compatible.\n"
            + "  --template <path> path to templates directory to be used dutring synchronization.\n"
            + "  --info Display this information.\n\n\n";
    System.out.print(msg);
  }

  /**
   * Command line tool processing main
   *
   * @param args
   * @throws IOException
   * @throws SQLException
   */
  public static void main(String[] args) throws IOException, SQLException {
    mainCall(args);
  }

  /**
   * Arguments are read left to right, and a later option overwrites an earlier one. Unrecognised
   * arguments fall through the if chain without any message.
   */
  public static void mainCall(String[] args) throws IOException, SQLException {
    File vendorsDir = null;
    File templateDir = null;
    Map<String, Boolean> vendorsToUpdate = null;
    Map<String, Boolean> tags = null;
    boolean syncFromDatabase = false;
    boolean syncToDatabase = false;
    boolean formatted = false;

    // With no arguments at all, it returns normally after printing the logo and usage, and does
    // not exit with an error status.
    if (args.length == 0) {
      System.out.print(logo);
      printUsage();
      return;
    }

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      // An option that takes a value, given as the last argument without it, prints the usage and
      // exits with status 1.
      if (i + 1 == args.length && arg.matches("--(libraries-dir|vendors|template|tags)")) {
        printUsage();
        System.exit(1);
      }

      if (arg.equals("--libraries-dir")) {
        // Moves past the option's value. The last-argument check above guarantees that args[i]
        // exists here.
        i++;
        vendorsDir = new File(args[i]);
      } else if (arg.equals("--sync-from-database")) {
        syncFromDatabase = true;
      } else if (arg.equals("--sync-to-database")) {
        syncToDatabase = true;
      } else if (arg.equals("-v")) {
        Log.verbosity = Log.FINE;
      } else if (arg.equals("-vv")) {
        // When -v and -vv are both given, the one that comes last sets the verbosity.
        Log.verbosity = Log.FINEST;
      } else if (arg.equals("--formatted")) {
        formatted = true;
      } else if (arg.equals("--vendors")) {
        i++;
        vendorsToUpdate = new HashMap<>();
        String vendors[] = args[i].split(",");
        for (String v : vendors) {
          // Vendor names are normalised the same way vendor directories are named: "Acme Corp"
          // becomes "acmecorp", and "3M" becomes "d3m" because the name starts with a digit.
          vendorsToUpdate.put(SourcesProcessor.preparePackageName(v), true);
        }
      } else if (arg.equals("--template")) {
        i++;
        templateDir = new File(args[i]);
      } else if (arg.equals("--tags")) {
        i++;
        tags = new HashMap<>();
        String tagz[] = args[i].split(",");
        for (String v : tagz) {
          tags.put(SourcesProcessor.preparePackageNameForTag(v), true);
        }
        // A value made only of commas, such as ",,", splits into no names. This leaves tags null,
        // so no tag filter is applied.
        if (tags.isEmpty()) {
          tags = null;
        }
      } else if ("--logo".equals(arg)) {
        // --logo and --info only print; parsing and the sync still go on afterwards.
        System.out.print(logo);
      } else if (arg.equals("--info")) {
        printUsage();
      }
    }
    // Both directories must exist before the sync starts, and the template directory is checked
    // first.
    if (templateDir == null || !templateDir.exists()) {
      System.err.println("Please specify --template location that exists!");
      System.exit(1);
    }
    if (vendorsDir == null || !vendorsDir.exists()) {
      System.err.println("Please specify --libraries-dir location that exists!");
      System.exit(1);
    }
    // This is true both when neither direction flag is set and when both are, so exactly one must
    // be given.
    if (syncToDatabase == syncFromDatabase) {
      System.err.println("Please specify either --sync-from-database or --sync-to-database option!");
      System.exit(1);
    }

    try {
      if (syncFromDatabase) {
        // --formatted affects only this direction; the to-database sync never receives it.
        new DatabaseProcessor(vendorsDir, vendorsToUpdate, templateDir).updateFromDatabase(tags, formatted);
      } else {
        new DatabaseProcessor(vendorsDir, vendorsToUpdate, templateDir).updateToDatabase(tags);
      }
    } finally {
      // Runs even when the sync throws, so connections are closed before the exception leaves
      // mainCall.
      DBConnection.closeConnections();
    }
  }

}
