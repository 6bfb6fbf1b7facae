/*
 * Tracks whether one resource has changed since it was last seen, either from file events or by
 * polling its modification time. When native file listening is enabled and the resource maps to an
 * existing file, a FileChangeListener writes changedTime and isModified compares it with
 * lastModified; otherwise isModified reads the timestamp on each call. Timestamp and byte reads go
 * through doPrivileged actions when a security manager is installed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.security.AccessController;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Encapsulates resource and it's timestamp.
 */
class ResourceTracker {
  
  /**
   * this field is updated from the file listener
   */
  volatile long changedTime;

  /**
   * Last modification time to resource
   */
  volatile long lastModified;

  /**
   * this part is guarded by 'this':
   */
  Resource resource;
  
  /**
   * A non-null listener puts isModified in listener mode; null means polling, including after
   * refresh or when no file was found.
   */
  FileEventListener fileListener;

  ResourceTracker(Resource resource) {
    this.resource = resource;
    // The starting timestamp is read before any listener exists, so isModified reports only
    // changes made after construction.
    this.lastModified = readLastModified();
    
    if (NativeFlags.isFileListenerEnabled()) {
      addListener();
    } 
  }

  synchronized Resource getResource() {
    return resource;
  }
  
  synchronized void setResource(Resource resource) {
    this.resource = resource;
    if (NativeFlags.isFileListenerEnabled()) {
      reattachListener();
    }
  }

  long readLastModified() {
    Resource r = getResource();
    if (System.getSecurityManager() == null) {
      return r.lastModified();
    } else {
      Long result = (Long)AccessController.doPrivileged(new LastModifiedAction(this, r));
      return result.longValue();
    }
  }
  
  byte[] readBytes() {
    Resource r = getResource();
    if (System.getSecurityManager() == null) {
      return r.getBytes();
    } else {
      return (byte[])AccessController.doPrivileged(new ResourceBytesAction(this, r));
    }
  }
  
  boolean isModified() {
    if (fileListener != null) {
      // changedTime stays 0 until the first event and is set back to 0 on removal, so both cases
      // report no change.
      if (changedTime == 0) {
        // could not touch resouce
        return false;
      }
      // Example: lastModified 1000 and an event sets changedTime to 2000, so this returns true and
      // stores 2000; the next call returns false until another event arrives.
      if (changedTime != lastModified) {
        lastModified = changedTime;
        return true;
      }
      return false;
    } else {
      PerfTimer timer = PerfTimer.start("isModified");
      try {
        long lm = readLastModified();
        // A zero keeps the stored value, so a resource that returns with its old time is not
        // reported.
        if (lm == 0) {
          // could not touch resouce
          return false;
        } else if (lm != lastModified) {
          lastModified = lm;
          return true;
        } else {
          return false;
        }
      } finally {
        // The timer is stopped only when start returned one.
        if (timer != null) {
          timer.stop();
        }
      }
    }
  }

  void refresh() {
    // Removing the listener sets fileListener to null, so later isModified calls poll instead.
    if (NativeFlags.isFileListenerEnabled()) {
      removeListener();
    }
  }

  private void addListener() {
    URL url = resource.toURL();
    if (url == null) {
      return;
    }
    if (ResourceUtils.isJarURL(url)) {
      // For a jar entry the listener watches the jar file itself, so any change to the archive
      // updates changedTime.
      url = ResourceUtils.extractJarFileURL(url);
    }
    
    File file = ResourceUtils.getFile(url);
    // A missing file leaves fileListener null, so this tracker polls.
    if (!file.exists()) {
      return;
    }
    
    fileListener = new FileChangeListener(this);
    ResourceIntegrationFactory.getInstance().addFileListener(file, fileListener);
  }
  
  private void removeListener() {
    ResourceIntegrationFactory.getInstance().removeFileListener(fileListener);
    fileListener = null;
  }
  
  private void reattachListener() {
    removeListener();
    addListener();
  }
 
}
