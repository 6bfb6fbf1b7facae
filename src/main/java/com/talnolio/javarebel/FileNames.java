package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class FileNames
{
  /** A fresh, empty temporary directory whose name starts with the given readable name. */
  public static File fileFor(String name)
  {
    try {
      File f = File.createTempFile(name + "_", "");
      f.delete();
      f.mkdirs();
      return f;
    } catch (IOException e) {
      throw ClassNameUtils.rethrow(e);
    }
  }
}
