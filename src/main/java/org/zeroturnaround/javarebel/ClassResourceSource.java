package org.zeroturnaround.javarebel;

/**
 * The class loader's own (local) classes and resources, without its parents.
 */
public interface ClassResourceSource extends ResourceSource {
  /**
   * @param className dotted class name
   */
  Resource getClassResource(String className);
}
