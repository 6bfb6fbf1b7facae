package com.talnolio.javarebel;

/**
 * The arguments of "java -jar": without any, Install writes the bootstrap JAR; anything else only
 * gets the usage.
 */
public class CommandLineHandler {
  public static boolean handle(String[] args) {
    if (args == null || args.length == 0) return false;
    System.out.println("Usage: java [-Drebel.bootstrap=<file>] -jar " + NativeFlags.getJarBaseName() + ".jar");
    System.out.println("Writes " + NativeFlags.getJarBaseName() + "-bootstrap.jar, the JDK classes the agent changes, for this Java version.");
    return true;
  }
}
