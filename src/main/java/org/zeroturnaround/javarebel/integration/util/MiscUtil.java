package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  /** True on Java 5 or later. */
  public static boolean isJava5() {
    return !System.getProperty("java.specification.version", "").startsWith("1.4");
  }
}
