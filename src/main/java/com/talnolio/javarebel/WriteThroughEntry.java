package com.talnolio.javarebel;

import java.util.AbstractMap.SimpleEntry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map entry whose setValue also writes the new value through to the
 * backing map. Null values are rejected.
 */
final class WriteThroughEntry extends SimpleEntry
{
  private final ConcurrentHashMap map;
  
  WriteThroughEntry(ConcurrentHashMap map, Object key, Object value)
  {
    super(key, value);
    this.map = map;
  }
  
  public Object setValue(Object value)
  {
    if (value == null)
      throw new NullPointerException();
    // Null is rejected before the entry or the map changes; the value returned is the entry's old
    // one.
    Object oldValue = super.setValue(value);
    map.put(getKey(), value);
    return oldValue;
  }
}
