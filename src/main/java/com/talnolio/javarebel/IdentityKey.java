/*
 * Map key that hashes and compares its target by reference identity, after unwrapping a
 * DependencyClassEventListener to its target. As a result, a key built from the listener equals a
 * key built from the object it wraps.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

class IdentityKey {
  private final Object target;
  
  public IdentityKey(Object o) {
    this.target = o;
  }
  
  /**
   * hashCode unwraps in the same way as equals, so any two equal keys also have equal hashes.
   */
  public int hashCode() {
    return IdentityUtil.identityHash(unwrap(target));
  }
  
  public boolean equals(Object o) {
    return o instanceof IdentityKey
    && IdentityUtil.sameReference(unwrap(target), unwrap(((IdentityKey)o).target));
  }
  
  //DependencyClassEventListeners might reach here.
  private static Object unwrap(Object o) {
    if (o instanceof DependencyClassEventListener) return ((DependencyClassEventListener)o).getTarget();
    return o;
  }
}
