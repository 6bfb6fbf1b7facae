package com.talnolio.javarebel;

/**
 * Run before the agent looks up a class or resource: the agent must be set up first.
 */
class LoadGuard {
  static void check() {
    RebelBootstrap.initializeFull();
  }
}
