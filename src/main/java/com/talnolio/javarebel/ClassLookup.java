package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * Resolves the class names a runtime provides itself: its locator class, the holder of the
 * runtime that instrumented classes of the loader read, and the classes of its class source.
 */
final class ClassLookup {

  private ClassLookup() {
  }

  /** The locator, by class name; else a class the runtime's sources hold; null when neither. */
  static ClassLookupResult find(RebelRuntime runtime, String className) {
    String locator = runtime.getLocatorName();
    if (className.replace('.', '/').equals(locator)) {
      return new ClassLookupResult(locator, null);
    }
    Resource resource = runtime.getResource(className);
    return resource == null ? null : new ClassLookupResult(className, null, resource);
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
