/*
 * Builds a tree of name/value nodes: the constructors set the name and an optional value, and
 * addChild appends to the children list.
 */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of diagnostics answered to the toolbar: a name, an optional value and children.
 */
public class DiagnosticsInfo {
  private final String name;
  private final String value;
  private final List children;

  public DiagnosticsInfo(String name) {
    this(name, null, new ArrayList());
  }

  public DiagnosticsInfo(String name, String value) {
    this(name, value, new ArrayList());
  }

  /**
   * Keeps the caller's list itself, not a copy, so addChild adds to that list and the caller sees
   * each addition.
   */
  public DiagnosticsInfo(String name, List children) {
    this(name, null, children);
  }

  private DiagnosticsInfo(String name, String value, List children) {
    this.name = name;
    this.value = value;
    this.children = children;
  }

  public void addChild(DiagnosticsInfo child) {
    children.add(child);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Returns the live list, so changes made through it change this node.
   */
  public List getChildren() {
    return children;
  }
}
