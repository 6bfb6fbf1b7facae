package com.talnolio.javarebel.internalsdk;

import java.io.File;

/**
 * An application's content, written out as a ZIP file or as a directory tree.
 */
public interface AppSource {

  void packTo(File zipFile);

  void unpackTo(File dir);
}
