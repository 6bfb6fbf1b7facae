package org.zeroturnaround.javarebel;

/**
 * Answers diagnostics for one id; the path selects what is asked.
 */
public interface DiagnosticsInfoProvider {
  String getId();

  DiagnosticsInfo getDiagnosticsInfo(String[] path);
}
