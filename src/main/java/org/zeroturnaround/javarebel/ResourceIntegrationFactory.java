/*
 * Returns one FileWatcher, created at class initialization, as the ResourceIntegration shared by
 * every caller.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.FileWatcher;

public class ResourceIntegrationFactory {
  private static final ResourceIntegration instance = new FileWatcher();

  public static ResourceIntegration getInstance() {
    return instance;
  }
}
