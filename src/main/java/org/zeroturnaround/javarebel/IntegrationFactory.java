/*
 * Returns one SDKIntegrationImpl, created at class initialization and shared by every caller.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKIntegrationImpl;

public class IntegrationFactory {
  private static final Integration instance = new SDKIntegrationImpl();

  public static Integration getInstance() {
    return instance;
  }
}
