package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry beyond maxSize entries.
 */
public class LruCache extends LinkedHashMap
{
  private final int maxSize;

  public LruCache(int maxSize)
  {
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  protected boolean removeEldestEntry(Map.Entry eldest)
  {
    return size() > maxSize;
  }
}
