/*
 * Shutdown-hook thread that closes the class cache channel and its file, clears the shared channel
 * so later cache calls report failure, then deletes the cache file even if closing failed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class CacheCloser extends Thread {
  final RandomAccessFile file;
  final File tempFile;

  CacheCloser(RandomAccessFile file, File tempFile) {
    super();
    this.file = file;
    this.tempFile = tempFile;
  }

  public void run() {
    try {
      ClassCache.getChannel().close();
      ClassCache.setChannel(null);
      this.file.close();
    } catch (IOException e) {}
    FileUtil.delete(tempFile);
  }
}
