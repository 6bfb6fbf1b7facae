/*
 * A read-only list iterator over the slice start..end of an object array, with a cursor that moves
 * both ways. The indexes it reports are relative to start, and add, set and remove always throw
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ArrayIterator implements ListIterator {
  
  final Object[] elements;
  /**
   * Absolute array position of the next element: next() reads here and then advances, while
   * previous() steps back first and then reads.
   */
  int cursor;
  int start;
  int end;

  ArrayIterator(Object[] elements, int start, int end, int current) {
    this.elements = elements;
    this.start = start;
    this.end = end;
    this.cursor = current;
  }
  public boolean hasNext() {
    return this.cursor < this.end;
  }
  public boolean hasPrevious() {
    return this.cursor > this.start;
  }
  public int nextIndex() {
    // Relative to the slice: with start 2 and cursor 5, nextIndex gives 3 and previousIndex gives
    // 2.
    return this.cursor - this.start;
  }
  public Object next() {
    if(this.cursor == this.end)
      throw new NoSuchElementException();
    return this.elements[this.cursor++];
  }
  public int previousIndex() {
    return this.cursor - this.start - 1;
  }
  public Object previous() {
    if(this.cursor == this.start)
      throw new NoSuchElementException();
    return this.elements[--this.cursor];
  }
  public void add(Object object) {
    throw new UnsupportedOperationException();
  }
  public void set(Object object) {
    throw new UnsupportedOperationException();
  }
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
