package com.talnolio.javarebel;

/**
 * Each cache entry contains information where class bytes are stored in file.
 */
class CacheEntry {
  /**
   * Byte offset and length of one entry within the cache file.
   */
  int offset;
  int length;

  CacheEntry(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }
}
