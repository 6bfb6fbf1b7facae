/*
 * Returns one DiagnosticsProviderManager created at class initialization, so every caller shares
 * the same provider registry.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.DiagnosticsProviderManager;

public class DiagnosticsInfoManagerFactory {
  private static final DiagnosticsInfoManager instance = new DiagnosticsProviderManager();

  public static DiagnosticsInfoManager getInstance() {
    return instance;
  }
}
