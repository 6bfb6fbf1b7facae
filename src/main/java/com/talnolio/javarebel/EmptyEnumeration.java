/*
 * Enumeration with no elements: it reports none and nextElement always throws.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration implements Enumeration {

  public boolean hasMoreElements() {
    return false;
  }

  public Object nextElement() {
    throw new NoSuchElementException();
  }

}
