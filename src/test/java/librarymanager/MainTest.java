/*
 * Covers Main's command-line checks. A run with no arguments must print the logo first and then
 * the option help. Each invalid option set must end the process with status 1 and exactly one
 * message. Those runs go through a child JVM, so the test JVM is not ended.
 */
package librarymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void noOptionPrintsLogoAndUsage() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Stdout goes to a buffer, and the finally block restores it even if mainCall throws, so later
    // tests still print normally.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      Main.mainCall(new String[0]);
    } finally {
      System.setOut(out);
    }
    String printed = buf.toString("UTF-8");
    assertTrue(printed.startsWith(Main.logo));
    assertTrue(printed.contains("--sync-from-database Synchronization is from database."));
    assertTrue(printed.contains("--info Display this information."));
  }

  @Test
  public void optionChecksExitWithTheirMessage() throws Exception {
    // The temporary root exists, while the "missing" path inside it is never created.
    String dir = tmp.getRoot().getPath();
    String missing = new File(dir, "missing").getPath();
    String template = "Please specify --template location that exists!";
    String libraries = "Please specify --libraries-dir location that exists!";
    String direction = "Please specify either --sync-from-database or --sync-to-database option!";
    // The template check comes first: this run omits --template, and the next names a folder that
    // doesn't exist, even though --libraries-dir is valid in both.
    assertExit(template, "--libraries-dir", dir, "--sync-from-database");
    assertExit(template, "--template", missing, "--libraries-dir", dir, "--sync-from-database");
    // The relative "template" folder passes the template check, so the libraries-dir check is
    // reached, for a missing option and then a missing folder.
    assertExit(libraries, "--template", "template", "--sync-to-database");
    assertExit(libraries, "--template", "template", "--libraries-dir", missing, "--sync-to-database");
    // The direction check fails both when neither sync flag is given and when both are.
    assertExit(direction, "--template", "template", "--libraries-dir", dir);
    assertExit(direction, "--template", "template", "--libraries-dir", dir, "--sync-to-database", "--sync-from-database");
  }

  /** Main calls System.exit, so it runs in a child JVM on the test classpath. */
  private static void assertExit(String message, String... args) throws Exception {
    // The child runs the same java binary and classpath as the test JVM, with Main as its main
    // class.
    List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Stderr is merged into stdout, so the message is compared whichever stream it goes to. The
    // output is read to its end before waitFor, so the child can't block on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, p.waitFor());
    assertEquals(message, printed.trim());
  }
}
