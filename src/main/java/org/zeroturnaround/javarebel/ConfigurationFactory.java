/*
 * Returns one ConfigurationImpl, created at class initialization and shared by every caller.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ConfigurationImpl;

public class ConfigurationFactory {
  private static final Configuration instance = new ConfigurationImpl();

  public static Configuration getInstance() {
    return instance;
  }
}
