package com.talnolio.javarebel;

/**
 * The running Java version; each isJavaN flag means exactly that version.
 */
public final class JavaVersion
{
  private static final String SPEC = System.getProperty("java.specification.version");
  public static final boolean isJava14 = "1.4".equals(SPEC);
  public static final boolean isJava5 = "1.5".equals(SPEC);
  public static final boolean isJava6 = "1.6".equals(SPEC);
  public static final boolean isJava7 = "1.7".equals(SPEC);
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
