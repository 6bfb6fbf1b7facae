package com.talnolio.javarebel;

/**
 * Kind of an extracted archive; it becomes part of the archive's cache file key.
 */
public class ArchiveKind {
  private final String name;

  public ArchiveKind(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
