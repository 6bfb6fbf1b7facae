package com.talnolio.javarebel;

/**
 * Prepended to the descriptor of forwarded constructors so they do not clash with a class's own
 * constructors. Never instantiated.
 */
public final class ExcludedMarker {

  private ExcludedMarker() {
  }
}
