package com.talnolio.javarebel;

/**
 * The log of licence and usage reporting, a category of the agent log.
 */
public class ReportingLog {
  private static final AgentLog LOG = AgentLog.getInstance("Reporting");

  public static void log(String line) {
    LOG.info(line);
  }
}
