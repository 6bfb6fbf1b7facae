package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Called from the instrumented PropertyResourceBundle and ListResourceBundle. A properties bundle
 * is attached to the file it was read from when constructed and read again before a use when that
 * file changed (only files, not jars). A list bundle of the application is read again when its
 * class was reloaded.
 */
public class BundleHooks {

  // bundle -> ResourceTracker of its file
  private static final Map trackers = Collections.synchronizedMap(new WeakHashMap());
  private static final Map lists = Collections.synchronizedMap(new WeakHashMap());

  public static void attach(PropertyResourceBundle bundle) {
    Object[] context = ContextHooks.getContext();
    if (context != null) {
      ClassLoader loader = context[0] != null ? (ClassLoader) context[0] : ClassLoader.getSystemClassLoader();
      track(bundle, loader.getResource(((String) context[1]).replace('.', '/') + ".properties"));
    }
  }

  /**
   * Application list bundles are watched; the JDK's own are not.
   */
  public static void attach(ListResourceBundle bundle) {
    if (bundle.getClass().getClassLoader() != null) {
      lists.put(bundle, Boolean.TRUE);
    }
  }

  private static void track(Object bundle, URL url) {
    if (url != null && "file".equals(url.getProtocol())) {
      trackers.put(bundle, new ResourceTracker(ResourceUtil.asResource(url)));
    }
  }

  public static boolean needsUpdate(PropertyResourceBundle bundle) {
    ResourceTracker tracker = (ResourceTracker) trackers.get(bundle);
    return tracker != null && tracker.isModified();
  }

  public static Properties loadProperties(PropertyResourceBundle bundle) {
    Properties properties = new Properties();
    properties.putAll(readMap(bundle));
    return properties;
  }

  /**
   * The bundle's own map is refilled and returned, since the field holding it may be final.
   */
  public static Map loadMap(PropertyResourceBundle bundle) {
    Map map = readMap(bundle);
    try {
      Map lookup = (Map) field(PropertyResourceBundle.class, "lookup").get(bundle);
      synchronized (lookup) {
        lookup.clear();
        lookup.putAll(map);
      }
      return lookup;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Parsed as the JDK parses a properties bundle.
   */
  private static Map readMap(PropertyResourceBundle bundle) {
    ResourceTracker tracker = (ResourceTracker) trackers.get(bundle);
    Map map = new HashMap();
    try {
      PropertyResourceBundle fresh = new PropertyResourceBundle(new ByteArrayInputStream(tracker.readBytes()));
      for (Enumeration keys = fresh.getKeys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();
        map.put(key, fresh.handleGetObject(key));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    return map;
  }

  /**
   * When the bundle's class was reloaded, its contents are read again on this use.
   */
  public static void checkAndReload(ListResourceBundle bundle) {
    if (lists.containsKey(bundle) && ReloaderFactory.getInstance().checkAndReload(bundle.getClass())) {
      try {
        field(ListResourceBundle.class, "lookup").set(bundle, null);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e.toString());
      }
    }
  }

  private static Field field(Class c, String name) {
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
