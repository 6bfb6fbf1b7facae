package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * A servlet context as the container's integration hands it over.
 */
public interface RebelServletContext {

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;

  InputStream getResourceAsStream(String path);

  Set getResourcePaths(String path);
}
