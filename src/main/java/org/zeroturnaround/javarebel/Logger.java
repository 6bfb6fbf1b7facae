package org.zeroturnaround.javarebel;

/**
 * The agent log for integrations. Patterns use "{}" placeholders.
 */
public interface Logger {
  void log(String msg);

  void trace(String msg);
  void trace(String pattern, Object arg);
  void trace(String pattern, Object arg1, Object arg2);

  void debug(String msg);
  void debug(String pattern, Object[] args);

  boolean isInfoEnabled();
  void info(String msg);
  void info(String pattern, Object arg);

  void warn(String msg);
  void warn(String msg, Throwable t);

  void error(Throwable t);
  void error(String msg, Throwable t);

  /** A logger whose messages start with the given text. */
  Logger prefix(String prefix);

  /** A logger whose messages name the given product. */
  Logger productPrefix(String product);

  /** A running stop watch for the named operation, or null when timing is off. */
  StopWatch createStopWatch(String name);
}
