/*
 * Holds one request's details, fixed by the constructor, and its timing: start is taken at
 * construction and end is set later.
 */
package org.zeroturnaround.javarebel;

/**
 * One HTTP request seen by the request listeners.
 */
public class RequestData {
  private final String id;
  private final String method;
  private final String requestUri;
  private final String contextPath;
  private final String remoteAddr;
  private final String userAgent;
  private final String toolbarSessionId;
  /**
   * Start time in epoch milliseconds, taken when the object is built.
   */
  private final long start = System.currentTimeMillis();
  /**
   * volatile, so an end set on one thread is seen on others; it stays 0 until setEnd is called.
   */
  private volatile long end;

  public RequestData(String id, String method, String requestUri, String contextPath,
      String remoteAddr, String userAgent, String toolbarSessionId) {
    this.id = id;
    this.method = method;
    this.requestUri = requestUri;
    this.contextPath = contextPath;
    this.remoteAddr = remoteAddr;
    this.userAgent = userAgent;
    this.toolbarSessionId = toolbarSessionId;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the requestUri passed to the constructor.
   */
  public String getUrl() {
    return requestUri;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public String toString() {
    return "#" + id + " " + method + " " + requestUri;
  }
}
