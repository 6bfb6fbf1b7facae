/*
 * Reads a resource's last-modification time inside AccessController.doPrivileged;
 * ResourceTracker.readLastModified uses it only when a security manager is installed and unboxes
 * the returned Long.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

class LastModifiedAction implements PrivilegedAction {
  final ResourceTracker owner;
  final Resource resource;

  LastModifiedAction(ResourceTracker owner, Resource resource) {
    this.owner = owner;
    this.resource = resource;
  }

  public Long getLastModified() {
    return TimestampUtil.valueOf(resource.lastModified());
  }

  public Object run() {
    return getLastModified();
  }
}
