/*
 * Provides one shared ArchiveKind instance whose name is "default".
 */
package com.talnolio.javarebel;

public class ArchiveDefaults {
  public static final ArchiveKind DEFAULT = new ArchiveKind("default");
}
