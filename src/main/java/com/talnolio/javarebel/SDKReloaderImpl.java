package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;

/**
 * The agent side of the SDK Reloader. Class load and reload listeners are called by priority
 * (higher first), then in the order they were added; a listener added twice is kept once. Reload
 * events wait in a queue until no reload listener is running on the thread, so a listener that
 * causes reloads does not reenter itself.
 */
public class SDKReloaderImpl implements Reloader {

  private static final AgentLog log = AgentLog.getInstance("Core-SDK");

  private static final Map loadListeners = new LinkedHashMap(); // IdentityKey -> PrioritizedItem
  private static final Map reloadListeners = new LinkedHashMap();
  private static int order = 0;
  private static final List pendingReloads = new ArrayList();
  private static final ThreadLocal running = new ThreadLocal();

  static {
    add(reloadListeners, new ClassEventInitializer());
  }

  private static void add(Map listeners, ClassEventListener listener) {
    synchronized (listeners) {
      IdentityKey key = new IdentityKey(listener);
      if (!listeners.containsKey(key)) {
        listeners.put(key, new PrioritizedItem(listener, listener.priority(), order++));
      }
    }
  }

  /** The listeners in calling order. */
  static List sorted(Map listeners) {
    List items;
    synchronized (listeners) {
      items = new ArrayList(listeners.values());
    }
    Collections.sort(items, new PriorityComparator());
    List result = new ArrayList(items.size());
    for (int i = 0; i < items.size(); i++) {
      result.add(((PrioritizedItem) items.get(i)).item);
    }
    return result;
  }

  private static void fire(Map listeners, int eventType, Class clazz) {
    List list = sorted(listeners);
    for (int i = 0; i < list.size(); i++) {
      ClassEventListener l = (ClassEventListener) list.get(i);
      try {
        l.onClassEvent(eventType, clazz);
      } catch (Throwable t) {
        log.error("Class event listener " + l.getClass().getName() + " failed on " + clazz.getName(), t);
      }
    }
  }

  public static void fireLoadListeners(Class clazz) {
    fire(loadListeners, ClassEventListener.EVENT_LOADED, clazz);
  }

  /** Called when a class has been reloaded. */
  public static void fireReloadListeners(Class clazz) {
    synchronized (pendingReloads) {
      pendingReloads.add(clazz);
    }
    if (!isRunningReloadListeners()) {
      firePendingReloadListeners();
    }
  }

  public static boolean isRunningReloadListeners() {
    return running.get() != null;
  }

  public static void firePendingReloadListeners() {
    running.set(Boolean.TRUE);
    try {
      while (true) {
        Class clazz;
        synchronized (pendingReloads) {
          if (pendingReloads.isEmpty()) return;
          clazz = (Class) pendingReloads.remove(0);
        }
        fire(reloadListeners, ClassEventListener.EVENT_RELOADED, clazz);
      }
    } finally {
      running.set(null);
    }
  }

  public static Collection getGlobalReloadListenersForDebug() {
    return sorted(reloadListeners);
  }

  /** Every managed class checks its class file again on next use. */
  public void forceCheck() {
    CounterHolder.counter++;
  }

  public boolean checkAndReload(Class klass) {
    return RebelRuntimeUtil.reloadIfChanged(klass);
  }

  public void addClassLoadListener(ClassEventListener listener) {
    add(loadListeners, listener);
  }

  public void addClassReloadListener(ClassEventListener listener) {
    add(reloadListeners, listener);
  }
}
