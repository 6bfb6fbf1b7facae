package com.talnolio.javarebel;

/**
 * Resolves the class names a runtime provides itself: its locator class, the holder of the
 * runtime that instrumented classes of the loader read. Other names are not found here.
 */
final class ClassLookup {

  private ClassLookup() {
  }

  /** The locator, by class name; null for any other name. */
  static ClassLookupResult find(RebelRuntime runtime, String className) {
    String locator = runtime.getLocatorName();
    return className.replace('.', '/').equals(locator) ? new ClassLookupResult(locator, null) : null;
  }

  /** The locator, by class resource name, mapped to the template's class file; null otherwise. */
  static ClassLookupResult findMapped(RebelRuntime runtime, String resourceName) {
    String locator = runtime.getLocatorName();
    if (!resourceName.equals(locator + ".class")) {
      return null;
    }
    return new ClassLookupResult(locator, TypeDescriptor.getInternalName(RebelLocatorTemplate.class) + ".class");
  }

  /** Defines the runtime's locator in its loader, unless it is there already. */
  static void defineLocator(RebelRuntime runtime) {
    try {
      find(runtime, runtime.getLocatorName()).load(runtime);
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
  }
}
