/*
 * Immutable record of one call, linked to its caller's node so the nodes form a chain up to a
 * root. A call holds either a target object or an owner name, and the other is left null.
 */
package com.talnolio.javarebel;

public class CallNode {

  private final Object target;
  private final String owner;
  private final String name;
  private final Object[] args;
  private final CallNode parent;
  private final int depth;

  public CallNode(Object target, String name, CallNode parent) {
    this(target, null, name, null, parent);
  }

  public CallNode(Object target, String name, Object[] args, CallNode parent) {
    this(target, null, name, args, parent);
  }

  public CallNode(String owner, String name, Object[] args, CallNode parent) {
    this(null, owner, name, args, parent);
  }

  private CallNode(Object target, String owner, String name, Object[] args, CallNode parent) {
    this.target = target;
    this.owner = owner;
    this.name = name;
    this.args = args;
    this.parent = parent;

    // Depth counts ancestors: a root is 0, and a node whose parent has depth 2 gets 3.
    if (parent == null) {
      depth = 0;
    } else {
      depth = parent.depth + 1;
    }
  }

  public Object getTarget() {
    return target;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public Object[] getArgs() {
    return args;
  }

  public CallNode getParent() {
    return parent;
  }
}
