/*
 * Stand-in for the FSUtils class that SourcesProcessor imports from outside this project and that
 * no registry serves. It holds only the calls that SourcesProcessor makes, written from them.
 */
package com.qubitdigital;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FSUtils {

  /**
   * Returns the text between the first and the second occurrence of marker in the file, or null
   * when the marker is not there twice.
   */
  public static String readChunkOfFile(File file, String marker) throws IOException {
    String text = read(file);
    int[] chunk = findChunk(text, marker);
    return chunk == null ? null : text.substring(chunk[0], chunk[1]);
  }

  /**
   * Replaces the text between the first and the second occurrence of marker with content, keeping
   * both markers. The file is left as it is when the marker is not there twice.
   */
  public static void replaceChunkWithString(String marker, String content, File file) throws IOException {
    String text = read(file);
    int[] chunk = findChunk(text, marker);
    if (chunk != null) {
      write(file, text.substring(0, chunk[0]) + (content == null ? "" : content) + text.substring(chunk[1]));
    }
  }

  /**
   * Replaces every occurrence of from with to; from is a regular expression when regex is true.
   */
  public static void replaceStringInFile(String from, String to, File file, boolean regex) throws IOException {
    String text = read(file);
    write(file, regex ? text.replaceAll(from, to) : text.replace(from, to));
  }

  /** Start and end of the text between the first two occurrences of marker, or null. */
  private static int[] findChunk(String text, String marker) {
    int start = text.indexOf(marker);
    int end = start < 0 ? -1 : text.indexOf(marker, start + marker.length());
    return end < 0 ? null : new int[]{start + marker.length(), end};
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
