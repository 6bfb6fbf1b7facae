package com.talnolio.javarebel;

/**
 * Per-thread flag set while the agent itself calls into a container or class loader, so that the
 * agent's own hooks on that thread stand aside. Nested enter/exit pairs are counted.
 */
public class ThreadGuard {

  private static final ThreadLocal depth = new ThreadLocal();

  public static void enter() {
    Integer d = (Integer) depth.get();
    depth.set(Integer.valueOf(d == null ? 1 : d.intValue() + 1));
  }

  public static void exit() {
    Integer d = (Integer) depth.get();
    if (d == null || d.intValue() <= 1) {
      depth.remove();
    } else {
      depth.set(Integer.valueOf(d.intValue() - 1));
    }
  }

  public static boolean isActive() {
    return depth.get() != null;
  }
}
