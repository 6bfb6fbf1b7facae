/*
 * Collects, for each liverebel.xml resource found, its URL, the directory URL that holds it, and
 * the application id parsed from it, exposing each list as a fresh array in insertion order.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.util.LiveRebelXml;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

public class LiveRebelSources {
  public final List urls = new ArrayList();
  public final List rootUrls = new ArrayList();
  public final List applicationIds = new ArrayList();

  /**
   * The URL is always recorded; for file:/app/WEB-INF/classes/liverebel.xml the root is
   * file:/app/WEB-INF/classes/. A URL with another ending only logs an error but its id is still
   * added, while a native-mode file under WEB-INF/lib returns before its id is added.
   */
  void add(Resource liverebelXmlResource, LiveRebelXml liverebelXml) {
    URL resourceURL = liverebelXmlResource.toURL();
    urls.add(resourceURL);
    String liverebelXmlUrl = resourceURL.toString();
    if (!liverebelXmlUrl.endsWith("liverebel.xml")) {
      LiveRebelXmlReader.getLogger().error("Failed:", new IllegalStateException(new StringBuffer().append("Invalid URL for liverebel.xml: ").append(liverebelXmlUrl).toString()));
    } else {
      if (NativeFlags.isNativeEnabled() && LiveRebelXmlReader.isInWebInfLib(liverebelXmlUrl)) {
        LiveRebelXmlReader.getLogger().info("Ignoring native root URL: {}", liverebelXmlUrl);
        return;
      }
      String webInfClasses = liverebelXmlUrl.substring(0, liverebelXmlUrl.length() - "liverebel.xml".length());
      LiveRebelXmlReader.getLogger().info("Native root URL found: {}", webInfClasses);
      rootUrls.add(webInfClasses);
    }
    // An empty file arrives as null and adds no id.
    if (liverebelXml != null) {
      applicationIds.add(liverebelXml.getApplicationId());
    }
  }

  public boolean hasRootUrls() {
    return !rootUrls.isEmpty();
  }

  public URL[] getUrls() {
    return (URL[]) urls.toArray(new URL[urls.size()]);
  }

  public String[] getRootUrls() {
    return (String[]) rootUrls.toArray(new String[rootUrls.size()]);
  }

  public String[] getApplicationIds() {
    return (String[]) applicationIds.toArray(new String[applicationIds.size()]);
  }
}
