package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * The source every loader asks first. None is configured, so this is null.
 */
public class DefaultSourceFactory {

  public static ResourceSource getDefaultSource() {
    return null;
  }
}
