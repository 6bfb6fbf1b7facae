package com.talnolio.javarebel;

import java.io.File;

public class FileUtil2
{
  /** Deletes a file or a directory with its contents; true when it is gone. */
  public static boolean delete(File f)
  {
    File[] children = f.listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++)
        delete(children[i]);
    }
    return f.delete() || !f.exists();
  }
}
