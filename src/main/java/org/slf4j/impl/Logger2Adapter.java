package org.slf4j.impl;

import com.talnolio.javarebel.Logger2;

import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * An SLF4J logger that hands each call to the agent's log of the same name, at its level.
 */
class Logger2Adapter extends MarkerIgnoringBase {
  private final Logger2 log;

  Logger2Adapter(String name) {
    this.name = name;
    this.log = Logger2.getInstance(name);
  }

  public boolean isTraceEnabled() { return log.isEnabled(Logger2.TRACE); }
  public void trace(String msg) { log.log(Logger2.TRACE, msg, (Throwable) null); }
  public void trace(String format, Object arg) { log.log(Logger2.TRACE, format, new Object[] { arg }); }
  public void trace(String format, Object arg1, Object arg2) { log.log(Logger2.TRACE, format, new Object[] { arg1, arg2 }); }
  public void trace(String format, Object... args) { log.log(Logger2.TRACE, format, args); }
  public void trace(String msg, Throwable t) { log.log(Logger2.TRACE, msg, t); }
  public boolean isDebugEnabled() { return log.isEnabled(Logger2.DEBUG); }
  public void debug(String msg) { log.log(Logger2.DEBUG, msg, (Throwable) null); }
  public void debug(String format, Object arg) { log.log(Logger2.DEBUG, format, new Object[] { arg }); }
  public void debug(String format, Object arg1, Object arg2) { log.log(Logger2.DEBUG, format, new Object[] { arg1, arg2 }); }
  public void debug(String format, Object... args) { log.log(Logger2.DEBUG, format, args); }
  public void debug(String msg, Throwable t) { log.log(Logger2.DEBUG, msg, t); }
  public boolean isInfoEnabled() { return log.isEnabled(Logger2.INFO); }
  public void info(String msg) { log.log(Logger2.INFO, msg, (Throwable) null); }
  public void info(String format, Object arg) { log.log(Logger2.INFO, format, new Object[] { arg }); }
  public void info(String format, Object arg1, Object arg2) { log.log(Logger2.INFO, format, new Object[] { arg1, arg2 }); }
  public void info(String format, Object... args) { log.log(Logger2.INFO, format, args); }
  public void info(String msg, Throwable t) { log.log(Logger2.INFO, msg, t); }
  public boolean isWarnEnabled() { return log.isEnabled(Logger2.WARN); }
  public void warn(String msg) { log.log(Logger2.WARN, msg, (Throwable) null); }
  public void warn(String format, Object arg) { log.log(Logger2.WARN, format, new Object[] { arg }); }
  public void warn(String format, Object arg1, Object arg2) { log.log(Logger2.WARN, format, new Object[] { arg1, arg2 }); }
  public void warn(String format, Object... args) { log.log(Logger2.WARN, format, args); }
  public void warn(String msg, Throwable t) { log.log(Logger2.WARN, msg, t); }
  public boolean isErrorEnabled() { return log.isEnabled(Logger2.ERROR); }
  public void error(String msg) { log.log(Logger2.ERROR, msg, (Throwable) null); }
  public void error(String format, Object arg) { log.log(Logger2.ERROR, format, new Object[] { arg }); }
  public void error(String format, Object arg1, Object arg2) { log.log(Logger2.ERROR, format, new Object[] { arg1, arg2 }); }
  public void error(String format, Object... args) { log.log(Logger2.ERROR, format, args); }
  public void error(String msg, Throwable t) { log.log(Logger2.ERROR, msg, t); }
}
