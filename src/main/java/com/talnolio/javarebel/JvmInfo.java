package com.talnolio.javarebel;

/**
 * JVM_ID names the Java installation that writes the log, so that logs of other JVMs sharing the
 * agent's home are told apart.
 */
public final class JvmInfo
{
  public static final String JVM_ID = HashUtil.hash(System.getProperty("java.home"));
}
