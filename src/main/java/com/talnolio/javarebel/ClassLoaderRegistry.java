/*
 * Links application tokens read from liverebel.xml to the class loaders that found them and to
 * class sources attached for those tokens. Sources and loaders are kept by token in synchronized
 * hash maps, and each loader has its own token-to-source map in a weak map keyed by the loader. A
 * source may be attached before or after its loader registers: attachSource updates a loader
 * already known, and registerClassLoader picks up earlier sources through getSource. After each
 * change the loader's non-null sources are merged and applied to the loader as its source filter.
 */
package com.talnolio.javarebel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.PluginIntegration;
import com.talnolio.javarebel.profile.ProfileFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class works as a global registry for all ClassLoaders and their associated sources.
 *
 * In reality it is implemented with a couple of maps to match local application Ids to the ClassLoaders
 * and also the application id -> ClassSource map.
 */
public class ClassLoaderRegistry {
  private static final Logger logger = LoggerFactory.getLogger(ClassLoaderRegistry.class);
  private static final PluginIntegration pluginIntegration = InternalFactory.getInstance().getPluginIntegration();

  /**
   * Token to ClassSource; entries stay until detachSource, including after the loader is
   * unregistered.
   */
  private static final Map sourcesByToken = Collections.synchronizedMap(new java.util.HashMap());
  /**
   * Token to the loader that last registered it; a later loader with the same token replaces the
   * earlier one.
   */
  private static final Map loadersByToken = Collections.synchronizedMap(new java.util.HashMap());
  /**
   * Loader to its own token-to-source map, where a token with no source yet maps to null; weak
   * keys let a loader be collected without unregistering.
   */
  private static final Map tokensByLoader = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Attach resource source into the given application
   */
  public static void attachSource(String appToken, ClassSource classSource) {
    sourcesByToken.put(appToken, classSource);

    // Only a loader already registered for the token is updated; otherwise addTokens picks the
    // stored source up when a loader registers.
    RebelClassLoader cl = (RebelClassLoader)loadersByToken.get(appToken);
    if (cl!=null) {
      recordSource(cl, appToken, classSource);
      logger.info("Class Loader '{}' attached to the source '{}'.", cl, classSource);
      refreshSources(cl);
    }
  }

  /**
   * Detach the resource source from the given application
   */
  public static void detachSource(String appToken) {
    // The loader entry is removed together with the source, so a later attachSource for this token
    // reaches no loader until one registers the token again.
    ClassSource classSource = (ClassSource)sourcesByToken.remove(appToken);
    if (classSource == null) {
      return;
    }

    RebelClassLoader cl = (RebelClassLoader)loadersByToken.remove(appToken);
    if (cl == null) {
      return;
    }

    removeSource(cl, appToken);
    logger.info("Class Loader '{}' unattached from the source '{}'.", cl, classSource);
    refreshSources(cl);
  }

  /**
   * Registers the class loader with the application ids found in its liverebel.xml.
   *
   * @param rebelLoader the class loader
   */
  public static void registerClassLoader(RebelClassLoader rebelLoader) {
    ClassLoader classLoader = rebelLoader.getClassLoader();
    // The plain path is searched first; findLiveRebelXml returns null unless it read at least one
    // application id.
    LiveRebelSources sources = LiveRebelXmlReader.findLiveRebelXml(rebelLoader.getResourceSource(), false);
    if (sources==null && ClassLoader.getSystemClassLoader().equals(classLoader)) {
      // For the system class loader also look under WEB-INF/classes.
      sources = LiveRebelXmlReader.findLiveRebelXml(rebelLoader.getResourceSource(), true);
    }

    if (sources==null) {
      logger.info("No liverebel.xml found by Class Loader '{}'.", rebelLoader);
      // A loader without liverebel.xml that sits in a webapp loader chain gets webapp plugins
      // disabled.
      if(isWebappLoader(classLoader)) {
        pluginIntegration.setWebappsClassLoaderPluginsDisabled(classLoader, true);
      }
    } else {
      // Re-enables webapp plugins that an earlier registration without liverebel.xml turned off,
      // but only when arePluginsDisabled reports false.
      if (!pluginIntegration.arePluginsDisabled(classLoader, false) && pluginIntegration.isWebappClassLoaderPluginsDisabled(classLoader)) {
        logger.info("Plugins were previously disabled for Class Loader '{}'.", rebelLoader);
        pluginIntegration.setWebappsClassLoaderPluginsDisabled(classLoader, false);
      }

      if (sources.hasRootUrls()) {
        logger.info("Class loader {} root URLs: {}", rebelLoader, sources.rootUrls);
        rebelLoader.applyPaths(sources.getRootUrls());
      } else {
        logger.info("Class loader {} has no root URLs", rebelLoader);
      }
      addTokens(sources.getApplicationIds(), rebelLoader);

      ProfileFactory.getProfile().getInternalApplicationIntegration()._registerApplication(sources.getUrls());
    }
  }

  /**
   * Walks up the parent chain and returns true at the first loader that is a webapp loader or
   * already has webapp plugins disabled.
   */
  private static boolean isWebappLoader(ClassLoader classLoader) {
    while (classLoader != null) {
      if (pluginIntegration.isWebappClassLoader(classLoader) || pluginIntegration.isWebappClassLoaderPluginsDisabled(classLoader)) {
        return true;
      }
      classLoader = classLoader.getParent();
    }
    return false;
  }

