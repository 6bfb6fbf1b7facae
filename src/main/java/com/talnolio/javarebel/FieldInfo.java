package com.talnolio.javarebel;

/**
 * An inherited field: the class declaring it, its name and descriptor.
 */
public class FieldInfo {
  public final Class owner;
  public final String name;
  public final String descriptor;

  public FieldInfo(Class owner, String name, String descriptor) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }
}
