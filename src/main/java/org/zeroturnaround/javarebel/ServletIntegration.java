/*
 * Container integrations register each servlet context and may add extra web resource roots to it,
 * taken from another context under a prefix or from a URL. Lookups for real paths, resources,
 * streams and resource paths then take a context and a path. The Transparent methods form a second
 * set of those same four lookups.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Called by servlet container integrations: contexts are registered here and their resources are
 * then answered from the agent's web sources.
 */
public interface ServletIntegration extends ServletListenerIntegration {

  void registerServletContext(RebelServletContext ctx);

  void unregisterServletContext(RebelServletContext ctx);

  /**
   * additionalCtx is the context the extra resources come from; prefix is given alongside it.
   */
  void registerAdditionalWebResources(RebelServletContext ctx, RebelServletContext additionalCtx, String prefix);

  void registerAdditionalWebResources(RebelServletContext ctx, URL additionalRoot);

  /**
   * resourceCtx names the context whose resources are removed from ctx.
   */
  void unregisterAdditionalWebResources(RebelServletContext ctx, RebelServletContext resourceCtx);

  URL[] getRebelURLs(RebelServletContext ctx);

  RebelSource[] getRebelSources(RebelServletContext ctx);

  /**
   * Asks about the whole context; isResourceReplaced asks about a single path.
   */
  boolean hasReplacedResources(RebelServletContext ctx);

  boolean isResourceReplaced(RebelServletContext ctx, String path);

  URL getResource(RebelServletContext ctx, String path) throws MalformedURLException;

  InputStream getResourceAsStream(RebelServletContext ctx, String path);

  Set getResourcePaths(RebelServletContext ctx, String path);

  String getRealPath(RebelServletContext ctx, String path);

  String getTransparentRealPath(RebelServletContext ctx, String path);

  URL getTransparentResource(RebelServletContext ctx, String path) throws MalformedURLException;

  InputStream getTransparentResourceAsStream(RebelServletContext ctx, String path);

  Set getTransparentResourcePaths(RebelServletContext ctx, String path);

}
