/*
 * Returns the installation GUID and caches it after the first call. It reads the "guid" file and
 * trims it; if the file is missing or blank, a random UUID is made and written there. On an I/O
 * error it logs the error and still returns a GUID, a random one if none was read, which is not
 * guaranteed to be saved.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The installation's GUID, made once and kept in the file "guid" of the agent's home.
 */
public class Guids
{
  private static String guid;

  public static synchronized String getGuid()
  {
    if (guid != null)
      return guid;
    File file = new File(RebelHome.getHomeDir(), "guid");
    try {
      if (file.isFile()) {
        FileInputStream in = new FileInputStream(file);
        try {
          guid = new String(IoUtil.toByteArray(in), "UTF-8").trim();
        } finally {
          IoUtil.closeQuietly(in);
        }
      }
      if (guid == null || guid.length() == 0) {
        guid = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(file);
        try {
          out.write(guid.getBytes("UTF-8"));
        } finally {
          IoUtil.closeQuietly(out);
        }
      }
    } catch (IOException e) {
      AgentLog.getInstance("Core").error("Could not read or write '" + file + "'", e);
      if (guid == null)
        guid = UUID.randomUUID().toString();
    }
    return guid;
  }
}
