/*
 * Callback for class transformation that answers locator and loader queries from its runtime and
 * keeps the ClassInfo built from the original and transformed class nodes, for the caller to read
 * from the field once the transform has finished.
 */
package com.talnolio.javarebel;

final class ClassInfoCollector implements ClassInfoCallback
{
  /**
   * Null until createClassInfo runs; a later call replaces the earlier value.
   */
  ClassInfo classInfo;
  final RebelRuntime runtime;

  ClassInfoCollector(RebelRuntime runtime) {
    this.runtime = runtime;
  }

  public String getLocatorName() {
    return this.runtime.getLocatorName();
  }

  public ClassLoader getClassLoader() {
    return this.runtime.getClassLoader();
  }

  public void createClassInfo(ClassNode originalNode, ClassNode transformedNode, boolean isEnum) {
    classInfo = new ClassInfo(this, transformedNode, originalNode, isEnum);
  }
}
