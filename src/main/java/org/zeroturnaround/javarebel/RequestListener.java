package org.zeroturnaround.javarebel;

/**
 * Hooks around a request handled by a servlet container.
 */
public interface RequestListener {

  /**
   * Called with the container's filter chain, request and response; true means the listener
   * answered the request itself.
   */
  boolean rawRequest(Object filterChain, Object request, Object response);

  void beforeRequest();

  void requestFinally();
}
