/*
 * Stores processed class bytes in a file under the agent home directory, handing out sequential
 * indexes that get later maps back to file offsets, with an in-memory map checked first. The file
 * is opened during class initialization through a privileged action; if that fails the channel
 * stays null, so put returns -1 and get returns null. A shutdown hook closes and deletes the file.
 * put reserves an offset under entriesLock and writes outside it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class cache. Saves transformed bytecode into a temp file.
 */
class ClassCache {

  private final static AgentLog log = AgentLog.getInstance("Core");

  /**
   * Next free byte in the file; each put advances it by the length of the stored bytes.
   */
  private static int nextOffset = 0;
  private static List entries = new ArrayList();
  private static Object entriesLock = new Object();

  private static FileChannel channel;

  static {
    // Runs before cache below is assigned, so the opening path must not touch cache; log above is
    // already set.
    AccessController.doPrivileged(new CacheInitAction());
  }
  
  private static final Map cache = Collections.synchronizedMap(new LruCache(10));
  
  private static void openCacheFile() {
    try {
      File cacheFile = new File(RebelHome.getHomeDir(), "trans.tmp");
      RandomAccessFile defaultFile = new RandomAccessFile(cacheFile, "rw");
      channel = defaultFile.getChannel();
      // tryLock returns null when another process holds the lock on trans.tmp; this process then
      // falls back to a uniquely named temp file in the same directory.
      FileLock lock = channel.tryLock();
      if (lock != null)
      {
        // Truncating discards any earlier content, since offsets restart at 0.
        channel.truncate(0);
        registerShutdownHook(cacheFile, defaultFile);
      }
      else
      {
        defaultFile.close();
        cacheFile = File.createTempFile("trans", ".tmp", RebelHome.getHomeDir());
        RandomAccessFile file = new RandomAccessFile(cacheFile, "rw");
        channel = file.getChannel();
        channel.truncate(0);
        registerShutdownHook(cacheFile, file);
      }
    } catch (Throwable e) {
      // If channel stays null here, put returns -1 and get returns null from then on.
      log.errorEcho("Failed to create class cache", e);
    }
  }

  private static void registerShutdownHook(File cacheFile, RandomAccessFile file) {
    Runtime.getRuntime().addShutdownHook(new CacheCloser(file, cacheFile));
  }

  /**
   * Puts the specified class bytes to cache and returns their index.
   */
  public static int put(byte[] bytes) {
    if (channel == null /* ClassCache failed */) {
      return -1;
    }
    
    PerfTimer t = PerfTimer.start("tcc#put");
    
    try {
      int result = -1;
      
      CacheEntry entry;
      // Offset and index are reserved together under the lock, so concurrent puts write disjoint
      // regions: a 100-byte put gets offset 0 and index 0, a following 50-byte put gets offset 100
      // and index 1, leaving nextOffset at 150.
      synchronized (entriesLock) {
        int length = bytes.length;
        int offset = nextOffset;
        nextOffset = nextOffset + length;
        entry = new CacheEntry(offset, length);
        result = entries.size();
        entries.add(entry);
        cache.put(CacheKeys.valueOf(result), bytes);
      }

      // A failed write is logged, and -1 is returned: nothing is stored at the index.
      try {
        // Positional write outside the lock; it does not move the channel position.
        channel.write(ByteBuffer.wrap(bytes), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
        return -1;
      }
      
      return result;
    } finally {
      if (t != null) t.stop();
    }
  }

  /**
   * Gets cached class bytes from file.
   * 
   * @param index the index of class bytes to retrieva.
   */
  public static byte[] get(int index) {
    if (channel == null /* ClassCache failed */
        || index == -1 /* not cached */) {
      return null;
    }

    PerfTimer t = PerfTimer.start("tcc#get");

    try {
      // A map hit skips the file read; otherwise the entry's offset and length drive a positional
      // read.
      byte[] bytes = (byte[]) cache.get(CacheKeys.valueOf(index));
      
      if (bytes != null) {
        return bytes;
      }
      
      CacheEntry entry;
      synchronized (entriesLock) {
        // An index outside the entries list makes this lookup throw.
        entry = (CacheEntry) entries.get(index);
      }

      bytes = new byte[entry.length];

      try {
        channel.read(ByteBuffer.wrap(bytes), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
        return null;
      }

      return bytes;
    } finally {
      if (t != null) t.stop();
    }    
  }
  
  static void init() {
    openCacheFile();
  }

  static FileChannel getChannel() {
    return channel;
  }

  static FileChannel setChannel(FileChannel channel) {
    ClassCache.channel = channel;
    return channel;
  }

}
