/*
 * Formats JavaScript text by running a beautifier script inside a Rhino engine. A static
 * initializer reads that script from the classpath resource into a string, enters a Context and
 * evaluates the script into one shared scope, once per class load. Every jsBeautify overload ends
 * in the string-options form, which stores the input as a jsCode variable in that scope and
 * evaluates a js_beautify call on it.
 */
package librarymanager.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JsBeautifier
{
  public static final String resource = "jsbeautifier-opt.js";
  private static String jsBeautifer = "";
  private static Context cx = null;
  private static Scriptable scope = null;

  static {
    InputStream ist = JsBeautifier.class.getClassLoader().getResourceAsStream(resource);
    StringWriter in = new StringWriter();
    try {
    Reader reader = new InputStreamReader(ist);
    int c = -1;
    while((c = reader.read()) != -1){
      in.write(c);
    }
    reader.close();
    } catch (IOException e){
      throw new Error("Error reading beautify.js");
    }
    jsBeautifer = in.toString();

    cx = Context.enter();
    scope = cx.initStandardObjects();


    cx.evaluateString(scope, jsBeautifer, resource, 1, null);
  }

  public static String jsBeautify(String jsCode) {
    return jsBeautify(jsCode,1);
  }

  public static String jsBeautify(String jsCode, int indent_size) {
    // Indentation uses tab characters, so indent_size counts tabs per level, and lines wrap at 80
    // columns.
    return jsBeautify(jsCode, "indent_size:"+indent_size+", indent_char: '\t', wrap_line_length: 80");
  }



  public static String jsBeautify(String jsCode,String options){
    scope.put("jsCode", scope, jsCode);

    return (String)cx.evaluateString(scope, "js_beautify(jsCode, {"+options+"})","inline",1,null);
  }

  public static void main(String[] args) {
    System.out.println(jsBeautify("function(){if (works){thenWorks = !0;}return lol;}"));
    System.out.println(jsBeautify("function(){if (works){thenWorks = !0;}return lol;}"));
  }

}
