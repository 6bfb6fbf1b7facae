package com.talnolio.javarebel.internalsdk;

/**
 * Names a group of classes that change together, such as one version of an application.
 */
public class ProxyClassGroupId {

  private final String id;

  public ProxyClassGroupId(String id) {
    this.id = id;
  }

  public boolean equals(Object o) {
    return o instanceof ProxyClassGroupId && id.equals(((ProxyClassGroupId) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id;
  }
}
