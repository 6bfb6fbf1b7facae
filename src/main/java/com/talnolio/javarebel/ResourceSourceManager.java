/*
 * Resolves classes and resources for one class loader on top of a resolver built from a default
 * source, the class resource source and the loader's context. Lookups that reach the local sources
 * or resolver first call ensureInitialized, which through the shared InitState runs the one-time
 * source initialization; class lookups then call waitForPluginInit, where one thread loads plugins
 * and others poll until it finishes. Resource lookups ask the context first, then plugin-provided
 * local roots, then the resolver. applySourceFilter and applyPaths rebuild the resolver on top of
 * the current one's settings.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class ResourceSourceManager implements RebelClassLoader {

  private static final AgentLog log = AgentLog.getInstance("Core");

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * Cached resources keyed by the URL's external form; a null URL or resource is not stored.
   */
  private final Map resourceCache = Collections.synchronizedMap(new HashMap());

  private final LoaderResourceSource sourceContext;
  private final String name;
  private final ResourceFactory resourceFactory;
  private final ClassResourceSourceWrapper classSource;
  
  /**
   * Volatile because applySourceSet swaps it while other threads resolve through it.
   */
  private volatile ResourceResolver resourceResolver;
  /**
   * Starts with no roots and is replaced by the plugin-provided roots once plugins load.
   */
  private volatile ResourceSource localSource;  
  
  /**
   * Field initializers run before the constructor body, so createSourceSet in the constructor
   * already sees this source.
   */
  private final ResourceSource defaultSource = DefaultSourceFactory.getDefaultSource();
  private final InitState initState = new InitState(this);

  private static final Enumeration emptyEnumeration = new EmptyEnumeration();
  
  /**
   * Order matters: classSource and sourceContext must be set before createSourceSet adds them, and
   * resourceResolver is still null there, so no earlier settings are applied.
   */
  public ResourceSourceManager(LoaderResourceSource sourceContext, ClassResourceSource source) {
    this.sourceContext = sourceContext;
    this.name = sourceContext.getName();
    this.resourceFactory = new ResourceFactory(name);
    this.classSource = new ClassResourceSourceWrapper(source);
    this.resourceResolver = createSourceSet().build();
    this.localSource = new LocalResourceSource(null);

    // Logs the native source only when it is not the loader itself.
    if (log.isInfoEnabled() && !source.equals(getClassLoader())) {
      log.info(name + " is using native source " + source);
    }
  }
  
  public CachedResource getCachedResource(URL resourceUrl) {
    return (CachedResource)resourceCache.get(resourceUrl.toExternalForm());
  }
  
  public void cacheResource(URL resourceUrl, CachedResource resource) {
    if (resourceUrl != null && resource != null) {
      resourceCache.put(resourceUrl.toExternalForm(), resource);
    }
  }
  
  /**
   * During initialization the reset is deferred until the running phase ends; otherwise the next
   * lookup initializes again.
   */
  public void resetInitialization() {  
    initState.markReinitIfNeeded();
  }
  
  /**
   * While disabled, ensureInitialized, plugin start and reset requests do nothing.
   */
  public void disableInitialization() {  
    initState.disable();
  }

  /**
   * Errors from the registry or initializer are logged, not thrown, and onDestroy on the context
   * still runs afterwards.
   */
  private void initializeRebelSource() {
    PerfTimer t = PerfTimer.start("initializeRebelSource");
    try {
      logClassLoaderInfo(getClassLoader());

      try {
        if (FeatureFlags.isClassLoaderRegistryEnabled()) {
          ClassLoaderRegistry.registerClassLoader(this);
        } else {
          ResourceInitializer.initialize(this);
        }
      } catch (Throwable e) {
        log.errorEcho("Error occured while initializing resource handling", e);
      }

      sourceContext.onDestroy();
    } finally {
      if (t != null) t.stop();
    }
  }
  
  private void initializePlugins() {
    PerfTimer t = PerfTimer.start("initializePlugins");
    try {
      ClassLoader loader = getClassLoader();
      PluginLoadResult result = PluginLoader.loadPlugins(loader, classSource);
      // localSource is swapped to the loaded plugins' local roots before the plugins are applied.
      localSource = new LocalResourceSource(result.localRoots);
      PluginLoader.applyPlugins(loader, result.pluginSet);
    } finally {
      if (t != null) t.stop();
    }    
  }
  
  /**
   * Runs initialization when InitState allows it: a recursive call on the initializing thread
   * returns at once without waiting, and a second thread arriving mid-initialization runs it too,
   * with only the first endInit changing the state.
   */
  private void ensureInitialized() {
    if (initState.tryBeginInit()) {
      initializeRebelSource();
      initState.endInit();
    }    
  }
  
  /**
   * Only the thread that moves the state from initialized to plugin-initializing loads plugins;
   * the state becomes ready in finally even if loading throws or plugins are disabled, but
   * PluginInitializer runs only after a normal load.
   */
  private void waitForPluginInit() {
    if (initState.tryBeginPluginInit()) {
      try {
      
        log.debug("Thread {} on {} started to initialize plugins", new Object[] {
            ClassNameUtils.identityToString(Thread.currentThread()),  
            ClassNameUtils.identityToString(getClassLoader())
        });
                
        if (InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled(getClassLoader())) {
          return;
        }
        initializePlugins();
      
      } finally {
        initState.endPluginInit();
      }

      PluginInitializer.initialize(getClassLoader());
    }

    // The loading thread itself never waits, since isPluginInitInProgress excludes initThread;
    // other threads poll until the state leaves plugin-initializing.
    if (initState.isPluginInitInProgress()) {
      int i = 0;
      // 600 tries at 50 ms gives about 30 seconds. After that an error is logged and the lookup
      // continues anyway. An interrupted thread keeps its interrupt and stops waiting.
      final int maxRetries = 600;
      for (;;) {
        
        if (!initState.isPluginInitInProgress()) return;
        
        try {
          
          log.info("Thread {} is waiting for {} to be initialized", new Object[] {
              ClassNameUtils.identityToString(Thread.currentThread()),  
              ClassNameUtils.identityToString(getClassLoader())
          });

          // 20 times per second
          Thread.sleep(50);
          // Exceptions other than interruption skip this increment and so do not count toward the
          // limit.
          i++;
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        } catch (Exception e) {
        }
        
        if (i == maxRetries) {
          log.error(new Exception("Timeout when waiting for other plugin to initialize"));
          return;
        }
      }
    }
  }

  public String toString() {
    return name;
  }
  
  public ClassLoader getClassLoader() {
    return this.sourceContext.getClassLoader();
  }
  
  /**
   * Builds in a fixed order, default source, class source, context, and then the current resolver
   * adds its own settings, so each apply call builds on what is already in force.
   */
  public SourceSetBuilder createSourceSet() {
    SourceSetBuilder sourceSetBuilder = new SourceSetBuilder();
    sourceSetBuilder.add(defaultSource);
    sourceSetBuilder.add(this.classSource);
    sourceSetBuilder.add(sourceContext);
    if (this.resourceResolver != null) {
      resourceResolver.applyTo(sourceSetBuilder);
    }
    return sourceSetBuilder;
  }

  /**
   * The volatile write publishes the new resolver to lookups on other threads.
   */
  public void applySourceSet(SourceSetBuilder sourceSetBuilder) {
    this.resourceResolver = sourceSetBuilder.build();    
    // onChange fires only when the new resolver is active and the class loader registry is enabled.
    if (this.resourceResolver.isActive() && FeatureFlags.isClassLoaderRegistryEnabled()) {
      sourceContext.onChange();
    }
  }

  public void applySourceFilter(ClassSource sourceFilter) {
    SourceSetBuilder sourceSetBuilder = createSourceSet();
    sourceSetBuilder.addFilter(sourceFilter);
    applySourceSet(sourceSetBuilder);
  }

  public void applyPaths(String[] paths) {
    SourceSetBuilder sourceSetBuilder = createSourceSet();
    sourceSetBuilder.addPaths(paths);
    applySourceSet(sourceSetBuilder);
  }
  
  public ClassResourceSourceWrapper getResourceSource() {
    return this.classSource;
  }

  public boolean isReloadable() {
    return true;
  }

  public boolean isActive() {
    ensureInitialized();
    return this.resourceResolver.isActive();
  }
  
  /**
   * Like the accessors around it, this initializes first; it reports true whenever a default
   * source exists.
   */
  public boolean hasNativeSource() {
    ensureInitialized();
    return defaultSource != null;
  }
  
  public RebelSource[] getRebelSources() {
    ensureInitialized();
    return this.resourceResolver.getSources();
  }
  
  public Resource findResource(String resourceName) {
    ensureInitialized();
    return resourceResolver.getResource(resourceName);
  }  

  /**
   * Searches only the plugin-provided local roots, so it waits for plugin loading as well.
   */
  public Resource findLocalClassResource(String className) {
    ensureInitialized();
    waitForPluginInit();
    return ResourceLookupUtil.getClassResource(localSource, className);
  }

  /**
   * Both entry points share one path; the managed flag is passed through to the resolver.
   */
  public Resource findClassResource(String className) throws ClassLoadFailure{
    return findClassResourceInternal(className, false);
  }
  
  public Resource findManagedClassResource(String className) throws ClassLoadFailure{
    return findClassResourceInternal(className, true);
  }

  private Resource findClassResourceInternal(String className, boolean managed) throws ClassLoadFailure {
    if (log.isTraceEnabled()) {
      log.trace(name + " searching for class resource '" + className + "'.");
    }
    return findClassResourceImpl(className, managed);
  }

  public void registerResourceUrl(String fileName, URL url) {
    this.resourceResolver.register(fileName, url);
  }
  
  public Resource createResource(String fileName, byte[] content) {
    return this.resourceFactory.create(fileName, content);
  }
  
  /**
   * The parameter name shadows the field, so this.name is the manager's name in log lines. The
   * context answers first, and the local roots and resolver are consulted only when it returns
   * null.
   */
  public URL getResourceUrl(String name) {
    if (log.isTraceEnabled()) {
      log.trace(this.name + " searching for resource '" + name + "'.");
    }
    
    URL url = this.sourceContext.getResourceUrl(name);
    
    if (url != null) {
      return url;
   }

    Resource resource = getLocalResource(name);
    if (resource != null) {
      url = resource.toURL();
      if (log.isInfoEnabled()) {
        log.info(this.name + " found resource: '" + name + "' from '" + url + "'.");
      }
    } else {
      if (log.isTraceEnabled()) {
        log.trace(this.name + " not found resource '" + name + "'.");
      }
    }

    return url;
  }
  
  /**
   * Any non-null enumeration from the context wins even if it is empty. Otherwise local and
   * resolver results are merged; above 10 URLs only the count is logged unless trace is on, so 15
   * URLs log as "from 15 urls".
   */
  public Enumeration getResources(String name) {
    log.trace("{} searching for resources '{}'.", new Object[] {
      this.name, name
    });
    
    // 1st - search from application
    Enumeration applicationUrls = sourceContext.getResourceUrls(name);
    if (applicationUrls != null) {
      return applicationUrls;
    }

    Resource[] list = getLocalResources(name);

    Enumeration result;
    if (list != null && list.length > 0) {
      URL[] urls = new URL[list.length];
      for (int i = 0; i < list.length; i++) {
        urls[i] = list[i].toURL();
      }

      result = ResourceLookupUtil.toEnumeration(urls);

      if (log.isInfoEnabled()) {
        if (urls.length > 10 && !log.isTraceEnabled()) {
          log.info(this.name + " found resources: '" + name + "' from " + urls.length + " urls.");
        } else {
          log.info(this.name + " found resources: '" + name + "' from '" + Arrays.asList(urls) + "'.");
        }
      }
    } else {
      // The shared empty enumeration is returned when nothing is found.
      result = emptyEnumeration;
      
      log.trace("{} not found resources '{}'.", new Object[] {
        this.name, name
      });
    }

    return result;
  }

  public Enumeration getRebelResources(String name) {
    if (log.isTraceEnabled()) {
      log.trace(this.name + " searching for rebel resources '" + name + "'.");
    }
    // 1st - search from application
    Enumeration applicationUrls = sourceContext.getResourceUrls(name);
    if (applicationUrls != null) {
      return applicationUrls;
    }

    // Unlike getResources, a non-null but empty result still goes through toEnumeration rather
    // than being replaced by the shared empty enumeration.
    Resource[] list = getLocalRebelResources(name);
    
    Enumeration result;
    
    if (list != null) {
      URL[] urls = new URL[list.length];
      for (int i = 0; i < list.length; i++) {
        urls[i] = list[i].toURL();
      }

      result = ResourceLookupUtil.toEnumeration(urls);

      if (log.isInfoEnabled()) {
        log.info(this.name + " found rebel resources: '" + name + "' from '" + Arrays.asList(urls) + "'.");
      }
    } else {
      result = emptyEnumeration;
      if (log.isTraceEnabled()) {
        log.trace(this.name + " not found rebel resources '" + name + "'.");
      }
    }

    return result;
  }  
  
  /**
   * Maps class-file resource names through the context: "a/B.class" becomes class "a.B", and if
   * the context maps it to "a.B2" the result is "a/B2.class". Other names pass unchanged.
   */
  private String toReloadableResourceName(String name) {
    if (!name.endsWith(".class")) {
      return name;
    }
    String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
    String reloadableClassName = getReloadableClassName(className);
    if (!className.equals(reloadableClassName)) {
      String resourceName = reloadableClassName.replace('.', '/') + ".class";
      log.info("{} found reloadable class resource '{}' for resource '{}'.", new Object[] {
          this.name,
          resourceName,
          name
      });
      return resourceName;
    }
    return name;
  }

  private String getReloadableClassName(String className) {
    return sourceContext.getMappedResourceName(className);
  }  
  
  /**
   * Initialization and plugin loading finish before the lookup. Exclusion is checked on the
   * requested name, not the mapped one, and the resolver receives both names plus the mapped
   * resource path.
   */
  private Resource findClassResourceImpl(String className, boolean managed) throws ClassLoadFailure {
    ensureInitialized();
    waitForPluginInit();
    
    LoadGuard.check();

    ClassLoader loader = getClassLoader();

    String reloadableName = getReloadableClassName(className);
    String resourceName = reloadableName.replace('.', '/') + ".class";
    if (log.isInfoEnabled() && !className.equals(reloadableName)) {
      log.info(name + " found reloadable class resource '" + resourceName + "' for resource '" + className + "'.");
    }
    if (configuration.isManagedClassExcluded(loader, className)) {
      if (log.isTraceEnabled()) {
        log.trace("Rejected class '" + className + "'.");
      }
      return null;
    }
    Resource resource = resourceResolver.resolveClass(className, reloadableName, resourceName, managed);
    if (resource != null) {
      return resource;
    } else {
      return null;
    }
  }

  /**
   * Plugin-provided roots are searched before the resolver, so a plugin resource hides one of the
   * same name in the resolver.
   */
  private Resource getLocalResource(String name) {
    ensureInitialized();
    
    PerfTimer t = PerfTimer.start("getLocalResource");
    
    try {
   
      LoadGuard.check();
  
      name = toReloadableResourceName(name);
      Resource resource = localSource.getLocalResource(name);
      if (resource == null) {
        resource = resourceResolver.getLocalResource(name);
      }
      return resource;
    } finally {
      if(t != null) t.stop();
    }
  }
  
  private Resource[] getLocalResources(String name) {
    ensureInitialized();
    
    PerfTimer t = PerfTimer.start("getLocalResources");
    try {
      LoadGuard.check();
  
      name = toReloadableResourceName(name);
      // Unlike getLocalResource, results from both sources are combined rather than the first hit
      // winning.
      return ResourceLookupUtil.merge(localSource.getLocalResources(name), resourceResolver.getLocalResources(name));
    } finally {
      if(t != null) t.stop();
    } 
  }
  
  private Resource[] getLocalRebelResources(String name) {
    ensureInitialized();
    
    name = toReloadableResourceName(name);
    // Uses the resolver's rebel resources instead of its local resources.
    return ResourceLookupUtil.merge(localSource.getLocalResources(name), resourceResolver.getRebelResources(name));
  }
  
  /**
   * Logs only at info level; each step is wrapped so a failing toString or getURLs does not stop
   * the rest, and the parent chain prints as "name parents: A, B" from the nearest parent upward.
   */
  private void logClassLoaderInfo(ClassLoader classLoader) {
    if (!log.isInfoEnabled()) return;
    
    // log loader toString
    try {
      try {
        String s = classLoader.toString();
        if (!s.equals(name)) {
          log.info(name + " toString(): " + s);
        }
      } catch (Throwable e) {
        log.error(null, e);
      }

      try {
        if (classLoader instanceof URLClassLoader) {
          URL[] urls = ((URLClassLoader) classLoader).getURLs();
          if (urls != null) {
            log.info(name + " URLs: " + Arrays.asList(urls));
          }
        }
      } catch (Throwable e) {
        log.error(null, e);
      }

      ClassLoader loader = classLoader.getParent();
      if (loader != null) {
        StringBuffer sb = new StringBuffer(name).append(" parents: ");
        while (loader != null) {
          sb.append(ClassNameUtils.identityToString(loader));
          loader = loader.getParent();
          if (loader != null) {
            sb.append(", ");
          }
        }
        log.info(sb.toString());
      }
    } catch (Throwable e) {
      log.error(null, e);
    }
  }

  /**
   * Static accessors used by InitState for its trace messages.
   */
  static String getSourceName(ResourceSourceManager manager) {
    return manager.name;
  }

  static AgentLog getLog() {
    return log;
  }
}
