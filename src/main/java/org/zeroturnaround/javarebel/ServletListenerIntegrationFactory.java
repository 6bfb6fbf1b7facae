/*
 * Returns one shared ServletListenerIntegration whose add and remove methods all do nothing, so
 * registering a listener has no effect and no listener is held.
 */
package org.zeroturnaround.javarebel;

public class ServletListenerIntegrationFactory {

  /** No resource events are sent, so listeners are not kept. */
  private static final ServletListenerIntegration instance = new ServletListenerIntegration() {
    // Every argument, null included, is accepted and ignored.
    public void addResourceListener(RebelServletContext ctx, ResourceEventListener listener) {}

    public void addResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {}

    public void removeResourceListener(RebelServletContext ctx, ResourceEventListener listener) {}

    public void removeResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {}

    public void removeResourceListener(ResourceEventListener listener) {}
  };

  public static ServletListenerIntegration getInstance() {
    return instance;
  }
}
