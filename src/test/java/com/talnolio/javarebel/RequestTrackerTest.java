/*
 * Drives the request integration with a plain object shaped like a servlet request and checks what
 * the request info manager records. A request is current between rawRequest and requestFinally and
 * no longer current afterwards. A request to the toolbar path never becomes current. Across the
 * test the count of all requests grows by one, for the first request alone.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RequestInfoManager;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

class RequestTrackerTest {

  /** The accessors a servlet request has, as RequestWrapper reads them. */
  public static class Request {
    private final String uri;

    Request(String uri) {
      this.uri = uri;
    }

    public String getMethod() { return "GET"; }
    public String getRequestURI() { return uri; }
    public String getContextPath() { return "/app"; }
    public String getRemoteAddr() { return "127.0.0.1"; }
    public String getHeader(String name) { return "test"; }
    public Object getAttribute(String name) { return null; }
  }

  @Test
  void containerRequestIsTrackedUntilFinished() {
    RequestInfoManager tracker = RequestInfoManagerFactory.getInstance();
    RequestIntegration container = RequestIntegrationFactory.getInstance();
    // The managers come from shared factories, so only the growth from this starting count is
    // checked.
    int before = tracker.getAllRequests().size();

    // Only the request object matters here; the other two arguments are null.
    container.rawRequest(null, new Request("/app/index.html"), null);
    assertEquals("/app/index.html", tracker.getCurrentRequest().getUrl());
    container.requestFinally();
    assertNull(tracker.getCurrentRequest());

    // the toolbar's own requests are not tracked
    container.rawRequest(null, new Request("/app/a65f4bf22bdd793dca6963ffe7fa0c62/toolbar"), null);
    // The toolbar request is not made current even though requestFinally has not been called for
    // it.
    assertNull(tracker.getCurrentRequest());
    // Two requests were made, but only the first adds to the list.
    assertEquals(before + 1, tracker.getAllRequests().size());
  }
}
