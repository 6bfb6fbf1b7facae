package com.talnolio.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ClassNameUtils
{
  /** "a.b.C" gives "a.b"; a class without package gives "". */
  public static String getPackageName(String className)
  {
    int i = className.lastIndexOf('.');
    return i < 0 ? "" : className.substring(0, i);
  }

  public static String identityToString(Object o)
  {
    if (o == null)
      return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static ClassLoader getSystemClassLoader()
  {
    return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return ClassLoader.getSystemClassLoader();
      }
    });
  }

  /** Throws t unchanged, checked or not; the return type only lets callers write "throw". */
  public static RuntimeException rethrow(Throwable t)
  {
    throw ClassNameUtils.<RuntimeException>sneakyThrow(t);
  }

  public static RuntimeException logAndRethrow(Throwable t)
  {
    AgentLog.getInstance("Core").error(null, t);
    return rethrow(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }

  /** The jar the class was loaded from; null when it came from a directory or is unknown. */
  public static File getJarFileForClass(Class c)
  {
    String resource = "/" + c.getName().replace('.', '/') + ".class";
    URL url = c.getResource(resource);
    if (url == null || !"jar".equals(url.getProtocol()))
      return null;
    String path = url.getPath();
    int sep = path.indexOf("!/");
    if (!path.startsWith("file:") || sep < 0)
      return null;
    return new File(URI.create(path.substring(0, sep)));
  }

  public static File getRebelJarPath()
  {
    return getJarFileForClass(ClassNameUtils.class);
  }
}
