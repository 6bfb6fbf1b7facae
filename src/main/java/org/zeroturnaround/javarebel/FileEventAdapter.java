/*
 * Empty bodies for both callbacks, so a subclass overrides just the ones it needs.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public abstract class FileEventAdapter implements FileEventListener {
  public void onFileChange(File file) {}

  public void onFileRemove(File file) {}
}
