/*
 * Creates the ServletIntegrationImpl lazily, on the first getInstance call; synchronized makes
 * concurrent first calls create a single instance.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ServletIntegrationImpl;

public class ServletIntegrationFactory {

  private static ServletIntegration instance;

  public static synchronized ServletIntegration getInstance() {
    if (instance == null) {
      instance = new ServletIntegrationImpl();
    }
    return instance;
  }
}
