/*
 * Tells whether one byte sequence occurs in another by comparing at each offset in turn.
 */
package com.talnolio.javarebel;

/**
 * Searches raw class file bytes.
 */
public final class AttributeScanner {

  private AttributeScanner() {
  }

  public static boolean contains(byte[] bytes, byte[] part) {
    outer:
    for (int i = 0; i + part.length <= bytes.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (bytes[i + j] != part[j]) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
