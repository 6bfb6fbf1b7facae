/*
 * Stores entries in a HashMap keyed by Key wrappers: weak references that hash by identityHashCode
 * and are equal when they point at the same live object. Keys given to put are registered with a
 * reference queue. Every public operation first drains that queue and removes the entries whose
 * keys were collected.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity (==). Not synchronized.
 */
public class WeakIdentityHashMap extends AbstractMap {
  private final Map map = new HashMap();
  private final ReferenceQueue queue = new ReferenceQueue();

  private static final class Key extends WeakReference {
    private final int hash;

    Key(Object key, ReferenceQueue q) {
      super(key, q);
      // The hash is taken while the referent is live. The entry then stays in its bucket after the
      // referent is cleared, so expunge can still find it there.
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      Object k = get();
      // A cleared Key equals only itself. A lookup therefore never matches a dead entry, while
      // expunge still removes it by passing that very Key object.
      return k != null && o instanceof Key && ((Key) o).get() == k;
    }
  }

  private void expunge() {
    Object ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  public Object get(Object key) {
    expunge();
    // Lookup keys are made without the queue, so they are never enqueued and never cause a
    // removal.
    return map.get(new Key(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  public Object put(Object key, Object value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  public Object remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  public int size() {
    expunge();
    return map.size();
  }

  /** A snapshot of the live entries. */
  public Set entrySet() {
    expunge();
    Set result = new HashSet();
    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      Object k = ((Key) e.getKey()).get();
      // Keys cleared after the drain above are left out of the snapshot.
      if (k != null) result.add(new SimpleImmutableEntry(k, e.getValue()));
    }
    return result;
  }
}
