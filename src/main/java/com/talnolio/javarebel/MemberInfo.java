package com.talnolio.javarebel;

/**
 * A field of a class version: access, name and descriptor.
 */
public class MemberInfo {
  private final int access;
  private final String name;
  private final String descriptor;

  public MemberInfo(int access, String name, String descriptor) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
  }

  public int getAccess() {
    return access;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }
}
