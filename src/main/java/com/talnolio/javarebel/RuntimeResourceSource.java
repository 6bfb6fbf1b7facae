/*
 * Resource source for one runtime that answers only a single name, the runtime's locator name plus
 * ".class", with the template class file as seen by the runtime's loader; any other name gives
 * null. Mapped names come from ClassLookup, and onChange makes the runtime recheck its class
 * resources.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

class RuntimeResourceSource
  implements LoaderResourceSource {

  final RebelRuntime runtime;
  RuntimeResourceSource(RebelRuntime runtime) {
    this.runtime = runtime;
  }

  public ClassLoader getClassLoader() {
    return this.runtime.getClassLoader();
  }

  public String getName() {
    return this.runtime.getRuntimeName();
  }

  private URL getOwnClassResource() {
    ClassLoader loader = getClassLoader();
    StringBuffer sb = new StringBuffer();
    // The array type's component is the template class. It is cached in a static field shared by
    // all instances, and each write stores the same class.
    Class cls = cachedComponentClass;
    if (cls == null) {
      cls = RebelLocatorTemplate[].class.getComponentType();
      cachedComponentClass = cls;
    }
    sb.append(cls.getName().replace('.', '/'));
    sb.append(".class");
    // Resolved through the runtime's loader, so the result depends on that loader seeing the
    // template class and may be null.
    return loader.getResource(sb.toString());
  }

  public URL getResourceUrl(String resourceName) {
    if(resourceName.equals(this.runtime.getLocatorName()+".class"))
      return getOwnClassResource();
    else
      return null;
  }

  public Enumeration getResourceUrls(String resourceName) {
    // A single-element enumeration, whose element may be null.
    if(resourceName.equals(this.runtime.getLocatorName()+".class"))
      return ResourceLookupUtil.toEnumeration(new URL[] { getOwnClassResource() });
    else
      return null;
  }

  public Resource getLocalResource(String resourceName) {
    return ResourceUtil.asResource(getResourceUrl(resourceName));
  }

  public Resource[] getLocalResources(String resourceName) {
    return ResourceUtil.asResources(getResourceUrls(resourceName));
  }

  public String getMappedResourceName(String resourceName) {
    ClassLookupResult found = ClassLookup.findMapped(this.runtime, resourceName);
    // Names without a mapping are returned unchanged.
    if(found != null)
      return found.getMappedName();
    else
      return resourceName;
  }

  public void onChange() {
    this.runtime.updateClassResources();
  }

  /**
   * Nothing is released on destroy.
   */
  public void onDestroy() {
  }

  static Class cachedComponentClass;
}
