/*
 * On each class event, while a debugger is attached and the agent is enabled, forces the event's
 * target class to be initialized in its own loader. Exceptions are swallowed, but Errors are not
 * caught.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ClassEventInitializer implements ClassEventListener {
  public void onClassEvent(int eventType, Class klass) {
    if(DebuggerIntegrationFactory.isAttached() && RebelFeatures.isRebelEnabled()) {
      ClassInfo cmd = RebelRuntimeUtil.getClassInfoOf(klass);
      if(cmd != null) try {
        Class c = cmd.getTargetClass();
        Class.forName(c.getName(), true, c.getClassLoader());
      } catch(Exception ignored) {}
    }
  }

  public int priority() {
    return Integer.MIN_VALUE;
  }
}
