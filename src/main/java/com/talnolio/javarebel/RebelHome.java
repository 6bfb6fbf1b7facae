package com.talnolio.javarebel;

import java.io.File;

/**
 * The agent's directories: its home "~/.<jar base name>", made on first use, and a second
 * directory under the temporary directory for copies kept apart from the home.
 */
public class RebelHome
{
  public static File getHomeDir()
  {
    return dir(System.getProperty("user.home"));
  }

  public static File getFallbackDir()
  {
    return dir(System.getProperty("java.io.tmpdir"));
  }

  private static File dir(String parent)
  {
    File dir = new File(parent, "." + NativeFlags.getJarBaseName());
    dir.mkdirs();
    return dir;
  }
}
