/*
 * Static helpers that sort URLs by protocol and turn a jar or file URL into the URL of the archive
 * or into a File.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  public static boolean isJarURL(URL url) {
    String p = url.getProtocol();
    return "jar".equals(p) || "zip".equals(p) || "wsjar".equals(p);
  }

  /** "jar:file:/a.jar!/b/C.class" gives "file:/a.jar". */
  public static URL extractJarFileURL(URL jarUrl) {
    String file = jarUrl.getFile();
    int sep = file.indexOf("!/");
    // Without a "!/" separator the whole path part is kept.
    if (sep != -1) file = file.substring(0, sep);
    try {
      return new URL(file);
    } catch (MalformedURLException e) {
      try {
        // A path with no protocol of its own is taken as a local file. For example, zip:/a.jar!/b
        // gives "/a.jar", which cannot be parsed as a URL alone.
        return new URL("file:" + file);
      } catch (MalformedURLException e2) {
        throw new IllegalArgumentException(jarUrl.toString());
      }
    }
  }

  /** The file behind a file URL, with %-escapes decoded. */
  public static File getFile(URL url) {
    try {
      // URI parsing decodes escapes such as %20. A URL that is not a valid URI falls back to its
      // raw, undecoded path.
      return new File(url.toURI().getSchemeSpecificPart());
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    }
  }
}
