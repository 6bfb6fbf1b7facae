/*
 * Adds listeners for changes to a given file, and removes them.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ResourceIntegration {
  void addFileListener(File file, FileEventListener listener);

  void removeFileListener(FileEventListener listener);
}
