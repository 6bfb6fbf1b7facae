/*
 * Orders PrioritizedItem objects through the raw Comparator interface. compare casts both
 * arguments, so any other type fails with a ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class PriorityComparator implements Comparator {
  // higher priority first, then ascending order
  public int compareOrder(PrioritizedItem o1, PrioritizedItem o2) {
    int p1 = o1.getPriority();
    int p2 = o2.getPriority();
    // The result is reversed: p1 = 5 and p2 = 2 give -1, so the higher priority sorts first.
    int cmp = (p1 < p2) ? 1 : ((p1 == p2) ? 0 : -1);
    if (cmp != 0) return cmp;
    // Orders 3 and 7 give -4, which puts order 3 first.
    return o1.getOrder() - o2.getOrder();
  }

  public int compare(Object o1, Object o2) {
    return compareOrder((PrioritizedItem) o1, (PrioritizedItem) o2);
  }
}
