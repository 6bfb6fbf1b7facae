/*
 * Registers reload listeners of different priorities, one of them twice, plus a load listener,
 * then fires a reload for String. The expected "b1a1c1b1a1c1" shows the following. Higher priority
 * runs first, and equal priority runs in registration order. The duplicate is heard once. The load
 * listener is not called, and a reload is event type 1. The Integer reload fired from inside
 * listener a runs after the String round, not inside it.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

class SDKReloaderImplTest {

  /**
   * Shared by all listeners; each call appends the listener's name and the event type.
   */
  static final StringBuilder calls = new StringBuilder();

  static ClassEventListener listener(final String name, final int priority) {
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        calls.append(name).append(eventType);
        if (name.equals("a") && klass == String.class) SDKReloaderImpl.fireReloadListeners(Integer.class); // queued, not nested
      }

      public int priority() {
        return priority;
      }
    };
  }

  @Test
  void reloadListenersRunByPriorityThenOrderAndOnce() {
    Reloader reloader = ReloaderFactory.getInstance();
    ClassEventListener a = listener("a", 0);
    reloader.addClassReloadListener(a);
    reloader.addClassReloadListener(listener("b", 5));
    reloader.addClassReloadListener(listener("c", 0));
    // The same listener object added again.
    reloader.addClassReloadListener(a);
    reloader.addClassLoadListener(listener("l", 0));

    SDKReloaderImpl.fireReloadListeners(String.class);
    // Trace: the String round gives b1 a1 c1, then the queued Integer round gives b1 a1 c1.
    assertEquals("b1a1c1b1a1c1", calls.toString());
  }
}
