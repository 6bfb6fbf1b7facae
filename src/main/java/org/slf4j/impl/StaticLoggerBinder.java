package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds the bundled SLF4J to the agent's own log: each logger writes to the AgentLog category of
 * its name (see AgentLogAdapter).
 */
public class StaticLoggerBinder implements LoggerFactoryBinder, ILoggerFactory {
  public static String REQUESTED_API_VERSION = "1.6.99";

  private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

  public static StaticLoggerBinder getSingleton() {
    return SINGLETON;
  }

  public ILoggerFactory getLoggerFactory() {
    return this;
  }

  public String getLoggerFactoryClassStr() {
    return StaticLoggerBinder.class.getName();
  }

  public Logger getLogger(String name) {
    return new AgentLogAdapter(name);
  }
}
