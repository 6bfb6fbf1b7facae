package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public interface VirtualResource {

  boolean isDirectory();

  /**
   * Negative when unknown.
   */
  long getSize();

  long lastModified();

  InputStream getInputStream();

  URL toURL();

  /**
   * The file behind the resource, or null.
   */
  File getFile();
}
