/*
 * Declares a single callback, onChange, with no arguments and no result.
 */
package com.talnolio.javarebel;

public interface ReloadListener {

  void onChange();
}
