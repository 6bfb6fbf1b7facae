/*
 * Wraps AgentLog categories in the SDK Logger interface. getInstance shares one logger for the
 * Core-SDK category, while getLogger builds a fresh one on each call. prefix returns a new wrapper
 * over the same AgentLog with a longer prefix.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.AgentLog;
import com.talnolio.javarebel.PerfTimer;

/**
 * Loggers that write to the agent log.
 */
public class LoggerFactory {
  private static final Logger instance = new AgentLogger(AgentLog.getInstance("Core-SDK"), "");

  /** The SDK logger (category "Core-SDK"). */
  public static Logger getInstance() {
    return instance;
  }

  /**
   * Makes a new wrapper on each call, over whatever AgentLog.getInstance returns for the category,
   * with an empty prefix.
   */
  public static Logger getLogger(String category) {
    return new AgentLogger(AgentLog.getInstance(category), "");
  }

  private static final class AgentLogger implements Logger {
    private final AgentLog log;
    private final String prefix;

    AgentLogger(AgentLog log, String prefix) {
      this.log = log;
      this.prefix = prefix;
    }

    /**
     * log writes at info level.
     */
    public void log(String msg) { log.info(prefix + msg); }

    public void trace(String msg) { log.trace(prefix + msg); }
    public void trace(String pattern, Object arg) { log.trace(prefix + pattern, new Object[] {arg}); }
    public void trace(String pattern, Object arg1, Object arg2) { log.trace(prefix + pattern, new Object[] {arg1, arg2}); }

    public void debug(String msg) { log.debug(prefix + msg); }
    public void debug(String pattern, Object[] args) { log.debug(prefix + pattern, args); }

    public boolean isInfoEnabled() { return log.isInfoEnabled(); }
    public void info(String msg) { log.info(prefix + msg); }
    public void info(String pattern, Object arg) { log.info(prefix + pattern, new Object[] {arg}); }

    public void warn(String msg) { log.warn(prefix + msg); }
    public void warn(String msg, Throwable t) { log.warn(prefix + msg, t); }

    /**
     * With no prefix, null is passed as the message instead of an empty string; otherwise the
     * prefix alone is the message.
     */
    public void error(Throwable t) { log.error(prefix.length() == 0 ? null : prefix, t); }
    public void error(String msg, Throwable t) { log.error(prefix + msg, t); }

    /**
     * Prefixes accumulate: prefix("A: ").prefix("B: ") writes "A: B: msg" to the same log.
     */
    public Logger prefix(String p) { return new AgentLogger(log, prefix + p); }
    /**
     * productPrefix("X") is the same as prefix("X: ").
     */
    public Logger productPrefix(String product) { return prefix(product + ": "); }

    /**
     * The name goes to PerfTimer.start unchanged; the prefix is not applied to it.
     */
    public StopWatch createStopWatch(String name) { return PerfTimer.start(name); }
  }
}
