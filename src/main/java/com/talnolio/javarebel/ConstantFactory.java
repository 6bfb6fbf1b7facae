package com.talnolio.javarebel;

/**
 * Gives each method name and descriptor one id for the life of the JVM. Generated selectors
 * dispatch on these ids, so every class version gets the same id for the same method.
 */
public final class ConstantFactory {

  private ConstantFactory() {
  }

  public static int methodIndex(String name, String desc) {
    return StringPool.toId(name + desc).intValue();
  }

  public static String nameOf(int methodIndex) {
    String s = StringPool.fromId(Integer.valueOf(methodIndex));
    return s.substring(0, s.indexOf('('));
  }

  public static String descriptorOf(int methodIndex) {
    String s = StringPool.fromId(Integer.valueOf(methodIndex));
    return s.substring(s.indexOf('('));
  }
}
