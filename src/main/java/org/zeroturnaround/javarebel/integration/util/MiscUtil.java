package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  /** e.g. "java.lang.Object@1b6d3586" */
  public static String identityToString(Object o) {
    if (o == null) return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /** True on Java 5 or later. */
  public static boolean isJava5() {
    return !System.getProperty("java.specification.version", "").startsWith("1.4");
  }
}
