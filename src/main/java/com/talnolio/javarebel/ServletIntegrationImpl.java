/*
 * Serves servlet resource calls by routing each call on a RebelServletContext to one of two
 * stores, chosen per call by FeatureFlags.useContextRegistry: ServletContextRegistry or
 * FallbackWebSources. Lookups fetch the context's WebSource and return null when none is
 * registered. The transparent methods call the container's own context between ThreadGuard.enter
 * and exit. While the guard is active, the replacement checks report false. Listener calls go to
 * the ServletListenerIntegration obtained at construction.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletListenerIntegration;
import org.zeroturnaround.javarebel.ServletListenerIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class ServletIntegrationImpl implements ServletIntegration {

  /**
   * Fetched once in the constructor, and every listener method passes its arguments to it
   * unchanged.
   */
  private final ServletListenerIntegration listenerIntegration;

  public ServletIntegrationImpl() {
    listenerIntegration = ServletListenerIntegrationFactory.getInstance();
  }

  public void registerServletContext(RebelServletContext pCtx) {
    // RequestCountingUtil.register runs after either branch, so request counting does not depend
    // on which store is used.
    if (FeatureFlags.useContextRegistry()) {
      ServletContextRegistry.registerServletContext(pCtx);
    } else {
      FallbackWebSources.register(pCtx);
    }
    RequestCountingUtil.register(pCtx);
  }

  public void unregisterServletContext(RebelServletContext pCtx) {
    // The store is chosen by the flag's current value, so if the flag changed since registration,
    // the context is removed from the other store.
    if (FeatureFlags.useContextRegistry()) {
      ServletContextRegistry.unregisterServletContext(pCtx);
    } else {
      FallbackWebSources.unregister(pCtx);
    }
    RequestCountingUtil.unregister(pCtx);
  }

  public void registerAdditionalWebResources(RebelServletContext pCtx, RebelServletContext pAdditionalResourceCtx, String pPrefix) {
    // Additional web resources are kept only by the fallback store. With the registry on, these
    // three methods do nothing.
    if (!FeatureFlags.useContextRegistry()) {
      FallbackWebSources.addAdditionalContext(pCtx, pAdditionalResourceCtx, pPrefix);
    }
  }

  public void registerAdditionalWebResources(RebelServletContext pCtx, URL pAdditionalResourceRoot) {
    if (!FeatureFlags.useContextRegistry()) {
      FallbackWebSources.addAdditionalRoot(pCtx, pAdditionalResourceRoot);
    }
  }

  public void unregisterAdditionalWebResources(RebelServletContext pCtx, RebelServletContext pResourceCtx) {
    if (!FeatureFlags.useContextRegistry()) {
      FallbackWebSources.removeAdditionalContext(pCtx, pResourceCtx);
    }
  }

  private WebSource sourceFor(RebelServletContext pCtx) {
    // The flag is read on every call, so each lookup follows its current value.
    if(FeatureFlags.useContextRegistry()) {
      return ServletContextRegistry.getSource(pCtx);
    } else {
      return FallbackWebSources.getSource(pCtx);
    }
  }

  public URL[] getRebelURLs(RebelServletContext pCtx) {
    // Passing false converts every source, patterned or not. A context without sources yields null
    // rather than an empty array.
    return RebelSourceUrls.toUrls(getRebelSources(pCtx), false);
  }

  public RebelSource[] getRebelSources(RebelServletContext pCtx) {
    final WebSource s = sourceFor(pCtx);
    if(s == null) return null;
    return s.getSources();
  }

  public boolean hasReplacedResources(RebelServletContext pCtx) {
    // While ThreadGuard is active, the context is reported as having no replaced resources, so a
    // transparent call does not see its own replacements.
    if(ThreadGuard.isActive()) return false;

    if(FeatureFlags.useContextRegistry()) {
      return ServletContextRegistry.hasSource(pCtx);
    } else {
      return FallbackWebSources.hasSource(pCtx);
    }
  }

  public boolean isResourceReplaced(RebelServletContext pCtx, String pResourcePath) {
    if(ThreadGuard.isActive()) return false;
    // web.xml is never reported as replaced
    if("/WEB-INF/web.xml".equals(pResourcePath)) return false;

    // Apart from web.xml, the answer depends only on the context: pResourcePath is not consulted,
    // so any other path gives the same result as hasReplacedResources.
    if(FeatureFlags.useContextRegistry()) {
      return ServletContextRegistry.hasSource(pCtx);
    } else {
      return FallbackWebSources.hasSource(pCtx);
    }
  }

  public URL getResource(RebelServletContext pCtx, String pResourcePath) throws MalformedURLException {
    final WebSource s = sourceFor(pCtx);
    if(s == null) return null;
    return s.getResource(pResourcePath);
  }

  public InputStream getResourceAsStream(RebelServletContext pCtx, String pResourcePath) {
    final WebSource s = sourceFor(pCtx);
    if(s == null) return null;
    return s.getResourceAsStream(pResourcePath);
  }

  public Set getResourcePaths(RebelServletContext pCtx, String pResourcePath) {
    final WebSource s = sourceFor(pCtx);
    if(s == null) return null;
    return s.getResourcePaths(pResourcePath);
  }


  public String getRealPath(RebelServletContext pCtx, String pPath) {
    final WebSource s = sourceFor(pCtx);
    // A missing source is logged under Core-SDK before returning null, whereas the other lookups
    // return null silently.
    if(s == null) {
      LoggerFactory.getLogger("Core-SDK").log("getRealPath() SOURCE IS NULL!");
      return null;
    }
    return s.getRealPath(pPath);
  }

  public String getTransparentRealPath(RebelServletContext pCtx, String pPath) {
    // enter is called before the try, so exit in finally runs only after a successful enter and
    // still runs when the container throws.
    ThreadGuard.enter();
    try {
      return pCtx.getRealPath(pPath);
    } finally {
      ThreadGuard.exit();
    }
  }

  public URL getTransparentResource(RebelServletContext pCtx, String pResourcePath) throws MalformedURLException {
    ThreadGuard.enter();
    try {
      return pCtx.getResource(pResourcePath);
    } finally {
      ThreadGuard.exit();
    }
  }

  public InputStream getTransparentResourceAsStream(RebelServletContext pCtx, String pResourcePath) {
    ThreadGuard.enter();
    try {
      return pCtx.getResourceAsStream(pResourcePath);
    } finally {
      ThreadGuard.exit();
    }
  }

  public Set getTransparentResourcePaths(RebelServletContext pCtx, String pResourcePath) {
    ThreadGuard.enter();
    try {
      return pCtx.getResourcePaths(pResourcePath);
    } finally {
      ThreadGuard.exit();
    }
  }

  public void addResourceListener(RebelServletContext pCtx, ResourceEventListener pListener) {
    listenerIntegration.addResourceListener(pCtx, pListener);
  }

  public void addResourceListener(RebelServletContext pCtx, String pResourcePath, ResourceEventListener pListener) {
    listenerIntegration.addResourceListener(pCtx, pResourcePath, pListener);
  }

  public void removeResourceListener(RebelServletContext pCtx, ResourceEventListener pListener) {
    listenerIntegration.removeResourceListener(pCtx, pListener);
  }

  public void removeResourceListener(RebelServletContext pCtx, String pResourcePath, ResourceEventListener pListener) {
    listenerIntegration.removeResourceListener(pCtx, pResourcePath, pListener);
  }

  public void removeResourceListener(ResourceEventListener pListener) {
    listenerIntegration.removeResourceListener(pListener);
  }

}
