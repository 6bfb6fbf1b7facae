/*
 * A resource source tied to a named class loader: it finds one or all URLs for a resource name,
 * maps names, and receives change and destroy callbacks.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ResourceSource;

public interface LoaderResourceSource extends ResourceSource {

  String getName();

  ClassLoader getClassLoader();

  URL getResourceUrl(String resourceName);

  Enumeration getResourceUrls(String resourceName);

  String getMappedResourceName(String resourceName);

  /**
   * Callbacks; RuntimeResourceSource reacts only to onChange.
   */
  void onChange();

  void onDestroy();
}
