package com.talnolio.javarebel;

/**
 * Time of the last thread dump taken as a watchdog under rebel.enable_test_hacks.
 */
final class Heartbeat {
  static volatile long lastTimeMillis;
}
