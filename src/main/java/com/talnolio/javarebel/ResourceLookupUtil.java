/*
 * Small helpers for resource lookups: they turn a class name into its class-file path, a URL array
 * into an enumeration, and two resource arrays into one.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class ResourceLookupUtil {

  /**
   * "a.b.C" is looked up as "a/b/C.class".
   */
  public static Resource getClassResource(ResourceSource source, String className) {
    return source.getLocalResource(className.replace('.', '/') + ".class");
  }

  public static Enumeration toEnumeration(URL[] urls) {
    return Collections.enumeration(Arrays.asList(urls));
  }

  /**
   * Null only when both are null.
   */
  public static Resource[] merge(Resource[] first, Resource[] second) {
    // An empty or null first array yields the second as it is. When the second is null, the first
    // is returned instead, so two empty inputs return the empty first array.
    if (first == null || first.length == 0) {
      return second != null ? second : first;
    }
    if (second == null || second.length == 0) {
      return first;
    }
    // Example: lengths 2 and 3 give 5 slots, with the second array copied in from index 2.
    Resource[] result = new Resource[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }
}
