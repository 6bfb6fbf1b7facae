/*
 * Keeps, for each servlet context, an ordered list of extra sources (additional contexts under a
 * prefix, and additional root directories) and builds a WebSource from them on request. A context
 * must be registered first: additions for an unregistered context are dropped without notice. The
 * map has weak keys, so a context that is no longer reachable loses its entry. getSource puts the
 * additions first, in the order they were added, and the context's own resources last.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Web sources of servlet contexts when the context registry is not used: the additional roots and
 * contexts registered for a context, in order, then the context's own resources.
 */
public class FallbackWebSources {

  // context -> list of {prefix, VirtualSource, additional context or null}
  private static final Map additions = Collections.synchronizedMap(new WeakHashMap());

  public static void register(RebelServletContext ctx) {
    // Registering again replaces the list and drops any earlier additions.
    additions.put(ctx, new ArrayList());
  }

  public static void unregister(RebelServletContext ctx) {
    additions.remove(ctx);
  }

  public static void addAdditionalContext(RebelServletContext ctx, RebelServletContext extra, String prefix) {
    add(ctx, new Object[] { prefix, new ServletContextSource(extra), extra });
  }

  public static void addAdditionalRoot(RebelServletContext ctx, URL root) {
    try {
      add(ctx, new Object[] { "", new WarDirSource(new File(root.toURI())), null });
    } catch (URISyntaxException e) {
      // The URISyntaxException from root.toURI() is reported as an illegal argument, keeping only
      // its text.
      throw new IllegalArgumentException(e.toString());
    }
  }

  public static void removeAdditionalContext(RebelServletContext ctx, RebelServletContext extra) {
    List list = (List) additions.get(ctx);
    if (list != null) {
      synchronized (list) {
        // Walks backwards so that removing an entry does not shift entries not yet checked. Every
        // entry whose context is the same object as extra is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
          if (((Object[]) list.get(i))[2] == extra) {
            list.remove(i);
          }
        }
      }
    }
  }

  private static void add(RebelServletContext ctx, Object[] addition) {
    List list = (List) additions.get(ctx);
    if (list != null) {
      synchronized (list) {
        list.add(addition);
      }
    }
  }

  public static WebSource getSource(RebelServletContext ctx) {
    // A registered context with no additions also gets null.
    if (!hasSource(ctx)) {
      return null;
    }
    List list = (List) additions.get(ctx);
    WebSource source = new WebSource();
    synchronized (list) {
      for (int i = 0; i < list.size(); i++) {
        Object[] addition = (Object[]) list.get(i);
        source.add((String) addition[0], (VirtualSource) addition[1]);
      }
    }
    source.add("", new ServletContextSource(ctx));
    return source;
  }

  public static boolean hasSource(RebelServletContext ctx) {
    List list = (List) additions.get(ctx);
    return list != null && !list.isEmpty();
  }
}
