/*
 * Listens for incoming HTTP requests through the request integration and records a RequestData for
 * each request that is not a toolbar request. The request being served on the current thread is
 * held in a ThreadLocal from rawRequest until requestFinally, which stamps its end time and clears
 * it. Every recorded request also stays in a shared list.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManager;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class RequestTracker implements RequestInfoManager, RequestListener {
  
  protected static final Logger LOG = LoggerFactory.getLogger("Toolbar");

  /**
   * Requests are only ever appended here; getAllRequests returns a snapshot copy.
   */
  private List requests = Collections.synchronizedList(new ArrayList());

  private ThreadLocal currentRequest = new ThreadLocal();
  private final IdGenerator idGenerator = new IdGenerator();
  
  public RequestTracker() {
    RequestIntegrationFactory.getInstance().addRequestListener(this);
  }

  /**
   * Always returns false. Any failure is logged and swallowed, which leaves this thread with no
   * current request.
   */
  public boolean rawRequest(Object filterChain, Object httpRequest, Object httpResponse) {
    try {
      LOG.info(new StringBuffer().append("new request - ").append(httpRequest).toString());

      RequestData requestData = createRequestData(new RequestWrapper(httpRequest));
      LOG.info(new StringBuffer().append("url: ").append(requestData.getUrl()).toString());

      // Toolbar requests are neither stored nor made current, so requestFinally later finds null
      // for them.
      if (!isToolbarRequest(requestData)) {
        LOG.debug(new StringBuffer().append("Adding request #").append(requestData.getId()).toString());

        LOG.debug(new StringBuffer().append("Thread: ").append(ThreadNames.describe(Thread.currentThread())).toString());
        requests.add(requestData);
        currentRequest.set(requestData);
      }
    } catch (Exception e) {
      LOG.error(e);
    }
    return false;
  }

  public void beforeRequest() {

  }

  /**
   * Clearing the thread-local keeps a pooled thread from carrying this request into the next one
   * it serves.
   */
  public void requestFinally() {
    RequestData data = (RequestData) currentRequest.get();
    if (data != null) {
      LOG.info(new StringBuffer().append("Finishing up with request #").append(data.getId()).toString());

      data.setEnd(System.currentTimeMillis());
      currentRequest.set(null);
    }
    else {
      LOG.debug("It was probably a toolbar request");
    }
  }

  private RequestData createRequestData(RequestWrapper wrapper) {
    LOG.debug("Creating RequestData");
    // The id is the generator's value after adding 1, written as a decimal string.
    String id = String.valueOf(idGenerator.addAndGet(1));
    LOG.debug(new StringBuffer().append("Request id is gonna be ").append(id).toString());
    return new RequestData(id, wrapper.getRequestMethod(), wrapper.getRequestUri(),
        wrapper.getContextPath(), wrapper.getRemoteAddr(), wrapper.getHeader("User-Agent"), wrapper.getAttribute("__jrDevToolbarSessionId"));
  }

  private boolean isToolbarRequest(RequestData data) {
    // True when UrlFilter matches the URL against the fixed token.
    return UrlFilter.matches(data.getUrl(), "a65f4bf22bdd793dca6963ffe7fa0c62");
  }

  public RequestData getCurrentRequest() {
    return ((RequestData) currentRequest.get());
  }

  public List getAllRequests() {
    return new ArrayList(requests);
  }

}
