/*
 * Integration tests that drive Main against a live database. The schema is created once per class
 * over a raw JDBC connection that is separate from DBConnection's pool. Before each test the four
 * tables are refilled with fixed rows. The test then runs a sync and checks the written Tag.js
 * chunks and vendor.json files, or the rows read back with value. Helper rules the syncs rely on
 * are tested directly: HTML splitting, token-to-getter rewriting, package names and version paths.
 */
package librarymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qubitdigital.FSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import librarymanager.data.Library;
import librarymanager.data.Vendor;
import librarymanager.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both sync directions through Main.mainCall on the qtag database that db.properties names.
 * Each test empties its four tables and fills them with its own rows.
 */
public class SyncTest {

  /**
   * Gives each test fresh folders, which are deleted after it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;

  /**
   * One connection shared by all tests and helpers, opened in schema and closed in close.
   */
  private static Connection db;

  @BeforeClass
  public static void schema() throws Exception {
    Properties p = new Properties();
    try (InputStream in = SyncTest.class.getClassLoader().getResourceAsStream("db.properties")) {
      p.load(in);
    }
    // Cutting after the last '/' removes only the trailing database name, so the statements must
    // name their tables with the qtag. prefix.
    String url = p.getProperty("url");
    // The server itself, since the schema creates the qtag database.
    db = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1), p.getProperty("user"), p.getProperty("password"));
    // The path is relative to the working directory, as is the "template" folder used below, so
    // the tests must run from the project root.
    String ddl = new String(Files.readAllBytes(new File("src/main/resources/schema.sql").toPath()), StandardCharsets.UTF_8);
    // Line comments are stripped before splitting on ';', so text after "--" can't split or break
    // a statement. The blank piece after the last ';' is skipped.
    for (String statement : ddl.replaceAll("--.*", "").split(";")) {
      if (!statement.trim().isEmpty()) {
        sql(statement);
      }
    }
  }

  @AfterClass
  public static void close() throws Exception {
    db.close();
  }

  @Before
  public void rows() throws Exception {
    dir = tmp.newFolder("libraries");
    // Every test starts from the same ids, so fixed ids such as 10 or 100 can be asserted later.
    for (String table : new String[]{"vendor", "scripttemplate", "param", "universalvar"}) {
      sql("DELETE FROM qtag." + table);
    }
    // The fixture has two vendors. Acme Corp owns 10 (current), 11 (version 1.9 of the same name)
    // and 12, and Beta Ltd owns 13; only library 10 has html, pre and parameters.
    sql("INSERT INTO qtag.vendor (id, name, description) VALUES (?, ?, ?), (?, ?, ?)", 1, "Acme Corp", "Acme tags", 2, "Beta Ltd", "Beta tags");
    sql("INSERT INTO qtag.universalvar (id, name, js_name, description) VALUES (?, ?, ?, ?)", 50, "Page", "universal_variable.page.name", "page");
    // The html mixes markup, a token inside a script and a trailing newline, so the split of the
    // HTML and the getter rewrite can both be checked.
    library(10, "Acme Pixel", null, 1, "<p>${id}</p><script>fire(\"${account}\");\n</script>", "var p = \"${page}\";");
    library(11, "Acme Pixel", "1.9", 1, "", "");
    library(12, "Acme Other", null, 1, "<script>other()</script>", "");
    library(13, "Beta Track", null, 2, "", "");
    // Param 100 has universalvar_id 0, meaning no universal variable, and a default value; param
    // 101 is tied to universalvar 50.
    sql("INSERT INTO qtag.param (id, name, description, token, has_default_value, universalvar_id, scripttemplate_id) VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)",
            100, "Account", "acct", "account", 1, 0, 10, 101, "Page", "pg", "page", 0, 50, 10);
  }

  @Test
  public void syncFromDatabaseWritesVendorsAndVersionedLibraries() throws Exception {
    // Vendor and tag folders come from preparePackageName ("Acme Corp" becomes acmecorp), and
    // version 1.9 becomes the nested folders 1/9.
    Main.mainCall(new String[]{"--sync-from-database", "--libraries-dir", dir.getPath(), "--template", "template"});

    assertTrue(new File(dir, "betaltd/vendor.json").exists());
    assertTrue(read("acmecorp/vendor.json").contains("\"name\": \"Acme Corp\""));
    File current = new File(dir, "acmecorp/acmepixel/Tag.js");
    File versioned = new File(dir, "acmecorp/acmepixel/1/9/Tag.js");
    assertTrue(read("acmecorp/acmepixel/Tag.js").contains("name: \"acmecorp.acmepixel\","));
    assertTrue(read("acmecorp/acmepixel/1/9/Tag.js").contains("name: \"acmecorp.acmepixel.1.9\","));
    // The token inside the string literal becomes a getter call concatenated into the string.
    assertEquals("var p = \"\" + this.valueForToken(\"page\") + \"\";", FSUtils.readChunkOfFile(current, "/*~PRE*/"));
    // The inline script body, with its trailing newline gone and its token rewritten, is placed
    // before the row's own script; the <p> markup stays in html untouched, ${id} included.
    assertEquals("fire(\"\" + this.valueForToken(\"account\") + \"\");script10();", FSUtils.readChunkOfFile(current, "/*~SCRIPT*/"));
    String data = FSUtils.readChunkOfFile(current, "/*~DATA*/");
    assertTrue(data.contains("html: \"<p>${id}</p>\""));
    assertTrue(data.contains("uv: \"universal_variable.page.name\""));
    assertEquals("script11();", FSUtils.readChunkOfFile(versioned, "/*~SCRIPT*/"));
    // Script text and the row's script are joined with nothing between them, so no separator is
    // added.
    assertEquals("other()script12();", FSUtils.readChunkOfFile(new File(dir, "acmecorp/acmeother/Tag.js"), "/*~SCRIPT*/"));

    // The sync also writes each library's folder, relative to the libraries dir, back into
    // sources_location.
    assertEquals("acmecorp/acmepixel", value("SELECT sources_location FROM qtag.scripttemplate WHERE id = ?", 10));
    assertEquals("acmecorp/acmepixel/1/9", value("SELECT sources_location FROM qtag.scripttemplate WHERE id = ?", 11));

    // A template folder without Tag.js fails the run instead of passing as saved.
    assertThrows(IOException.class, () -> Main.mainCall(new String[]{"--sync-from-database",
      "--libraries-dir", tmp.newFolder("other").getPath(), "--template", tmp.newFolder("empty").getPath()}));
  }

  @Test
  public void syncFromDatabaseFiltersAndFormats() throws Exception {
    // The filters match display names here, while forEachLibraryHandsEachLibraryToTheCaller
    // filters by the folder name "acmecorp".
    Main.mainCall(new String[]{"--sync-from-database", "--libraries-dir", dir.getPath(), "--template", "template",
      "--vendors", "Acme Corp", "--tags", "Acme Pixel", "--formatted"});

    assertFalse(new File(dir, "betaltd").exists());
    assertFalse(new File(dir, "acmecorp/acmeother").exists());
    // With --formatted the Tag.js is indented with tabs.
    assertTrue(read("acmecorp/acmepixel/Tag.js").contains("\n\tpre: function() {\n\t\t/*~PRE*/\n"));
    List<Library> libs = new SourcesProcessor(dir, new File("template")).getLibrariesFromDirectory(new File(dir, "acmecorp/acmepixel"), "acmecorp");
    // Reading the folder back yields both the current library and its 1/9 version, each carrying
    // the row's name.
    assertEquals(2, libs.size());
    for (Library l : libs) {
      assertEquals("Acme Pixel", l.name);
    }
  }

  @Test
  public void rulesOfTheSyncFromDatabase() {
    // Each pair is text and kind. A src script gives a script-url entry and an empty inline
    // script, and the '>' inside the quoted type attribute does not end the tag.
    List<String[]> chunks = Utils.filterScriptsFromHTML("a<script src='x.js'></script><p>a</p><script type=\"a>b\">b();</script>c");
    assertEquals("a|html x.js|script-url |script <p>a</p>|html b();|script c|html ", join(chunks));

    // '#' becomes the quoted token name. A token inside a double-quoted string splits the string
    // around the getter, a bare token is replaced outright, and one after // is left alone.
    assertEquals("var a = \"x\" + get(\"t\") + \"y\"; // ${c}\nb(get(\"d\"));",
            Utils.replaceTokenWithGetter("var a = \"x${t}y\"; // ${c}\nb(${d});", "get(#)"));
    // The escaped quote does not end the single-quoted string, so the token is still treated as
    // inside it and split with single quotes.
    assertEquals("'\\'' + get(\"t\") + ''", Utils.replaceTokenWithGetter("'\\'${t}'", "get(#)"));

    // Case is lowered and non-alphanumerics dropped; a name that starts with a digit gets a "d"
    // prefix, so "3D" gives "d3d".
    assertEquals("myvendor2", SourcesProcessor.preparePackageName("My-Vendor 2"));
    assertEquals("d3d", SourcesProcessor.preparePackageName("3D"));
  }

  @Test
  public void syncToDatabaseUpdatesAndCreatesRows() throws Exception {
    // The files are first written from the database and then edited on disk. A new vendor with id
    // 0 and a tag copied from the template are added, the tag's parameter naming a universal
    // variable that no row has yet. A stray file sits at the top level.
    Main.mainCall(new String[]{"--sync-from-database", "--libraries-dir", dir.getPath(), "--template", "template"});
    File acme = new File(dir, "acmecorp/acmepixel/Tag.js");
    FSUtils.replaceStringInFile("description: \"Acme Pixel tag\"", "description: \"edited\"", acme, false);
    FSUtils.replaceChunkWithString("/*~SCRIPT*/", "edited();", acme);
    FSUtils.replaceStringInFile("Acme Other tag", "edited", new File(dir, "acmecorp/acmeother/Tag.js"), false);
    File gamma = new File(dir, "gammainc/gammatag");
    gamma.mkdirs();
    Files.write(new File(dir, "gammainc/vendor.json").toPath(), "{\"id\": 0, \"name\": \"Gamma Inc\", \"description\": \"g\"}".getBytes(StandardCharsets.UTF_8));
    Files.copy(new File("template/Tag.js").toPath(), new File(gamma, "Tag.js").toPath());
    FSUtils.replaceChunkWithString("/*~DATA*/", "name: \"Gamma Tag\", parameters: [{name: \"Cart\", token: \"cart\", uv: \"universal_variable.basket\"}]", new File(gamma, "Tag.js"));
    Files.write(new File(dir, "stray.txt").toPath(), new byte[0]);

    // The vendor filter takes folder names, so only betaltd is synced and Acme's edited
    // description stays as it was.
    Main.mainCall(new String[]{"--sync-to-database", "--libraries-dir", dir.getPath(), "--template", "template", "--vendors", "betaltd"});
    assertEquals("Acme Pixel tag", value("SELECT description FROM qtag.scripttemplate WHERE id = ?", 10));
    // A comma-separated tag list: acmepixel and the new gammatag are synced, acmeother is skipped,
    // so its edit is not saved.
    Main.mainCall(new String[]{"--sync-to-database", "--libraries-dir", dir.getPath(), "--template", "template", "--tags", "acmepixel,gammatag"});

    assertEquals("edited", value("SELECT description FROM qtag.scripttemplate WHERE id = ?", 10));
    assertEquals("edited();", value("SELECT script FROM qtag.scripttemplate WHERE id = ?", 10));
    // The versioned library points at its master's folder.
    assertEquals("acmecorp/acmepixel", value("SELECT master_sources_location FROM qtag.scripttemplate WHERE id = ?", 11));
    assertEquals("Acme Other tag", value("SELECT description FROM qtag.scripttemplate WHERE id = ?", 12));
    // The new vendor, tag and universal variable rows are found by natural keys, because their ids
    // are generated; value returns strings, so the ids are chained as strings.
    String vendorId = value("SELECT id FROM qtag.vendor WHERE name = ?", "Gamma Inc");
    String tagId = value("SELECT id FROM qtag.scripttemplate WHERE sources_location = ? AND vendor_id = ?", "gammainc/gammatag", vendorId);
    String uvId = value("SELECT id FROM qtag.universalvar WHERE js_name = ?", "universal_variable.basket");
    // has_default_value survives the round trip through Tag.js.
    assertEquals("1", value("SELECT has_default_value FROM qtag.param WHERE id = ?", 100));
    assertEquals("Cart", value("SELECT name FROM qtag.param WHERE scripttemplate_id = ? AND token = ? AND universalvar_id = ?", tagId, "cart", uvId));
  }

  @Test
  public void forEachLibraryHandsEachLibraryToTheCaller() throws Exception {
    Main.mainCall(new String[]{"--sync-from-database", "--libraries-dir", dir.getPath(), "--template", "template", "--vendors", "acmecorp"});
    Vendor v = new Vendor();
    v.location = "acmecorp";
    List<Library> seen = new ArrayList<>();
    // Only location needs to be set on the Vendor; each parsed library reaches the callback and is
    // cast back to Library.
    new SourcesProcessor(dir, new File("template")).forEachLibrary(v, statement -> seen.add((Library) statement));

    assertEquals(2, seen.size());
    // No order is assumed between the two libraries.
    Library pixel = seen.get(0).name.equals("Acme Pixel") ? seen.get(0) : seen.get(1);
    assertEquals("acmecorp/acmepixel", pixel.sources_location);
    assertEquals(10, pixel.id);
    // The ids read from Tag.js match the rows, the parameter order is kept, and uv holds the
    // universal variable's js_name.
    assertEquals(100, pixel.parameters.get(0).id);
    assertEquals(2, pixel.parameters.size());
    assertEquals("universal_variable.page.name", pixel.parameters.get(1).uv);
  }

  @Test
  public void rulesOfTheSyncToDatabase() throws Exception {
    SourcesProcessor sp = new SourcesProcessor(dir, new File("template"));
    // The same path means the current version; the extra segments after the master path, here
    // /1/9/, are joined with dots, and the trailing slash is ignored.
    assertEquals("current", sp.getVersion("/v/jquery", "/v/jquery"));
    assertEquals("1.9", sp.getVersion("/v/jquery", "/v/jquery/1/9/"));

    Main.mainCall(new String[]{"--sync-from-database", "--libraries-dir", dir.getPath(), "--template", "template", "--tags", "acmepixel"});
    List<Library> libs = sp.getLibrariesFromDirectory(new File(dir, "acmecorp/acmepixel"), "acmecorp");
    assertEquals(2, libs.size());
    Library master = libs.get(0).version.equals("current") ? libs.get(0) : libs.get(1);
    Library versioned = libs.get(0) == master ? libs.get(1) : libs.get(0);
    assertEquals("acmecorp/acmepixel", master.sources_location);
    assertEquals("acmecorp/acmepixel/1/9", versioned.sources_location);
    // The version's masterLibrary is the same object as the current library, which points to
    // itself.
    assertSame(master, versioned.masterLibrary);
    assertSame(master, master.masterLibrary);
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Renders each pair as "text|kind " so the whole split can be compared as one string.
   */
  private static String join(List<String[]> chunks) {
    StringBuilder sb = new StringBuilder();
    for (String[] c : chunks) {
      sb.append(c[0]).append('|').append(c[1]).append(' ');
    }
    return sb.toString();
  }

  /**
   * The description is always name + " tag" and the script "script" + id + "();", which the
   * assertions above rely on. A null version marks the current library.
   */
  private static void library(long id, String name, String version, long vendor, String html, String pre) throws Exception {
    sql("INSERT INTO qtag.scripttemplate (id, name, description, category_id, html, pre, script, post, location_id, position_id, version, vendor_id)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, name, name + " tag", 3, html, pre, "script" + id + "();", "", 1, 2, version, vendor);
  }

  /**
   * Values are bound by position from 1 with setObject, so the driver picks each SQL type.
   */
  private static PreparedStatement statement(String sql, Object... values) throws Exception {
    PreparedStatement st = db.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      st.setObject(i + 1, values[i]);
    }
    return st;
  }

  private static void sql(String sql, Object... values) throws Exception {
    try (PreparedStatement st = statement(sql, values)) {
      st.execute();
    }
  }

  private static String value(String sql, Object... values) throws Exception {
    try (PreparedStatement st = statement(sql, values)) {
      ResultSet rs = st.executeQuery();
      // Fails with the query as message when no row matches; only the first column of the first
      // row is returned.
      assertTrue(sql, rs.next());
      return rs.getString(1);
    }
  }
}
