/*
 * Feeds file events into the owning ResourceTracker's changedTime: a change stores the file's
 * modification time, and a removal stores 0, which isModified treats as no change.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class FileChangeListener extends FileEventAdapter {
  final ResourceTracker owner;

  FileChangeListener(ResourceTracker owner) {
    this.owner = owner;
  }

  public void onFileChange(File file) {
    owner.changedTime = file.lastModified();
  }
  
  public void onFileRemove(File file) {
    owner.changedTime = 0;
  }
  
}
