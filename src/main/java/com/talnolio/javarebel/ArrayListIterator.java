/*
 * Walks a fixed array as a read-only list iterator: cursor is the index that next() returns and
 * previous() steps back to, and add, set and remove always throw.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ArrayListIterator implements ListIterator {
  final Object[] items;
  int cursor;

  ArrayListIterator(Object[] items, int cursor) {
    this.items = items;
    this.cursor = cursor;
  }

  public boolean hasNext() {
    return cursor < items.length;
  }

  public boolean hasPrevious() {
    return cursor > 0;
  }

  public int nextIndex() {
    return cursor;
  }

  public Object next() {
    try {
      return items[cursor++];
    } catch (IndexOutOfBoundsException e) {
      // The index was already incremented, so with two items and cursor 2 it is 3 here; stepping
      // back leaves it at 2 after the failed call.
      cursor--;
      throw new NoSuchElementException();
    }
  }

  public int previousIndex() {
    return cursor - 1;
  }

  public Object previous() {
    try {
      return items[--cursor];
    } catch (IndexOutOfBoundsException e) {
      cursor++;
      throw new NoSuchElementException();
    }
  }

  public void add(Object o) {
    throw new UnsupportedOperationException();
  }

  public void set(Object o) {
    throw new UnsupportedOperationException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
