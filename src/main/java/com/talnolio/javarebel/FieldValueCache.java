/*
 * Attaches named values to objects in a weak map, so an object's values go once it is otherwise
 * unreachable. Targets are matched by equals and hashCode. Both methods lock the class because
 * WeakHashMap is not synchronized.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Named values attached to objects without keeping the objects alive.
 */
public class FieldValueCache
{
  private static final Map values = new WeakHashMap();

  public static synchronized void setCachedFieldValue(Object target, String key, Object value)
  {
    Map fields = (Map) values.get(target);
    if (fields == null) {
      fields = new HashMap();
      values.put(target, fields);
    }
    fields.put(key, value);
  }

  public static synchronized Object getCachedFieldValue(Object target, String key)
  {
    Map fields = (Map) values.get(target);
    return fields == null ? null : fields.get(key);
  }
}
