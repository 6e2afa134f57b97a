package librarymanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.qubitdigital.FSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.JsBeautifier;
import librarymanager.utils.Json;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;

public class SourcesProcessor {

  private static String processHTML(String html) {
    return html;
  }

  private File vendorsDir = null;
  private File templateDir = null;

  public SourcesProcessor(File vendorsDir, File templateDir) {
    this.vendorsDir = vendorsDir;
    this.templateDir = templateDir;
  }

  /**
   * Create vendor directory on the disk
   *
   * @param v {@link Vendor}
   * @throws IOException
   */
  public void createVendorDirectory(Vendor v) throws IOException {
    // The location is derived from the name only when it is missing, and is stored back on the
    // vendor.
    if (v.location == null) {
      v.location = preparePackageName(v.name);
    }

    String name = v.location;
    Log.finest("Creating vendor directory and creating json config : " + name);
    File f = new File(vendorsDir.getAbsolutePath() + File.separatorChar + name);

    // mkdir creates only the last level, so vendorsDir must already exist. vendor.json is
    // rewritten even when the directory already exists.
    if (!f.exists()) {
      f.mkdir();
    }
    writeVendorJson(f, v);
  }

  /**
   * A missing key makes Jackson's get return null. The resulting exception is caught and yields
   * "", as does any literal listed in emptyStringIfNullString.
   */
  private String textFromNode(String name, JsonNode node) {
    try {
      return emptyStringIfNullString(node.get(name).asText());
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Translates null and the texts "null", "false", "undefined" and "true"
   * (as returned by jackson's .asText()) to empty strings.
   *
   * @param s - input string
   * @return '' if s is null or one of those texts, else s
   */
  private String emptyStringIfNullString(String s) {
    // A real text value of "true" or "false" is also turned into "".
    if (s != null
            && !s.equals("null")
            && !s.equals("false")
            && !s.equals("undefined")
            && !s.equals("true")
            ) {
      return s;
    } else {
      return "";
    }
  }

  /**
   * Read all libraries from disk for the given vendor. Creates new
   * {@link Library} class instance for each library from vendors location
   * folder.
   *
   * @param v {@link Vendor}
   * @return list of libraries
   * @throws IOException
   * @throws Exception
   */
  public List<Library> readLibrariesFromDisk(Vendor v) throws IOException, Exception {
    ArrayList<Library> libs = new ArrayList<>();
    Log.finest("Returning libs for vendor: " + v.name);
    // listFiles returns null when the path is not a readable directory. The vendor then has no
    // libraries.
    File[] tags = new File(vendorsDir.getAbsolutePath() + File.separatorChar + v.location).listFiles();

    if (tags != null) {
      // for each tag
      for (File tag : tags) {
        libs.addAll(getLibrariesFromDirectory(tag, v.location));
      }
    }
    return libs;
  }

  /**
   * Turns a subdirectory path below the tag directory into a dotted version. For example, main
   * "/v/jquery" and sub "/v/jquery/1/9" give "/1/9", then ".1.9", then "1.9". The tag directory
   * itself is "current".
   */
  String getVersion(String mainTag, String subTag) {
    if (mainTag.equals(subTag)) {
      return "current";
    } else {
      String sub = subTag.replace(mainTag, "");
      String cp = sub.replaceAll("[\\\\/]+", ".");
      if (cp.startsWith(".")) {
        cp = cp.substring(1);
      }
      if (cp.endsWith(".")) {
        cp = cp.substring(0, cp.length() - 1);
      }
      return cp;
    }
  }

  List<Library> getLibrariesFromDirectory(File tag, String location) throws Exception {
    List<Library> libs = new ArrayList<>();
    if (tag.isDirectory()) {
      // Recursive listing of every directory, including the tag directory itself. The root Tag.js
      // therefore yields the "current" library.
      Collection<File> dirs = FileUtils.listFilesAndDirs(tag, FileFilterUtils.directoryFileFilter(), FileFilterUtils.directoryFileFilter());

      Library masterLib = null;

      for (File dir : dirs) {
        Library l = getLibraryFromDirectory(dir, tag, location);
        if (l != null) {

          // getVersion never returns null, so only the tag root is "current". All libraries under
          // this tag, including the root one, then point to it as master.
          if ("current".equals(l.version) || l.version == null) {
            masterLib = l;
          }

          libs.add(l);
          Log.finest("Added: " + tag.getName() + "/Tag.js" + ", Version:" + l.version);
        }
      }

      if (masterLib != null) {
        for (Library library : libs) {
          library.masterLibrary = masterLib;
        }
      }

    }
    return libs;
  }

  public Library getLibraryFromDirectory(File dir, File masterTag, String location) throws Exception {
    File tagFile = new File(dir, "Tag.js");

    // Both paths are canonical, so the prefix removal in getVersion works on matching absolute
    // forms.
    String fullPath = masterTag.getCanonicalPath();
    if (tagFile.exists()) {
      Library l = new Library();
      // The DATA chunk is an object body without braces. It is wrapped in {} before parsing. A
      // parse failure aborts the whole read.
      String data = FSUtils.readChunkOfFile(tagFile, "/*~DATA*/");
      JsonNode node = null;
      try {
        node = Json.parse("{" + data + "}");
      } catch (Exception e) {
        Log.error("Library seems to have broken data!!!:", e);
        throw new Exception(e);
      }

      // Optional fields: a missing key leaves the Library default in place.
      try {
        l.async = node.get("async").asBoolean();
      } catch (Exception e) {
      }
      try {
        l.id = node.get("id").asLong();
      } catch (Exception e) {
        //ignoring no id
      }

      l.name = textFromNode("name", node);
      l.url = textFromNode("url", node);
      l.html = textFromNode("html", node);
      l.location_detail = textFromNode("locationDetail", node);
      l.description = textFromNode("description", node);
      l.image_url = textFromNode("imageUrl", node);

      l.version = getVersion(fullPath, dir.getCanonicalPath());

      try {
        l.uses_doc_write = node.get("usesDocWrite").asBoolean();
      } catch (Exception e) {
      }
      try {
        l.isPrivate = node.get("isPrivate").asBoolean();
      } catch (Exception e) {
      }

      String versionLocation = "";

      if (!"current".equals(l.version) && l.version != null) {
        // Reverses getVersion for the on-disk path. With '/' as separator, "1.9" becomes "/1/9".
        versionLocation = File.separator + l.version.replace(".", File.separator);
      }
      // The location is relative to vendorsDir, for example "acme/jquery/1/9".
      l.sources_location = location + File.separator + masterTag.getName() + versionLocation;

      List<Parameter> parameters = new ArrayList<>();
      // DATA must contain a "parameters" entry. If it is absent, get returns null and the iterator
      // call below throws.
      JsonNode params = node.get("parameters");

      Iterator<JsonNode> it = params.iterator();
      while (it.hasNext()) {

        JsonNode param = it.next();
        Parameter p = new Parameter();

        try {
          p.id = param.get("id").asLong();
        } catch (Exception e) {
        }
        try {
          p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
        } catch (Exception e) {
        }
        p.description = textFromNode("description", param);
        p.name = textFromNode("name", param);
        p.token = textFromNode("token", param);
        p.uv = textFromNode("uv", param);
        parameters.add(p);
      }
      l.parameters = parameters;

      l.script = FSUtils.readChunkOfFile(tagFile, "/*~SCRIPT*/");

      l.pre = FSUtils.readChunkOfFile(tagFile, "/*~PRE*/");

      l.post = FSUtils.readChunkOfFile(tagFile, "/*~POST*/");

      return l;
    }
    return null;
  }

  /**
   * For each library - execute {@link Exec#execute(Object)}
   * function.
   *
   * @param v Vendor to update
   * @param exec Callback
   * @throws IOException
   * @throws Exception
   */
  public void forEachLibrary(Vendor v, Exec exec) throws IOException, Exception {
    Log.finest("Returning libs for vendor: " + v.name);
    File[] tags = new File(vendorsDir.getAbsolutePath() + File.separatorChar + v.location).listFiles();

    if (tags != null) {
      // for each tag
      for (File tag : tags) {
        if (tag.isDirectory()) {

          Library l = new Library();

          File tagFile = new File(tag, "Tag.js");

          String data = FSUtils.readChunkOfFile(tagFile, "/*~DATA*/");
          Log.fine(tag.getName() + "/Tag.js -> DATA: " + data);

          JsonNode node = null;
          try {
            node = Json.parse("{" + data + "}");
          } catch (Exception e) {
            Log.error("Library seems to have broken data!!!:", e);
            throw new Exception(e);
          }

          try {
            l.async = node.get("async").asBoolean();
          } catch (Exception e) {
          }
          try {
            l.id = node.get("id").asLong();
          } catch (Exception e) {
            //ignoring no id
          }

          l.name = textFromNode("name", node);
          l.url = textFromNode("url", node);
          l.html = textFromNode("html", node);
          l.location_detail = textFromNode("locationDetail", node);
          l.description = textFromNode("description", node);
          l.image_url = textFromNode("imageUrl", node);
          try {
            l.uses_doc_write = node.get("usesDocWrite").asBoolean();
          } catch (Exception e) {
          }

          try {
            l.isPrivate = node.get("isPrivate").asBoolean();
          } catch (Exception e) {
          }

          l.sources_location = v.location + File.separator + tag.getName();

          List<Parameter> parameters = new ArrayList<>();
          JsonNode params = node.get("parameters");

          Iterator<JsonNode> it = params.iterator();
          while (it.hasNext()) {

            JsonNode param = it.next();
            Parameter p = new Parameter();

            try {
              p.id = param.get("id").asLong();
            } catch (Exception e) {
            }
            try {
              p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
            } catch (Exception e) {
            }
            p.description = textFromNode("description", param);
            p.name = textFromNode("name", param);
            p.token = textFromNode("token", param);
            p.uv = textFromNode("uv", param);
            parameters.add(p);
          }
          l.parameters = parameters;

          String script = FSUtils.readChunkOfFile(tagFile, "/*~SCRIPT*/");
          Log.finest(tag.getName() + "/Tag.js -> SCRIPT: " + script);

          l.script = script;

          String pre = FSUtils.readChunkOfFile(tagFile, "/*~PRE*/");
          Log.finest(tag.getName() + "/Tag.js -> PRE: " + pre);
          l.pre = pre;

          String post = FSUtils.readChunkOfFile(tagFile, "/*~POST*/");
          Log.finest(tag.getName() + "/Tag.js -> POST: " + post);
          l.post = post;

          exec.execute(l);
        }

        Log.finest(tag.getName() + "/Tag.js");

      }
    }
  }

  /**
   * Constructs {@link Vendor} from vendor location folder and returns it
   *
   * @param vname vendor name
   * @return {@link Vendor}
   * @throws IOException
   */
  public Vendor readVendorFromJson(String vname) throws IOException {

    // id, name and description must be present in vendor.json, or get returns null and the call
    // throws. location is the directory name given, not derived from name.
    File dest = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vname + File.separator + "vendor.json");
    Vendor v = new Vendor();

    JsonNode node = Json.parse(dest);
    v.id = node.get("id").asLong();
    v.name = node.get("name").asText();
    v.description = node.get("description").asText();
    v.location = vname;

    return v;
  }

  /**
   * Creates libraries on disk for libraries from the given list. Libraries are
   * created (location, content) in addition to Tag.js. name of the tags are
   * obtained using the {@link SourcesProcessor#preparePackageNameForTag(java.lang.String)
   * } method.
   *
   * @param v {@link Vendor} instance
   * @param tagNames List of libraries to create. If null all libraries from
   * vendor are created.
   * @param attemptFormatting -if {@code true} attempts to format javascript
   * files.
   * @return List of the saved libraries.
   * @throws IOException
   */
  public List<Library> createLibrariesForVendor(Vendor v, Map<String, Boolean> tagNames, boolean attemptFormatting) throws IOException {
    ArrayList<Library> libs = new ArrayList<>();
    int counter = 0;

    if (v.libraries != null) {

      for (Library lib : v.libraries) {
        // tagNames keys must already be normalised with preparePackageNameForTag, as Main does.
        if (tagNames != null && !tagNames.containsKey(preparePackageNameForTag(lib.name))) {
          continue;
        }
        libs.add(saveLibrary(lib, v.location, attemptFormatting));
        counter++;
      }
    }

    Log.info("Processed " + counter + " libraries for the " + v.name + " vendor.");

    return libs;
  }

  public Library saveLibrary(Library lib, String vendorLocation, boolean attemptFormatting) throws IOException {
    // Overwrites an existing library directory.
    return saveLibrary(lib, vendorLocation, true, attemptFormatting);
  }

  /**
   * Saves library into vendorLocation directory. template directory is used
   * during this process. if field sources_location for {@link Library} already
   * exists than data is overridden. This process alters files. Tag.js is
   * recreated and overridden.
   *
   * @param lib {@link Library}
   * @param vendorLocation - library and vendor location
   * @param override - if {@code false} - existing files won't be overridden
   * @param attemptFormatting - if {@code true} attempts to format Tag.js
   * @return the passed {@link Library} instance. Some of the fields are
   * updated - sources_location etc.
   * @throws IOException
   */
  public Library saveLibrary(Library lib, String vendorLocation, boolean override, boolean attemptFormatting) throws IOException {
    Log.info("Library " + lib.name + " ...");
    // A location is derived only for libraries without one, and newelyCreated marks that case. An
    // unversioned library named "jQuery" under "acme" gets "acme/jquery", and its version 1.9
    // gets "acme/jquery/1/9".
    if ((lib.sources_location == null) || (lib.sources_location.equals(""))) {

      String versionLocation = lib.version;
      if ((lib.version == null) || "current".equals(lib.version) || "".equals(lib.version)) {
        versionLocation = "";
      } else {
        versionLocation = versionLocation.replaceAll("\\.+", ".");
        String[] parts = versionLocation.split("\\.");
        versionLocation = StringUtils.join(parts, File.separatorChar);
        if (!versionLocation.startsWith(File.separator)) {
          versionLocation = File.separatorChar + versionLocation;
        }
      }

      lib.sources_location = vendorLocation + File.separator + preparePackageNameForTag(lib.name) + versionLocation;
      lib.newelyCreated = true;
    }

    File dest = new File(vendorsDir.getAbsolutePath() + File.separatorChar + lib.sources_location);
    Log.fine("Saving library with location " + dest.getAbsolutePath());
    // A new library directory is filled from a copy of the template. The false argument means file
    // dates are not preserved.
    if (!dest.exists()) {
      Log.fine("directory empty... copying template into library.");
      FileUtils.copyDirectory(templateDir, dest, false);
    } else {
      // An existing directory with override false is returned untouched, and Tag.js is not
      // rewritten.
      if (!override) {
        return lib;
      }
    }

    String dataString = renderConfigForLibrary(lib);

    try {
      File tag = new File(dest.getAbsolutePath() + File.separator + "Tag.js");

      Log.finest("Applying changes for for tag library.");

      // The suffix is ".1.9" for version "1.9" and empty for current or unversioned libraries.
      String versionName = "";
      if (!((lib.version == null) || lib.version.equals("current") || lib.version.equals(""))) {
        versionName = "." + lib.version;
      }
      // Each marker chunk in the Tag.js copied from the template is replaced with the library's
      // content. Then the VERSION_NAME and PACKAGE_NAME placeholders are filled in.
      FSUtils.replaceChunkWithString("/*~DATA*/", dataString, tag);
      FSUtils.replaceChunkWithString("/*~PRE*/", lib.pre, tag);
      FSUtils.replaceChunkWithString("/*~POST*/", lib.post, tag);
      FSUtils.replaceChunkWithString("/*~SCRIPT*/", lib.script, tag);
      FSUtils.replaceStringInFile("VERSION_NAME", versionName, tag, false);
      FSUtils.replaceStringInFile("PACKAGE_NAME", vendorLocation + "." + preparePackageNameForTag(lib.name), tag, false);

      if (attemptFormatting) {
        beautifyFile(tag);
      }

    } catch (Exception ex) {
      // Write errors are logged and passed on, so the library is not counted as saved.
      Logger.getLogger(SourcesProcessor.class.getName()).log(Level.SEVERE, null, ex);
      throw new IOException(ex);
    }
    return lib;
  }

  /**
   * attempts to beautify javascript code in input file.
   *
   * @param file
   */
  public static void beautifyFile(File file) throws IOException {
    // Uses the commons-io overloads without a charset, so the platform default encoding is used
    // for both read and write.
    String string = FileUtils.readFileToString(file);
    string = JsBeautifier.jsBeautify(string);
    FileUtils.writeStringToFile(file, string);
  }

  /**
   * Create vendor.json file from {@link Vendor} instance.
   *
   * @param dir
   * @param v {@link Vendor}
   * @throws IOException
   */
  public void writeVendorJson(File dir, Vendor v) throws IOException {
    String json = "{\n"
            + "\"id\": " + v.id + ",\n"
            + "\"name\": " + jsString(v.name) + ",\n"
            + "\"description\": " + jsString(v.description) + "\n"
            + "}";
    File file = new File(dir.getAbsolutePath() + File.separatorChar + "vendor.json");
    FileWriter fw = new FileWriter(file);
    BufferedWriter bw = new BufferedWriter(fw);
    bw.write(json);
    bw.close();
  }

  /**
   * Escape quotes in provided string
   *
   * @param input
   * @return
   */
  public static String escapeQuotes(String input) {
    // Only quotes are escaped: a"b becomes a\"b. Backslashes are left as they are.
    return input.replaceAll("\"", "\\\\\"");
  }

  /**
   * Generates JS String from input - used to put string into JS file.
   *
   * @param input - String which will beuse in JS source file
   * @return String EG: "JFiddle"
   */
  public static String jsString(String input) {
    if (input == null) {
      return "null";
    }
    // Backslashes are doubled first, so the ones added for quotes and newlines are not doubled
    // again. For example, C:\x becomes "C:\\x" and a line break becomes \n.
    return "\"" + input.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\\n", "\\\\n") + "\"";
  }

  /**
   * Package name has to be lowercase and cannot include white spaces and ._s=
   * This method replaces everything but _, letters and numbers.
   *
   * @param string
   * @return
   */
  public static String preparePackageName(String string) {
    // Lowercases the string and drops everything but ASCII letters, digits and underscore. A
    // leading digit gets a "d" prefix, since a Java identifier cannot start with one. "My-Vendor
    // 2" becomes "myvendor2", and "3D" becomes "d3d".
    String ret = string.toLowerCase().replaceAll("[^\\w_]", "");
    if (!"".equals(ret) && Character.isDigit(ret.charAt(0))) {
      ret = "d" + ret;
    }
    return ret;
  }

  /**
   * Package tag names are created by this method
   *
   * @param string
   * @return
   */
  public static String preparePackageNameForTag(String string) {
    // Uses the same rule as vendor names, so --tags values and tag directory names compare equal.
    return preparePackageName(string);
  }

  /**
   * Builds a class name from the capitalized words of the string.
   *
   * @param string
   * @return
   */
  public static String prepareClassName(String string) {
    // Non-word characters become spaces, each word is capitalised and the parts are joined: "my
    // tag-lib" becomes "MyTagLib". Empty parts from repeated separators add nothing.
    string = string.replaceAll("[^\\w_]", " ");
    String[] parts = string.split(" ");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = StringUtils.capitalize(parts[i]);
    }
    string = StringUtils.join(parts);
    return string.replaceAll(" ", "");
  }

  /**
   * Renders javascript config data chunk from {@link Library} object, this data
   * is used as one of the chunks in Tag.js file.
   *
   * @param library {@link Library}
   * @return String containing javascript data used to be INSIDE Tag.js,
   */
  public static String renderConfigForLibrary(Library library) {
    // Produces the object body without outer braces, matching the reader, which wraps DATA in {}.
    StringBuilder sb = new StringBuilder();
    String tab = "\t";
    String tabtab = tab + tab;
    String tabtabtab = tabtab + tab;

    String comma = ",\n";

    sb.append(tabtab).append("id: ").append(library.id).append(comma);
    sb.append(tabtab).append("name: ").append(jsString(library.name)).append(comma);
    sb.append(tabtab).append("async: ").append(library.async).append(comma);
    sb.append(tabtab).append("description: ").append(jsString(library.description)).append(comma);

    sb.append(tabtab).append("html: ").append(jsString(processHTML(library.html))).append(comma);

    sb.append(tabtab).append("imageUrl: ").append(jsString(library.image_url)).append(comma);
    sb.append(tabtab).append("locationDetail: ").append(jsString(library.location_detail)).append(comma);
    sb.append(tabtab).append("isPrivate: ").append(library.isPrivate).append(comma);
    sb.append(tabtab).append("url: ").append(jsString(library.url)).append(comma);
    sb.append(tabtab).append("usesDocWrite: ").append(library.uses_doc_write).append(comma);

    sb.append(tabtab).append("parameters: [\n");

    if (library.parameters != null) {
      for (int i = 0; i < library.parameters.size(); i++) {
        Parameter p = library.parameters.get(i);
        sb.append(tabtab).append("{\n");
        sb.append(tabtabtab).append("id: ").append(p.id).append(comma);
        sb.append(tabtabtab).append("name: ").append(jsString(p.name)).append(comma);
        sb.append(tabtabtab).append("description: ").append(jsString(p.description)).append(comma);
        sb.append(tabtabtab).append("token: ").append(jsString(p.token)).append(comma);
        sb.append(tabtabtab).append("canHaveDefaultValue: ").append(p.canHaveDefaultValue).append(comma);
        sb.append(tabtabtab).append("uv: ").append(jsString(p.uv)).append("\n");
        sb.append(tabtab).append("}");

        // A comma goes between parameter objects but not after the last one.
        if (i + 1 != library.parameters.size()) {
          sb.append(comma); // no comma for the last param
        }
      }
    }
    // The array closes the chunk, so no comma follows it.
    sb.append("\n\t]");
    return sb.toString();
  }

}
