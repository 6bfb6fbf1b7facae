package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * A resource's content as read once, kept per URL by ResourceSourceManager.
 */
public class CachedResource {
  private final byte[] bytes;
  private final long lastModified;

  public CachedResource(Resource resource) {
    this.lastModified = resource.lastModified();
    this.bytes = resource.getBytes();
  }

  public byte[] getBytes() {
    return bytes;
  }

  public long lastModified() {
    return lastModified;
  }
}
