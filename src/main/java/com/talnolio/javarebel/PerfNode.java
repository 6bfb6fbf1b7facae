/*
 * Represents one named entry in a tree of timed calls, with its call count, accumulated time and
 * children keyed by name. treeReport prints the subtree indented, children sorted by descending
 * time. flatReport first merges every node of the tree by name through accumulateInto, counting
 * for each only the time not spent in its children, then lists the merged entries by descending
 * time.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PerfNode {
  public int invocations = 0;
  public long totalTime = 0;
  public String name;

  /**
   * Access-ordered, so each lookup from PerfTimer moves that child to the end; reports re-sort the
   * children, so this order does not reach the output.
   */
  private Map children = new LinkedHashMap(1, 0.75f, true);

  public PerfNode(String name) {
    this.name = name;
  }

  public void accumulateInto(Map nodes) {
    long totalChildTime = 0;
    for (Iterator iterator = children.values().iterator(); iterator.hasNext();) {
      PerfNode child = (PerfNode) iterator.next();
      totalChildTime += child.totalTime;
      child.accumulateInto(nodes);
    }
    
    PerfNode accumulated = (PerfNode)nodes.get(name);
    if (accumulated == null) {
      accumulated = new PerfNode(name);
      nodes.put(name, accumulated);
    }
    accumulated.invocations += this.invocations;
    // Self time: a node with 10 time units whose children took 7 adds 3 to the entry for its name,
    // and equal names anywhere in the tree sum into one entry.
    accumulated.totalTime += this.totalTime - totalChildTime;
  }

  public String flatReport() {
    StringBuffer result = new StringBuffer();

    Map nodes = new HashMap();
    accumulateInto(nodes);
    List nodeList = new ArrayList(nodes.values());

    Collections.sort(nodeList, new FlatNodeComparator(this));

    for (Iterator iterator = nodeList.iterator(); iterator.hasNext();) {
      PerfNode node = (PerfNode) iterator.next();
      // Merged entries have no children, so each prints as a single unindented line.
      result.append(node.treeReport(0));      
    }
    return result.toString();
  }

  public String treeReport(int indent) {
    StringBuffer result = new StringBuffer();
    result.append(PerfTimer.indent(indent) + name + ": invs = " + invocations + ", time = " + ((double)totalTime) / 1000000);
    result.append(JavaVersion.LINE_SEPARATOR);
    List nodes = new ArrayList(children.values());
    Collections.sort(nodes, new NestedNodeComparator(this));
    for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
      PerfNode child = (PerfNode) iterator.next();
      result.append(child.treeReport(indent + 3));
    }
    return result.toString();
  }

  static Map childrenOf(PerfNode node) {
    return node.children;
  }

}
