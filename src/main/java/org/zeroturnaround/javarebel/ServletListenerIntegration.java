package org.zeroturnaround.javarebel;

/**
 * Listeners of a servlet context's resources, for the whole context or for one path.
 */
public interface ServletListenerIntegration {

  void addResourceListener(RebelServletContext ctx, ResourceEventListener listener);

  void addResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener);

  void removeResourceListener(RebelServletContext ctx, ResourceEventListener listener);

  void removeResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener);

  void removeResourceListener(ResourceEventListener listener);
}
