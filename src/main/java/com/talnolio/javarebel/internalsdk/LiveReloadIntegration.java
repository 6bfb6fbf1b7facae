/*
 * Declares heartbeat start and stop, a redefinition switch, and calls keyed by a proxy class group
 * id or by collections of group names for version changes and edit mode, plus a dump of global
 * state to a writer.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.PrintWriter;
import java.util.Collection;

public interface LiveReloadIntegration {
  void startHeartBeat();
  void stopHeartBeat();
  boolean isRedefineClassEnabled();
  void prepareVersionChange(ProxyClassGroupId groupId);
  void processVerisonChange(ProxyClassGroupId groupId, Collection classes);
  void finishVerisonChange(ProxyClassGroupId groupId, boolean success);
  void startEditMode(Collection classGroupNames);
  void finishEditMode(Collection classGroupNames);
  void dumpGlobalInfo(PrintWriter writer);
}
