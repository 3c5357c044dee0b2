package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Static helpers for tracing, text and HTML encoding.
 */
public class Helper
{
  /**
   * Writes a trace line to stderr, only when the setting DEBUG is "true".
   */
  public static void DEBUG(String where, String msg) {
    if ("true".equals(IMEnv.getEnv("DEBUG"))) System.err.println("DEBUG " + where + ": " + msg);
  }

  /**
   * Writes an error line to stderr.
   */
  public static void ERRORLOG(String where, String msg) {
    System.err.println("ERROR " + where + ": " + msg);
  }

  /**
   * Joins the elements as "a, b, c".
   */
  public static String array2String(Object[] array) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) buf.append(", ");
      buf.append(array[i]);
    }
    return buf.toString();
  }

  /**
   * Returns the stack trace as text.
   */
  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Returns the class name and the message of the throwable.
   */
  public static String toString(Throwable t) {
    return t.getClass().getName() + ": " + t.getMessage();
  }

  /**
   * Encodes &amp; &lt; &gt; &quot; and ' for HTML; null gives "".
   */
  public static String htmlEncode(String s) {
    if (s == null) return "";
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * URL-encodes the text as UTF-8.
   */
  public static String URLEncode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Replaces every literal occurrence of from by to.
   */
  public static String replace(String text, String from, String to) {
    return text.replace(from, to);
  }

  /**
   * Returns the content of a text file, or null when it cannot be read.
   */
  public static String readTextFile(String path) {
    try {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
