package com.talnolio.javarebel;

/**
 * Called from the instrumented bundle loading code: holds, for the current thread, the loader and
 * bundle name of the properties bundle being constructed, so BundleHooks.attach can find its file.
 */
public class ContextHooks {

  private static final ThreadLocal context = new ThreadLocal();

  public static void setContext(ClassLoader loader, String baseName, String bundleName) {
    context.set(new Object[] { loader, bundleName });
  }

  public static void clearContext() {
    context.set(null);
  }

  /**
   * {loader, bundle name}, or null outside bundle loading.
   */
  static Object[] getContext() {
    return (Object[]) context.get();
  }
}
