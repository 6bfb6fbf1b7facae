package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.RebelRuntimeUtil;
import com.talnolio.javarebel.TimestampUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Keeps track of Annotation class reloading.
 */
public class AnnotationReloadTracker {

  private static final Logger log = LoggerFactory.getLogger("Core");

  /**
   * Modification times are keyed by name, so they survive the class being replaced. Reload times
   * are keyed weakly by Class, so entries vanish when the class is unloaded.
   */
  private static Map lastModifiedTimes = new HashMap();

  private static Map lastReloadedTimes = new WeakHashMap();

  static {
    // a reloaded annotation class counts as modified now
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        if (klass.isAnnotation()) updateLastModified(klass.getName());
      }

      public int priority() {
        return 0;
      }
    });
  }

  /**
   * Check if annotation class was modified after last reload of annotation's class.
   *
   * @param annotationClass Annotation class to check.
   * @return true if class was modified after last reload, false if not.
   */
  public static synchronized boolean shouldReload(Class annotationClass) {
    if (!RebelRuntimeUtil.isManagedClass(annotationClass)) {
      return false;
    }
    // Called only for its effect; the result is not used.
    RebelRuntimeUtil.isModified(annotationClass);
    Long modified = (Long) lastModifiedTimes.get(annotationClass.getName());
    // With no recorded modification this returns false. With a modification but no reload yet it
    // returns true.
    if (modified != null) {
      Long reloaded = (Long) lastReloadedTimes.get(annotationClass);
      // Strict comparison, so equal times do not trigger a reload: reloaded 1000 and modified 1000
      // gives false.
      boolean shouldReload = reloaded == null || reloaded.longValue() < modified.longValue();
      if (shouldReload) {
        log.info("Members of annotation '{}' will be reloaded", annotationClass.getName());
      }
      return shouldReload;
    }
    return false;
  }

  public static synchronized void updateLastReloaded(Class annotationClass) {
    lastReloadedTimes.put(annotationClass, TimestampUtil.valueOf(System.currentTimeMillis()));
  }

  public static synchronized void updateLastModified(String annotationClassName) {
    lastModifiedTimes.put(annotationClassName, TimestampUtil.valueOf(System.currentTimeMillis()));
  }

}
