package com.talnolio.javarebel;

/**
 * Names of the members generated into transformed classes. Names that carry the class name stay
 * apart from the same member generated into a superclass.
 */
public final class NameUtils {

  private NameUtils() {
  }

  private static String suffix(String className) {
    return className.replace('/', '_').replace('.', '_').replace('$', '_').replace(';', '_').replace('[', '_');
  }

  public static String accessorNameFor(String className) {
    return className + "$$JR_ACCESSOR";
  }

  public static String fieldsInitializerName(String className) {
    return "__jr_fields_" + suffix(className);
  }

  public static String getterName(String fieldName, String fieldDesc, String className) {
    return "__jr_get_" + fieldName + "_" + suffix(fieldDesc) + "_" + suffix(className);
  }

  public static String setterName(String fieldName, String fieldDesc, String className) {
    return "__jr_set_" + fieldName + "_" + suffix(fieldDesc) + "_" + suffix(className);
  }

  /** The selector of className that calls its superclass's selector non-virtually. */
  public static String getSpecialSelectorName(String className) {
    return "__jr_special_selector_" + suffix(className);
  }

  public static String getConstructorSelectorName(String className) {
    return "__jr_constructor_selector_" + suffix(className);
  }

  public static String selectorStubName(String className) {
    return "__jr_selector_stub_" + suffix(className);
  }

  public static String proxyName(String methodName, String methodDesc, String className) {
    return "__jr_proxy_" + (methodName.equals("<init>") ? "init" : methodName) + "_" + Integer.toHexString(methodDesc.hashCode()) + "_" + suffix(className);
  }

  public static boolean isConstructorName(String name) {
    return "<init>".equals(name);
  }

  /** Classes the agent generates (accessors, locators) have "$$" in their names. */
  public static boolean isExcludedName(String className) {
    return className.indexOf("$$") >= 0;
  }

  /** Application classes: neither generated nor the agent's own. */
  public static boolean isReloadableClassName(String className) {
    String name = className.replace('/', '.');
    return !isExcludedName(name) && !name.startsWith("com.talnolio.") && !name.startsWith("org.zeroturnaround.");
  }
}
