/*
 * Static helpers for a small file server: they map request paths to files under an htdocs
 * directory, pick a content type from a file's extension, format GMT timestamps, and print output
 * only when DEBUG is set. The extension table is filled from a classpath resource when the class
 * loads, and initialize() adds entries from etc/mime.txt, replacing any for the same extension.
 */
package jp.or.elneren.iis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public abstract class iSystem {

  public static final String getServerName() {
    return "iServer 1.0(alpha)";
  }

  protected static File rootDirectory = new File("./");
  public static final File getDocumentFile(String s) {
    // Example: "/a/../../b.html" gives tokens a, .., .., b.html; a is added, then removed, the
    // second ".." finds nothing to remove, and the result is htdocs/b.html.
    return new File(rootDirectory, "htdocs" + normalizePath(s));
  }

  // Resolves "." and ".." segments so the path never climbs above the document root.
  private static String normalizePath(String s) {
    Vector parts = new Vector();
    StringTokenizer st = new StringTokenizer(s, "/\\");
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      if (t.equals(".")) continue;
      if (t.equals("..")) {
        // A ".." with nothing left to remove is dropped, so the path stays inside htdocs.
        if (!parts.isEmpty()) parts.removeElementAt(parts.size() - 1);
        continue;
      }
      parts.addElement(t);
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.size(); i++) {
      sb.append('/').append(parts.elementAt(i));
    }
    // Input with no segments gives "", which maps to htdocs itself.
    return sb.toString();
  }

  private static final Hashtable ContentTypeTable = new Hashtable();
  public static final SimpleDateFormat DateFormatter;

  static {
    loadContentTypeTable(ClassLoader.getSystemResource("jp/or/elneren/iis/mime.txt"));

    DateFormatter = new SimpleDateFormat(
        "E, dd MMM yyyy HH:mm:ss z",
        Locale.US
    );
    DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

  }

  // Reads lines of the form "<content-type> <ext> <ext> ...", skipping blanks and '#' comments.
  private static void loadContentTypeTable(URL url) {
    if (url == null) return;

    try (InputStream in = url.openStream()) {
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      String s;
      while ((s = br.readLine()) != null) {
        if (s.trim().equals("") || s.startsWith("#")) continue;
        StringTokenizer st = new StringTokenizer(s);
        // A line that holds only a type adds no entries.
        String type = st.nextToken();
        while(st.hasMoreTokens()) {
          String ext = st.nextToken();
          ContentTypeTable.put(ext.toLowerCase(Locale.US), type);
        }
      }
    } catch (Exception e) {
      // Entries read before a failure stay in the table, and the error is shown only under DEBUG.
      iSystem.println("iSystem.loadContentTypeTable: " + e);
    }
  }

  public static final String getContentType(Object file) {
    // Only the last name part counts: "a.tar.gz" looks up "gz", "README" gives text/plain, and an
    // unlisted extension gives application/octet-stream.
    String f = new File(file.toString()).getName();
    int l = f.lastIndexOf(".");
    if (l == -1) return "text/plain";

    String ext = f.substring(l + 1);
    String type = (String)ContentTypeTable.get(ext.toLowerCase(Locale.US));

    if (type == null) return "application/octet-stream";
    return type;
  }

  public static final String getTimeStamp() {
    return DateFormatter.format(new Date());
  }

  protected static boolean DEBUG = false;
  public static final void println(Object msg) {
    if (iSystem.DEBUG) System.out.println(msg);
  }
  public static final void print(Object msg) {
    if (iSystem.DEBUG) System.out.print(msg);
  }

  public static final void initialize() {
    try {
      // Uses rootDirectory's value at the time of the call.
      loadContentTypeTable(new File(rootDirectory, "etc/mime.txt").toURL());
    } catch (IOException e) {
    }
  }
}
