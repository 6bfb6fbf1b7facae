package com.talnolio.javarebel;

/**
 * An item with a priority and the order in which it was added, sorted by PriorityComparator.
 */
final class PrioritizedItem {
  final Object item;
  private final int priority;
  private final int order;

  PrioritizedItem(Object item, int priority, int order) {
    this.item = item;
    this.priority = priority;
    this.order = order;
  }

  int getPriority() {
    return priority;
  }

  int getOrder() {
    return order;
  }
}
