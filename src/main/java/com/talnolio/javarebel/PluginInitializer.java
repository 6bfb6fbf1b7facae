package com.talnolio.javarebel;

/**
 * Runs after a loader's plugins are applied; the plugins need nothing more here, so it only logs.
 */
class PluginInitializer {

  static void initialize(ClassLoader loader) {
    AgentLog.getInstance("Core").debug("Plugins initialized for {}", new Object[] { ClassNameUtils.identityToString(loader) });
  }
}
