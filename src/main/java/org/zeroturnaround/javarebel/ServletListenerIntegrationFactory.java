package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServletListenerIntegrationFactory {

  private static final ServletListenerIntegration instance = new ServletListenerIntegration() {
    // Entries of {context, path or null, listener}.
    private final List entries = new ArrayList();

    public synchronized void addResourceListener(RebelServletContext ctx, ResourceEventListener listener) {
      addResourceListener(ctx, null, listener);
    }

    public synchronized void addResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {
      entries.add(new Object[] { ctx, path, listener });
    }

    public void removeResourceListener(RebelServletContext ctx, ResourceEventListener listener) {
      remove(ctx, null, listener, false);
    }

    public void removeResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {
      remove(ctx, path, listener, true);
    }

    public void removeResourceListener(ResourceEventListener listener) {
      remove(null, null, listener, false);
    }

    private synchronized void remove(RebelServletContext ctx, String path, ResourceEventListener listener, boolean byPath) {
      for (Iterator it = entries.iterator(); it.hasNext();) {
        Object[] e = (Object[]) it.next();
        if (e[2] == listener && (ctx == null || e[0] == ctx) && (!byPath || path.equals(e[1]))) {
          it.remove();
        }
      }
    }
  };

  public static ServletListenerIntegration getInstance() {
    return instance;
  }
}
