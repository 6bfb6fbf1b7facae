package org.zeroturnaround.javarebel;

/**
 * Hears class loads and reloads. Listeners with a higher priority are called first.
 */
public interface ClassEventListener {
  int EVENT_LOADED = 0;
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
