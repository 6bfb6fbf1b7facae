package org.zeroturnaround.javarebel.integration.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;

/**
 * Requests are counted (tracked) once a servlet context is registered.
 */
public class RequestCountingUtil {

  private static final Map contexts = Collections.synchronizedMap(new WeakHashMap());

  public static void register(RebelServletContext ctx) {
    contexts.put(ctx, Boolean.TRUE);
    RequestInfoManagerFactory.getInstance();
  }

  public static void unregister(RebelServletContext ctx) {
    contexts.remove(ctx);
  }
}
