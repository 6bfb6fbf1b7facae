/*
 * Returns one SDKReloaderImpl, created at class initialization and shared by every caller.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKReloaderImpl;

public class ReloaderFactory {
  private static final Reloader instance = new SDKReloaderImpl();

  public static Reloader getInstance() {
    return instance;
  }
}
