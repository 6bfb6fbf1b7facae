package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;

/**
 * Requests are counted (tracked) from the first registered servlet context on.
 */
public class RequestCountingUtil {

  public static void register(RebelServletContext ctx) {
    RequestInfoManagerFactory.getInstance();
  }

  /**
   * Tracking goes on for the other contexts.
   */
  public static void unregister(RebelServletContext ctx) {
  }
}
