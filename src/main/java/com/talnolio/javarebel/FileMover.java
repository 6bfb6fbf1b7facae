/*
 * Moves a file by renaming it; where File.renameTo fails, it copies the content and deletes the
 * original. Both streams are closed even when the copy fails.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMover {

  /**
   * Renames the file, or copies it and deletes the original where renaming fails.
   */
  public static void move(File from, File to) throws IOException {
    if (from.renameTo(to))
      return;
    InputStream in = new FileInputStream(from);
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        IoUtil.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    // If the copy succeeded but the delete fails, both files remain and an IOException reports it.
    if (!from.delete())
      throw new IOException("Unable to delete: " + from);
  }
}
