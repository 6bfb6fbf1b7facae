package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.RequestTracker;

public class RequestInfoManagerFactory {

  private static RequestInfoManager instance;

  /**
   * The tracker is created on first use and registers itself as a request listener.
   */
  public static synchronized RequestInfoManager getInstance() {
    if (instance == null) {
      instance = new RequestTracker();
    }
    return instance;
  }
}
