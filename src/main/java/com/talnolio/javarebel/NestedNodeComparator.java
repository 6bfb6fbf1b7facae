/*
 * Orders PerfNode objects by totalTime in descending order, so the child with the most time prints
 * first.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class NestedNodeComparator implements Comparator {
  final PerfNode node;

  NestedNodeComparator(PerfNode node) {
    this.node = node;
  }

  public int compareNodes(PerfNode n1, PerfNode n2) {
    if (n1.totalTime > n2.totalTime)
      return -1;
    if (n2.totalTime > n1.totalTime)
      return 1;
    return 0;
  }

  public int compare(Object o1, Object o2) {
    // Casts both arguments to PerfNode, so a list holding any other type fails with
    // ClassCastException.
    return compareNodes((PerfNode)o1, (PerfNode)o2);
  }
}
