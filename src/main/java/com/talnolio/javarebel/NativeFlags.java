package com.talnolio.javarebel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * The agent's identity, taken from its jar's manifest so that no product name is written into the
 * code, and its runtime switches.
 */
public class NativeFlags
{
  private static volatile boolean initialized;
  private static String jarBaseName = "agent";
  private static String displayName = "Agent";
  private static String version;
  private static long jvmStarted;

  public static synchronized void initialize()
  {
    if (initialized)
      return;
    initialized = true;
    jvmStarted = ManagementFactory.getRuntimeMXBean().getStartTime();
    File jar = ClassNameUtils.getRebelJarPath();
    if (jar == null)
      return;
    try (JarFile jf = new JarFile(jar)) {
      Attributes a = jf.getManifest().getMainAttributes();
      // The jar's expected name is the one the manifest puts on the boot class path.
      String bootPath = a.getValue("Boot-Class-Path");
      if (bootPath != null && bootPath.endsWith(".jar"))
        jarBaseName = bootPath.substring(0, bootPath.length() - 4);
      if (a.getValue("Implementation-Title") != null)
        displayName = a.getValue("Implementation-Title");
      version = a.getValue("Specification-Version");
    } catch (Exception e) {
      // no manifest: the defaults stay
    }
  }

  public static String getJarBaseName()
  {
    initialize();
    return jarBaseName;
  }

  public static String getDisplayName()
  {
    initialize();
    return displayName;
  }

  public static String getVersion()
  {
    initialize();
    return version;
  }

  public static long getJvmStarted()
  {
    initialize();
    return jvmStarted;
  }

  public static String getUserName()
  {
    return PropertyFlags.getString("rebel.username", System.getProperty("user.name"));
  }

  public static String getNotificationUrl()
  {
    return PropertyFlags.lookup("rebel.notification.url");
  }

  public static int getTurnaroundTime()
  {
    return (int) PropertyFlags.getLong("rebel.turnaround_time", 0);
  }

  /** An IDE may name the directory the bootstrap jar is written to; null when none is set. */
  public static File getBootstrapDirectory()
  {
    String dir = PropertyFlags.lookup("rebel.bootstrap.dir");
    return dir == null ? null : new File(dir);
  }

  public static boolean isJRockit()
  {
    String vm = System.getProperty("java.vm.name");
    return vm != null && vm.indexOf("JRockit") >= 0;
  }

  public static boolean isNativeEnabled()
  {
    return PropertyFlags.getBoolean("rebel.native", false);
  }

  public static boolean isFileListenerEnabled()
  {
    return PropertyFlags.getBoolean("rebel.file_listener", true);
  }

  public static boolean useCache()
  {
    return PropertyFlags.getBoolean("rebel.archive_cache", true);
  }

  public static boolean watchFiles()
  {
    return PropertyFlags.getBoolean("rebel.watch_archives", true);
  }

  public static boolean isWebLibrariesDisabled()
  {
    return PropertyFlags.getBoolean("rebel.disable_web_libraries", false);
  }

  public static boolean isDirCacheEnabled()
  {
    return PropertyFlags.getBoolean("rebel.dir_cache", true);
  }
}
