/*
 * One shared RequestIntegration that passes each request callback on to its listeners, in the
 * order they were added.
 */
package org.zeroturnaround.javarebel;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegrationFactory {

  private static final RequestIntegration instance = new RequestIntegration() {
    // Copy-on-write lets listeners be added while requests are iterating, without locking; each
    // loop sees the list as it stood when the loop began.
    private final List listeners = new CopyOnWriteArrayList();

    public void addRequestListener(RequestListener listener) {
      listeners.add(listener);
    }

    public boolean rawRequest(Object filterChain, Object request, Object response) {
      boolean handled = false;
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        // |= calls every listener even after one returns true; the result is true if any listener
        // returned true, and false when there are no listeners.
        handled |= ((RequestListener) it.next()).rawRequest(filterChain, request, response);
      }
      return handled;
    }

    public void beforeRequest() {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((RequestListener) it.next()).beforeRequest();
      }
    }

    public void requestFinally() {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        ((RequestListener) it.next()).requestFinally();
      }
    }
  };

  public static RequestIntegration getInstance() {
    return instance;
  }
}
