package org.zeroturnaround.javarebel.integration;

/**
 * A plugin that joins the agent to a framework or container.
 */
public interface IntegrationPlugin {
  /** Called once at agent start: registers the plugin's class processors. */
  void preinit();
}
