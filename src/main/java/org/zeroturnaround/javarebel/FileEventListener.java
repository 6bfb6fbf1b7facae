/*
 * Told when a watched file changes or is removed.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  void onFileChange(File file);

  void onFileRemove(File file);
}
