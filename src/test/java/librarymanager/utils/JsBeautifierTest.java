/*
 * Checks that jsBeautify spaces out braces, breaks statements onto lines and indents each nesting
 * level with one tab.
 */
package librarymanager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsBeautifierTest {

  @Test
  public void beautifiesWithTabIndent() {
    assertEquals("function() {\n\tif (works) {\n\t\tthenWorks = !0;\n\t}\n\treturn lol;\n}",
            JsBeautifier.jsBeautify("function(){if (works){thenWorks = !0;}return lol;}"));
  }
}
