/*
 * Gives a resource's bytes, its last-modified time and its URL.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {
  byte[] getBytes();

  long lastModified();

  URL toURL();
}
