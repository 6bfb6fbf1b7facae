package org.zeroturnaround.javarebel.integration;

/**
 * A plugin that joins the agent to a framework or container.
 */
public interface IntegrationPlugin {
}