  /**
   * Removes the class loader and its tokens from the registry.
   *
   * @param rebelLoader  the class loader
   */
  public static void unregisterClassLoader(RebelClassLoader rebelLoader) {
    Map classSources = (Map) tokensByLoader.get(rebelLoader);
    if (classSources==null) {
      return;
    }

    // The key set is a view of the loader's map; removing that map from tokensByLoader does not
    // clear it, so it is still readable below.
    Collection tokens = classSources.keySet();

    tokensByLoader.remove(rebelLoader);
    Iterator it = tokens.iterator();
    while (it.hasNext()) {
      String appToken = (String) it.next();
      // A token is dropped only while it still points to this loader, so a token taken over by
      // another loader keeps that mapping.
      if (rebelLoader.equals(loadersByToken.get(appToken))) {
        loadersByToken.remove(appToken);
      }
    }

    if (logger.isInfoEnabled()) {
      logger.info("Removed Class Loader '{}' with {}.", rebelLoader, describeTokens(tokens));
    }
  }

  /**
   * Two passes: first every token is pointed at this loader, then each token's current source is
   * recorded, and the merged result is applied once at the end.
   */
  private static void addTokens(String[] tokens, RebelClassLoader rebelLoader) {
    int i = 0;
    while (i < tokens.length) {
      String appToken = tokens[i];
      logger.info("Class Loader '{}' found token '{}'.", rebelLoader, appToken);

      RebelClassLoader previousLoader = (RebelClassLoader) loadersByToken.put(appToken, rebelLoader);

      if (previousLoader!=null && previousLoader!=rebelLoader) {
        logger.info("Class Loader '{}' replaced with  '{}' (token '{}').", new Object[]{previousLoader, rebelLoader, appToken});
      }
      i++;
    }
    if (logger.isInfoEnabled()) {
      logger.info("Added Class Loader '{}' with {}.", rebelLoader, describeTokens(tokens));
    }

    i = 0;
    while (i < tokens.length) {
      String appToken = tokens[i];
      ClassSource classSource = getSource(appToken);
      // A null source is recorded too, so every token stays in the loader's map for
      // unregisterClassLoader to find.
      recordSource(rebelLoader, appToken, classSource);
      if (classSource!=null) {
        logger.info("Class Loader '{}' attached to the source '{}'.", rebelLoader, classSource);
      }
      i++;
    }
    refreshSources(rebelLoader);
  }

  /**
   * Creates the loader's map on first use; a second put for the same token replaces its source.
   */
  private static void recordSource(RebelClassLoader rebelLoader, String appToken, ClassSource classSource) {
    Map sources = (Map) tokensByLoader.get(rebelLoader);
    if (sources==null) {
      sources = new java.util.HashMap();
      tokensByLoader.put(rebelLoader, sources);
    }
    sources.put(appToken, classSource);
  }

  private static void removeSource(RebelClassLoader rebelLoader, String appToken) {
    Map sources = (Map) tokensByLoader.get(rebelLoader);
    if (sources==null) {
      return;
    }
    sources.remove(appToken);
    // Dropping the empty map makes resolveSource return null for this loader.
    if (sources.isEmpty()) {
      tokensByLoader.remove(rebelLoader);
    }
  }

  public static ClassSource getSource(String application) {
    return (ClassSource) sourcesByToken.get(application);
  }

  /**
   * Works on a copy of the values so nulls can be removed without changing the loader's map; when
   * no source remains it returns null rather than merging an empty list.
   */
  private static ClassSource resolveSource(RebelClassLoader rebelLoader) {
    ClassSource source = null;

    Map classSources = (Map)tokensByLoader.get(rebelLoader);
    if (classSources!=null) {
      Collection sources = new LinkedList(classSources.values());
      Iterator it = sources.iterator();
      while (it.hasNext()) {
        if (it.next()==null) {
          it.remove();
        }
      }
      if (!sources.isEmpty()) {
        source = ClassSourceMerger.merge(sources);
      }
    }

    logger.info("getResourceSource ({}) result = {}", rebelLoader, source);

    return source;
  }

  private static void refreshSources(RebelClassLoader rebelLoader) {
    rebelLoader.applySourceFilter(resolveSource(rebelLoader));
  }

  public static RebelClassLoader getClassLoader(String application) {
    RebelClassLoader cl = (RebelClassLoader) loadersByToken.get(application);
    logger.info("getResourceManager ({}) result = {}", application, cl);
    return cl;
  }

  private static String describeTokens(String[] tokens) {
    return describeTokens(Arrays.asList(tokens));
  }

  /**
   * One token gives "token 'a'", two give "tokens 'a' and 'b'", and an empty collection gives just
   * "tokens ".
   */
  private static String describeTokens(Collection tokens) {

    if (tokens.size()==1) {
      return new StringBuffer("token '").append(tokens.iterator().next()).append("'").toString();
    } else {
      StringBuffer s = new StringBuffer("tokens ");

      Iterator it = tokens.iterator();
      while (it.hasNext()) {
        String appToken = (String) it.next();
        s.append("'").append(appToken).append("'");
        if (it.hasNext()) {
          s.append(" and ");
        }
      }
      return s.toString();
    }
  }
}
