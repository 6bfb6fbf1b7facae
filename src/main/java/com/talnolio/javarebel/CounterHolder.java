package com.talnolio.javarebel;

/**
 * The global check counter. Generated __jr_check__ compares it with the class's own last seen
 * value and asks the class manager to check for a reload when they differ. The heartbeat advances
 * it periodically, so a changed class file is noticed on the next use after a beat.
 */
public class CounterHolder {

  public static volatile int counter = 0;

  static final long BEAT_MILLIS = 500;

  private static Thread heartBeat;

  public static synchronized void startHeartBeat() {
    if (heartBeat != null) {
      return;
    }
    heartBeat = new Thread("rebel-heartbeat") {
      public void run() {
        while (heartBeat == this) {
          counter++;
          try {
            Thread.sleep(BEAT_MILLIS);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    heartBeat.setDaemon(true);
    heartBeat.start();
  }

  public static synchronized void stopHeartBeat() {
    if (heartBeat != null) {
      heartBeat.interrupt();
      heartBeat = null;
    }
  }
}
