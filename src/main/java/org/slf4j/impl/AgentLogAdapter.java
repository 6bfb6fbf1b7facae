/*
 * Adapts SLF4J logging calls to the agent's own log. Each adapter looks up the AgentLog for its
 * name once, at construction. Every level check and message from TRACE to ERROR is then passed
 * straight on with the matching AgentLog level. The MarkerIgnoringBase superclass drops markers by
 * routing its marker overloads to these methods.
 */
package org.slf4j.impl;

import com.talnolio.javarebel.AgentLog;

import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * An SLF4J logger that hands each call to the agent's log of the same name, at its level.
 */
class AgentLogAdapter extends MarkerIgnoringBase {
  /**
   * Fixed at construction, so later calls skip the lookup by name.
   */
  private final AgentLog log;

  AgentLogAdapter(String name) {
    // name is the field inherited from the SLF4J base class; setting it makes getName report the
    // logger's name.
    this.name = name;
    this.log = AgentLog.getInstance(name);
  }

  /**
   * Level checks ask the AgentLog itself, so the agent's log decides what is enabled, not SLF4J.
   */
  public boolean isTraceEnabled() { return log.isEnabled(AgentLog.TRACE); }
  /**
   * The Throwable cast picks the log overload that takes a throwable. A bare null would match the
   * Object[] overload as well, and the call would not compile.
   */
  public void trace(String msg) { log.log(AgentLog.TRACE, msg, (Throwable) null); }
  /**
   * One and two arguments are wrapped in a fresh array, so every formatted call reaches the same
   * Object[] form of log.
   */
  public void trace(String format, Object arg) { log.log(AgentLog.TRACE, format, new Object[] { arg }); }
  public void trace(String format, Object arg1, Object arg2) { log.log(AgentLog.TRACE, format, new Object[] { arg1, arg2 }); }
  /**
   * The varargs array is passed on as it is, without copying.
   */
  public void trace(String format, Object... args) { log.log(AgentLog.TRACE, format, args); }
  /**
   * A throwable goes through the Throwable overload and is not treated as a format argument.
   */
  public void trace(String msg, Throwable t) { log.log(AgentLog.TRACE, msg, t); }
  public boolean isDebugEnabled() { return log.isEnabled(AgentLog.DEBUG); }
  public void debug(String msg) { log.log(AgentLog.DEBUG, msg, (Throwable) null); }
  public void debug(String format, Object arg) { log.log(AgentLog.DEBUG, format, new Object[] { arg }); }
  public void debug(String format, Object arg1, Object arg2) { log.log(AgentLog.DEBUG, format, new Object[] { arg1, arg2 }); }
  public void debug(String format, Object... args) { log.log(AgentLog.DEBUG, format, args); }
  public void debug(String msg, Throwable t) { log.log(AgentLog.DEBUG, msg, t); }
  public boolean isInfoEnabled() { return log.isEnabled(AgentLog.INFO); }
  public void info(String msg) { log.log(AgentLog.INFO, msg, (Throwable) null); }
  public void info(String format, Object arg) { log.log(AgentLog.INFO, format, new Object[] { arg }); }
  public void info(String format, Object arg1, Object arg2) { log.log(AgentLog.INFO, format, new Object[] { arg1, arg2 }); }
  public void info(String format, Object... args) { log.log(AgentLog.INFO, format, args); }
  public void info(String msg, Throwable t) { log.log(AgentLog.INFO, msg, t); }
  public boolean isWarnEnabled() { return log.isEnabled(AgentLog.WARN); }
  public void warn(String msg) { log.log(AgentLog.WARN, msg, (Throwable) null); }
  public void warn(String format, Object arg) { log.log(AgentLog.WARN, format, new Object[] { arg }); }
  public void warn(String format, Object arg1, Object arg2) { log.log(AgentLog.WARN, format, new Object[] { arg1, arg2 }); }
  public void warn(String format, Object... args) { log.log(AgentLog.WARN, format, args); }
  public void warn(String msg, Throwable t) { log.log(AgentLog.WARN, msg, t); }
  public boolean isErrorEnabled() { return log.isEnabled(AgentLog.ERROR); }
  public void error(String msg) { log.log(AgentLog.ERROR, msg, (Throwable) null); }
  public void error(String format, Object arg) { log.log(AgentLog.ERROR, format, new Object[] { arg }); }
  public void error(String format, Object arg1, Object arg2) { log.log(AgentLog.ERROR, format, new Object[] { arg1, arg2 }); }
  public void error(String format, Object... args) { log.log(AgentLog.ERROR, format, args); }
  public void error(String msg, Throwable t) { log.log(AgentLog.ERROR, msg, t); }
}
