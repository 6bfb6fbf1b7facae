/*
 * Reads a resource's full contents inside AccessController.doPrivileged; ResourceTracker.readBytes
 * takes this path only when a security manager is installed and casts the result of run back to
 * byte[].
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

class ResourceBytesAction implements PrivilegedAction {
  final ResourceTracker owner;
  final Resource resource;

  ResourceBytesAction(ResourceTracker owner, Resource resource) {
    this.owner = owner;
    this.resource = resource;
  }

  public byte[] readBytes() {
    return resource.getBytes();
  }

  public Object run() {
    return readBytes();
  }
}
