/*
 * Adapts URLs to the agent's Resource type. A URLResource reads its bytes through an uncached
 * connection. It takes its modification time from the file behind the URL when there is one, and
 * from the connection otherwise.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.talnolio.javarebel.IoUtil;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Wraps URLs as resources; a null URL gives null.
 */
public class ResourceUtil {

  public static Resource asResource(URL url) {
    return url == null ? null : new URLResource(url);
  }

  public static Resource[] asResources(Enumeration urls) {
    // A null enumeration gives null, not an empty array; an empty enumeration gives a zero-length
    // array.
    if (urls == null) return null;
    List result = new ArrayList();
    while (urls.hasMoreElements()) {
      // Each element is cast to URL, so an element of any other type fails with
      // ClassCastException.
      result.add(asResource((URL) urls.nextElement()));
    }
    return (Resource[]) result.toArray(new Resource[result.size()]);
  }

  /** Opened without the URL cache, so a jar file is not kept open. */
  public static InputStream asInputStream(URL url) throws IOException {
    URLConnection c = url.openConnection();
    c.setUseCaches(false);
    return c.getInputStream();
  }

  static final class URLResource implements Resource {
    private final URL url;

    URLResource(URL url) {
      this.url = url;
    }

    public byte[] getBytes() {
      try {
        InputStream in = asInputStream(url);
        try {
          return IoUtil.toByteArray(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        // A read error gives null bytes instead of an exception.
        return null;
      }
    }

    public long lastModified() {
      // For a jar entry the timestamp of the jar file itself is used. Any change to the archive
      // therefore counts for every entry in it.
      URL u = ResourceUtils.isJarURL(url) ? ResourceUtils.extractJarFileURL(url) : url;
      if (ResourceUtils.isFileURL(u)) {
        return ResourceUtils.getFile(u).lastModified();
      }
      try {
        return u.openConnection().getLastModified();
      } catch (IOException e) {
        // The result is also 0 when the connection reports no time.
        return 0;
      }
    }

    public URL toURL() {
      return url;
    }

    public String toString() {
      return url.toString();
    }
  }
}
