package org.zeroturnaround.javarebel;

import java.util.List;

public interface RequestInfoManager {

  /**
   * The request handled on the current thread, or null.
   */
  RequestData getCurrentRequest();

  List getAllRequests();
}
