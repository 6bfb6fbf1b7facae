/*
 * Keeps diagnostics providers: it adds, removes and lists them, looks one up by id and class
 * loader, and exposes the Instrumentation.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * The registry of diagnostics providers.
 */
public interface DiagnosticsInfoManager {
  void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider);

  void removeDiagnosticsInfoProvider(DiagnosticsInfoProvider provider);

  List getDiagnosticsInfoProviders();

  DiagnosticsInfoProvider getProvider(String id, ClassLoader loader);

  Instrumentation getInstrumentation();
}
