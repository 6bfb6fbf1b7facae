package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the files of a WAR. The result maps each file entry's name to its time, size and CRC;
 * the time is also given to the extracted file.
 */
class WarUnpacker {

  static Map unpack(File war, File targetDir) {
    return unpackChanged(war, new HashMap(), targetDir);
  }

  /**
   * Extracts only entries whose time, size or CRC differs from the previous map, or whose file is
   * missing.
   */
  static Map unpackChanged(File war, Map previousEntries, File targetDir) {
    Map entries = new HashMap();
    try {
      ZipFile zip = new ZipFile(war);
      try {
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
          ZipEntry entry = (ZipEntry) e.nextElement();
          if (entry.isDirectory()) {
            continue;
          }
          String stamp = entry.getTime() + "/" + entry.getSize() + "/" + entry.getCrc();
          File file = new File(targetDir, entry.getName());
          if (!stamp.equals(previousEntries.get(entry.getName())) || !file.exists()) {
            extract(zip, entry, file);
          }
          entries.put(entry.getName(), stamp);
        }
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not unpack '" + war + "': " + e);
    }
    return entries;
  }

  private static void extract(ZipFile zip, ZipEntry entry, File file) throws IOException {
    file.getParentFile().mkdirs();
    InputStream in = zip.getInputStream(entry);
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        IoUtil.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    file.setLastModified(entry.getTime());
  }
}
