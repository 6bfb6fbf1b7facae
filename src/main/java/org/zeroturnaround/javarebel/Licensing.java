package org.zeroturnaround.javarebel;

/**
 * Licensing as seen by plugins.
 */
public interface Licensing {

  /**
   * Licence information handed to SDK plugins.
   */
  interface SDKLicenseInfo {
  }
}
