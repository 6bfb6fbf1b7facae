/*
 * Wraps one ClassEventListener and forwards each event, and the priority query, to it unchanged.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Passes class events on to another listener, the target.
 */
public class DependencyClassEventListener implements ClassEventListener {
  private final ClassEventListener target;

  public DependencyClassEventListener(ClassEventListener target) {
    this.target = target;
  }

  /**
   * The wrapped listener comes back typed as Object, so callers must cast it to use it.
   */
  public Object getTarget() {
    return target;
  }

  public void onClassEvent(int eventType, Class klass) {
    target.onClassEvent(eventType, klass);
  }

  public int priority() {
    return target.priority();
  }
}
