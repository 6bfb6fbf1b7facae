/*
 * Queries on running applications keyed by string ids: class loader checks and dumps, and mappings
 * between ids and servlet contexts, including all contexts of a group.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.PrintWriter;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface LiveAppIntegration {
  boolean isSystemClassLoader(String id);
  void dumpClassLoader(String id, PrintWriter writer);
  String findApplicationId(RebelServletContext servletContext);
  RebelServletContext getServletContext(String id);
  /**
   * Raw list; this signature does not fix its element type.
   */
  List getServletContexts(String groupId);
}
