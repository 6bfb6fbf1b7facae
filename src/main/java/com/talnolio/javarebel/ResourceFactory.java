/*
 * Wraps class bytes that a loader defines into in-memory Resource objects, each labelled with its
 * file name and the loader's name.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * In-memory resources, for classes a loader defines from bytes.
 */
class ResourceFactory {
  private final String loaderName;

  ResourceFactory(String loaderName) {
    this.loaderName = loaderName;
  }

  Resource create(final String fileName, final byte[] content) {
    // Read once here, so lastModified stays at the creation time and the resource never looks
    // changed afterwards.
    final long created = System.currentTimeMillis();
    return new Resource() {
      public byte[] getBytes() {
        // Returns the caller's array itself, not a copy, so later changes to that array show here.
        return content;
      }

      public long lastModified() {
        return created;
      }

      public URL toURL() {
        return null;
      }

      public String toString() {
        return fileName + " defined in " + loaderName;
      }
    };
  }
}
