package org.zeroturnaround.javarebel;

/**
 * A place resources are looked up in, by resource name ("a/b/c.properties").
 */
public interface ResourceSource {

  Resource getLocalResource(String name);

  /**
   * Null or empty when there are none.
   */
  Resource[] getLocalResources(String name);
}
