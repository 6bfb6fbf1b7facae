/*
 * Reference-identity helpers: System.identityHashCode and == comparison, both ignoring any
 * overridden equals or hashCode.
 */
package com.talnolio.javarebel;

public class IdentityUtil {
  static int identityHash(Object o) {
    return System.identityHashCode(o);
  }
  static boolean sameReference(Object o1, Object o2) {
    return o1 == o2;
  }
}
