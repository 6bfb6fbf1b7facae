/*
 * Switches for web libraries and a directory cache, factories making directory and WAR directory
 * sources from a root file, and source updates keyed by class loader id or servlet context id.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;
import java.io.PrintWriter;

public interface LiveSourceIntegration {
  boolean areWebLibrariesEnabled();
  boolean isDirCacheEnabled();
  LiveDirSource newDirSource(File root);
  /**
   * `WarDirSource` implements `LiveWarSource`, so it is one type this factory can return.
   */
  LiveWarSource newWarDirSource(File root);
  void dumpClassLoaderSource(String classLoaderId, PrintWriter writer);
  void updateClassLoaderSource(String classLoaderId, LiveSource source);
  void removeClassLoaderSource(String classLoaderId);
  void updateServletContextSource(String id, LiveWarSource warSource);
}
