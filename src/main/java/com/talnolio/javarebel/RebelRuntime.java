/*
 * Manages class reloading for one class loader. The constructor names the runtime and its locator
 * after the loader's identity, wraps the given class source and registers itself.
 * processReloadableClass runs SDK processors, transforms the bytes and records one ClassManager
 * per class key, refusing to re-enter for the same class and loader. Lookups, reload checks,
 * resource swaps through defineClass or updateClassResources, and destroy all go through that
 * manager map. Renames are kept in two mirrored maps, and the runtime counts as disabled once it
 * is destroyed, the JVM is shutting down, or it has no loader.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

/**
 * Handles reloading of managed classes.
 * There is one <code>RebelRuntime</code> per <code>ClassLoader</code>.
 */
public class RebelRuntime
    implements RebelRuntimeApi, ClassLoaderSource {

  private static final AgentLog log = AgentLog.getInstance("Core");

  public static final SelectorHelper NO_SUCH_METHOD = new SelectorHelper();

  /**
   * Static, so it is shared by every runtime; entries are checked and released per class name and
   * loader, so the same class may be processed at once in different loaders.
   */
  private static final CircularityGuard circularityGuard = new CircularityGuard();

  /**
   * Keyed by ClassKeys.key(className) and holding ClassManager values; every lookup goes through
   * the same key function so it finds what processReloadableClass stored.
   */
  private final Map classManagers = Collections.synchronizedMap(new HashMap());

  /**
   * Maps an original internal name to its new name; originalClassNames holds the reverse, and
   * registerRename fills both together.
   */
  private final Map renamedClasses = Collections.synchronizedMap(new HashMap());

  private final Map originalClassNames = Collections.synchronizedMap(new HashMap());

  private final ResourceSourceManager classSource;

  private final String locatorName;

  private final ClassLoader classLoader;

  private final String runtimeName;

  /**
   * Holds a single AllPermission, so every protection domain this runtime creates grants all
   * permissions.
   */
  public static final PermissionCollection allPermissions;

  private volatile boolean destroyed = false;

  /**
   * Static and volatile: the JVM shutdown hook sets it, and every runtime then reports itself
   * disabled.
   */
  private static volatile boolean shutdown = false;

  static {
    AllPermission allPerm = new AllPermission();
    allPermissions = allPerm.newPermissionCollection();
    allPermissions.add(allPerm);

    // The hook only sets the shared shutdown flag, and it is registered once, when this class is
    // initialized.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
  }

  public RebelRuntime(
      ClassLoader classLoader,
      ClassResourceSource classResourceSource) {

    this.classLoader = classLoader;
    this.runtimeName = ClassNameUtils.identityToString(classLoader);
    // The hex identity hash ties the locator name to this loader object, so a hash of 255 gives
    // the suffix "ff"; RuntimeResourceSource answers requests for this name plus ".class".
    this.locatorName =
      "com/talnolio/javarebel/gen/RebelLocator$$"
        + Integer.toHexString(System.identityHashCode(classLoader));

    if(log.isInfoEnabled())
      log.info("Rebel runtime under '" + this.runtimeName + "' created.");

    // Combines the runtime's own locator source with the supplied class source; the runtime is
    // passed in before the constructor has finished.
    this.classSource =
      new ResourceSourceManager(
        new RuntimeResourceSource(this),
        classResourceSource);
    // Registration is the last step, so the registry gets the runtime only after its fields are
    // set.
    RuntimeRegistry.getInstance().register(this.runtimeName, this);
  }

  public boolean isManagedClass(Class clazz) {
    return this.getClassInfo(clazz) != null;
  }

  public boolean isManagedClassName(String className) {
    return this.getClassInfoByName(className) != null;
  }

  public ClassInfo getClassInfo(Class clazz) {
    ClassManager manager = this.getClassManager(clazz.getName());
    return manager == null ? null : manager.getClassInfo();
  }

  public ClassInfo getClassInfoByName(String className) {
    // Accepts internal names: a/b/C becomes a.b.C before the key lookup.
    ClassManager manager = this.getClassManager(className.replace('/', '.'));
    return manager == null ? null : manager.getClassInfo();
  }

  public String getRuntimeName() {
    return this.runtimeName;
  }

  public ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public ResourceSourceManager getClassSource() {
    return this.classSource;
  }

  public Resource getResource(String className) {
    // A managed class answers from its manager's current resource, which defineClass or
    // updateClassResources may have swapped; any other class is looked up in the class source.
    ClassManager manager = getClassManager(className);
    if(manager != null)
      return manager.getResource();
    else
      return getResourceFromSource(className);
  }

  private Resource getResourceFromSource(String className) {
    return this.classSource.findClassResource(className);
  }

  public ClassManager getClassManager(String className) {
    return (ClassManager) classManagers.get(ClassKeys.key(className));
  }

  /**
   * Only managers that already exist get initialized. A missing one is logged with a stack trace
   * and gives null, because managers are created only in processReloadableClass.
   */
  public ClassManager initClassManager(String className) {
    ClassManager classManager =
      (ClassManager) classManagers.get(ClassKeys.key(className));
    if(classManager != null) {
      classManager.initClass();
      return classManager;
    }

    log.info(this.getRuntimeName() + " was asked for '" + className + "'" + " but it was not there, this should not happen.",
             new RuntimeException());
    return null;
  }

  public boolean isModifiedClass(Class clazz) {
    return reloadIfModified(clazz.getName());
  }

  /**
   * Returns true only when a manager exists and reports a change, and in that case the class is
   * reloaded first; a disabled runtime or an unmanaged name gives false.
   */
  public boolean reloadIfModified(String className) {
    if(isDisabled())
      return false;

    ClassManager manager = getClassManager(className);
    if(manager != null && manager.checkModified()) {
      this.reloadClass(className);
      return true;
    }
    return false;
  }

  public void setReloadCheckListenerForClass(
      Class clazz,
      ReloadCheckListener listener) {
    this.setReloadCheckListener(clazz.getName(), listener);
  }

  public void setReloadCheckListener(
      String className,
      ReloadCheckListener listener) {
    if(this.isDisabled())
      return;

    // Precondition: className must already have a manager, because getClassManager returns null
    // for unknown names.
    getClassManager(className).setReloadCheckListener(listener);
  }

  public void reloadClass(String className) {
    // Precondition: the class must be managed; this path does not check isDisabled.
    getClassManager(className).reloadClass();
  }

  public Class loadProxyClass(
      String className,
      Resource resource,
      ProtectionDomain protectionDomain)
    throws ClassNotFoundException {

    PerfTimer t = PerfTimer.start("loadProxy");
    try {
      byte[] classBytes = resource.getBytes();
      // A protection domain supplied by the caller is used as is; otherwise one is derived from
      // the resource location.
      if(protectionDomain == null)
        protectionDomain = createProtectionDomain(className, resource);
      return ClassTransformer.defineRebelClass(getClassLoader(), className, classBytes, protectionDomain);
    } finally {
      if(t != null)
        t.stop();
    }
  }

  public Class loadRenamedClass(
      String newName,
      String originalName,
      Resource classResource)
    throws ClassNotFoundException {

    PerfTimer t = PerfTimer.start("loadRenamed");
    try {
      byte[] codeBytes = classResource.getBytes();
      // The domain is built from originalName, so the code base is cut from the original class
      // file path, while the class is defined under newName after a frame-expanding transform
      // bound to this runtime.
      ProtectionDomain protectionDomain =
        createProtectionDomain(originalName, classResource);
      byte[] transformedBytes =
        ClassTransformer.transformClassBytesExpandFrames(codeBytes, new RuntimeVisitorWrapperFactory(this));
      return ClassTransformer.defineRebelClass(getClassLoader(), newName, transformedBytes, protectionDomain);
    } finally {
      if(t != null)
        t.stop();
    }
  }

  private ProtectionDomain createProtectionDomain(
      String className,
      Resource resource) {

    // The resource URL points at the class file; cutting its path (a/b/C.class for a.b.C) off gives
    // the root the class was found in. A URL not ending so, or a malformed root, keeps the resource
    // URL, and a null URL gives a null code source location.
    URL codeBase = resource.toURL();
    String path = className.replace('.', '/') + ".class";
    if(codeBase != null && codeBase.toExternalForm().endsWith(path)) {
      String spec =
        codeBase.toExternalForm().substring(0, codeBase.toExternalForm().length() - path.length());
      try {
        codeBase = new URL(spec);
      } catch(MalformedURLException mue) {
      }
    }
    return
      new ProtectionDomain(
        new CodeSource(codeBase, (Certificate[]) null),
        allPermissions);
  }

  public Class loadReloadableClass(String className)
    throws ClassNotFoundException {

    PerfTimer t = PerfTimer.start("loadReloadableClass");
    // Becomes true only when the lookup found a class, so the finally block fires pending reload
    // listeners only after a real load of a reloadable name, and never while those listeners are
    // already running.
    boolean loaded = false;

    try {
      if(log.isTraceEnabled())
        log.trace(this.getRuntimeName()  + " searching for class '" + className + "'.");

      ClassLookupResult found = ClassLookup.find(this, className);
      if(found != null) {
        loaded = true;
        return found.load(this);
      }

      if(log.isTraceEnabled())
        log.trace("Class '" + className + "' not found in classloader '" + this.getRuntimeName() + "'.");

      // A class that is not found is reported as null here, not as ClassNotFoundException.
      return null;
    } catch(ClassNotFoundException ex) {
      if(log.isTraceEnabled())
        log.trace("Class '" + className + "' not found in classloader '" + this.getRuntimeName() + "'.");
      throw ex;
    } catch(ProxyFailure ex) {
      // ProxyFailure passes through without logging; processReloadableClass raises it when it
      // detects circular processing.
      throw ex;
    } catch(NoClassDefFoundError ex) {
      // NoClassDefFoundError is rethrown without logging
      throw ex;
    } catch(LinkageError ex) {
      log.error(null, ex);
      throw ex;
    } catch(ClassLoadFailure f) {
      // A ClassLoadFailure is unwrapped to its ClassNotFoundException cause; when there is no
      // cause, a new exception carries the failure's message.
      ClassNotFoundException cnf = (ClassNotFoundException) f.getCause();
      if(cnf == null)
        throw new ClassNotFoundException(f.getMessage());
      log.error(null, cnf);
      throw cnf;
    } catch(Throwable ex) {
      throw ClassNameUtils.logAndRethrow(ex);
    } finally {
      if(t != null)
        t.stop();

      if(loaded && NameUtils.isReloadableClassName(className))
        if(!SDKReloaderImpl.isRunningReloadListeners())
          SDKReloaderImpl.firePendingReloadListeners();
    }
  }

  public byte[] processReloadableClass(String className, byte[] b) {
    Resource classResource = null;
    try {
      classResource = getResource(className);
    }
    // if classResource is not found then no processing is made, not even load listeners or bytecode processor!
    catch(ClassLoadFailure f) {
    }
    return processReloadableClass(className, b, classResource);
  }

  private byte[] processReloadableClass(
      String className,
      byte[] classBytes,
      Resource classResource) {

    PerfTimer t = PerfTimer.start("processReloadableClass");

    String internalName = className.replace('.', '/');
    // Re-entry for the same class and loader, for example transforming A in a way that requires
    // loading A again, throws ProxyFailure instead of recursing. The matching end call in the
    // finally block releases the guard.
    if(circularityGuard.isInProgress(internalName, getClassLoader())) {
      if(log.isTraceEnabled()) {
        log.trace("Circularity in class processing for '" + internalName + "' in "
                  + ClassNameUtils.identityToString(getClassLoader()) + ".");
      }
      throw new ProxyFailure(internalName);
    } else {
      circularityGuard.begin(internalName, getClassLoader());
    }
    try {
      // With no resource, or for package-info, the bytes are returned unchanged, though still
      // inside the guard.
      if(classResource == null) {
        return classBytes;
      }

      if(className.endsWith("package-info")) {
        return classBytes;
      }

      // let SDK process the bytes
      byte[] processedClassBytes =
        SDKIntegrationImpl.processManagedClass(getClassLoader(), internalName, classBytes);

      // Stays -1 unless features are enabled, the name is not excluded, and SDK processing changed
      // the bytes compared with the resource; only then are the processed bytes cached and their
      // key kept.
      int originalHash = -1;
      if(FeatureFlags.isEnabled() && !NameUtils.isExcludedName(className)) {
        if(!Arrays.equals(processedClassBytes, classResource.getBytes())) {
          originalHash = ClassCache.put(processedClassBytes);
        }
      }

      // Counted before transformation, so bytes of classes whose transform later fails are
      // included.
      ClassLoadStats.totalBytes += processedClassBytes.length;

      // The visitor chain sets callback.classInfo during the transform; it is read right after the
      // transform and handed to the ClassManager.
      ClassInfoCollector callback = new ClassInfoCollector(this);
      PerfTimer transformTimer = PerfTimer.start("transformProxyClass");
      byte[] transformedBytes;
      try {
        transformedBytes =
          ClassTransformer.transform(processedClassBytes, VisitorChainFactory.create(internalName, callback, this), className, getClassLoader());

        // -1 means no id. The id is computed only when rebel features are on and the class version
        // and bytes allow it, and then over a copy of the transformed bytes.
        int transformedHash = -1;
        if(RebelFeatures.isRebelEnabled()) {
          ClassNode sourceNode = callback.classInfo.getSourceNode();
          if(ClassTransformer.isSafeToTransform(sourceNode.version, transformedBytes)) {
            transformedHash = ClassIdCalculator.compute(ClassTransformer.copyClassBytes(transformedBytes));
          }
        }
        ClassManager classManager =
          new ClassManager(this, className, classResource, callback.classInfo, transformedHash, originalHash);
        // The manager is stored before the transformed bytes are returned, so lookups made while
        // the class is being defined find it.
        classManagers.put(ClassKeys.key(className), classManager);

        if(!RebelFeatures.isRebelEnabled())
          classManager.defineAccessorInterfaceClass();

      } catch(ClassMismatchException f) {
        // return untransformed bytes if class node name doesn't match requested class name
        log.info(this.getRuntimeName() + " skipped instrumenting class '" + className
                 + "' (wrong name: " + f.getWrongName() + ")");
        return processedClassBytes;
      } catch(ClassLoadFailure f) {
        ClassNotFoundException ex = (ClassNotFoundException) f.getCause();
        String error =
          this.getRuntimeName()
            + " skipped instrumenting class '" + className
            + "' (class not found: " + (ex == null ? "" : ex.getMessage())
            + ")";
        log.error(error, f);
        return processedClassBytes;
      } catch(ClassDefFailure f) {
        NoClassDefFoundError ex = (NoClassDefFoundError) f.getCause();
        String error =
          this.getRuntimeName()
            + " skipped instrumenting class '" + className
            + "' (no class def found: " + (ex == null ? "" : ex.getMessage())
            + ")";
        log.error(error, f);
        return processedClassBytes;

      } catch(ClassTransformException ex) {
        String message =
          "Skipped instrumenting class '" + className + "' in " + this.getRuntimeName()
            + " (bytecode processing failed: " + ex.getMessage() + ")";
        log.errorEcho(message);
        log.error(null, ex);
        return processedClassBytes;

      } catch(RuntimeException ex) {
        String message =
          "Error with instrumenting class '" + className + "' in " + this.getRuntimeName()
            + " (bytecode processing failed: " + ex.getMessage() + ")";
        log.error(message, ex);
        throw ex;
      } finally {
        if(transformTimer != null)
          transformTimer.stop();
      }

      if(log.isInfoEnabled()) {
        log.info(this.getRuntimeName() + " instrumented class '" + className + "' from '" + classResource + "'.");
        if(log.isTraceEnabled() && callback.classInfo != null) {
          log.trace(callback.classInfo.getSourceNode().toString());
        }
      }

      return transformedBytes;
    } finally {
      // Releases the guard on every exit after begin, including the early returns and exceptions.
      circularityGuard.end(internalName, getClassLoader());
      if(t != null)
        t.stop();
    }
  }

  public Class defineClass(
      String className,
      byte[] classBytes,
      ProtectionDomain protectionDomain) {

    // Returns null when disabled, so no class is defined through this runtime.
    if(this.isDisabled())
      return null;

    ClassManager manager = getClassManager(className);
    Resource resource = classSource.createResource(className, classBytes);

    if(log.isInfoEnabled())
      log.info(this.getRuntimeName() + " defined class '" + className + "'");

    if(AnnotationRuntime.isActive())
      log.error(null, new IllegalStateException("Reflection monitor is active"));

    // if the class has not been previously loaded by the classloader
    // [which was managed class], manager stays empty, so process
    // class as new one - it might be managed
    if(manager == null) {
      // A new class runs the bytecode processors first, then the full processing path with the
      // freshly created resource, and is defined through the internal define call.
      byte[] processedClassBytes =
        processReloadableClass(
          className,
          SDKIntegrationImpl.runBytecodeProcessors(getClassLoader(), className.replace('.', '/'), classBytes, false),
          resource);

      if(protectionDomain == null)
        protectionDomain = createProtectionDomain(className, resource);
      return ClassTransformer.defineInternalClass(getClassLoader(), className, processedClassBytes, protectionDomain);
    }

    // mark class as modified, unless its resource is a marker resource
    if(!(manager.getResource() instanceof MarkerResource)) {
      // The new bytes become the manager's resource; forceCheck then runs the reload check at
      // once, and the class the manager already defined is returned.
      manager.setClassResource(resource);
      if(log.isInfoEnabled())
        log.info(this.getRuntimeName() + " changed class resource for class '" + className + "'");
    }

    // check for changes immediately
    ReloaderFactory.getInstance().forceCheck();

    return manager.getClassInfo().getDefinedClass();
  }

  /**
   * Recheck own classes and update <code>ClassManager</code>s if class
   * source has newer class resources.
   */
  public void updateClassResources() {
    // Locks the class loader, then the manager map only long enough to copy its values, so
    // managers and the class source are called without holding the map lock.
    synchronized(this.getClassLoader()) {

      if(log.isInfoEnabled())
        log.info("Updating class resoucres in " + this.runtimeName + "...");

      Iterator managers;
      synchronized(this.classManagers) {
        managers = new ArrayList(this.classManagers.values()).iterator();
      }
      while(managers.hasNext()) {
        ClassManager classManager = (ClassManager) managers.next();

        String className =
          classManager.getClassInfo().getClassNode().getName();

        Resource originalResource = classManager.getResource();
        // Looked up by class node name. The resource is replaced only when the new one has a
        // strictly later lastModified; equal times keep the old one, and a missing resource is
        // only logged.
        Resource newResource = classSource.findClassResource(className);

        if(newResource == null) {
          if(log.isInfoEnabled())
            log.info("Class '" + className + "' not found from the new class source.");
        } else if(newResource.lastModified() > originalResource.lastModified()) {
          log.infoEcho("Class '" + className + "' was updated.");
          classManager.setClassResource(newResource);
        }
      }

      if(log.isInfoEnabled())
        log.info("Finished updating class resoucres in " + this.runtimeName + ".");
    }
  }

  public void dump(PrintWriter out) {
    Collection objects;
    synchronized(this.classManagers) {
      // Copies the managers under the map lock and prints them outside it, so dumping doesn't
      // block other map access.
      objects = new ArrayList(this.classManagers.values());
    }
    for(Iterator i = objects.iterator(); i.hasNext();) {
      ClassManager manager = (ClassManager) i.next();
      manager.dump(out);
    }
  }

  public void destroy() {
    // The volatile flag makes repeated calls return early, but the check and the set are not one
    // atomic step.
    if(this.destroyed) {
      return;
    }

    this.destroyed = true;

    if(log.isInfoEnabled()) {
      log.info("Rebel runtime '" + this.runtimeName + "' destroyed.");
    }

    this.classSource.disableInitialization();

    // During JVM shutdown only the flag and initialization are switched off; destruction
    // listeners, registry cleanup and manager teardown are skipped.
    if(shutdown) {
      return;
    }

    SDKIntegrationImpl.runDestructionListeners(this.getClassLoader());

    if(FeatureFlags.isClassLoaderRegistryEnabled()) {
      ClassLoaderRegistry.unregisterClassLoader(this.classSource);
    }

    destroyClassManagers();

    // remove it from the runtime registry
    RuntimeRegistry.getInstance().unregister(this.runtimeName);
  }

  private void destroyClassManagers() {
    Collection managersToDestroy;
    synchronized(this.classManagers) {
      managersToDestroy = new ArrayList(this.classManagers.values());
    }
    for(Iterator i = managersToDestroy.iterator(); i.hasNext();) {
      ClassManager manager = (ClassManager) i.next();
      manager.destroy();
    }
  }

  public boolean isDisabled() {
    // Any one of the three conditions disables the runtime.
    return destroyed || getClassLoader() == null || shutdown;
  }

  public String getLocatorName() {
    return this.locatorName;
  }

  public void registerRename(String originalClassName, String newClassName) {
    ReloadLog.warn(
      "Renamed class '" + originalClassName.replace('/', '.') + "' to '" +
      newClassName.replace('/', '.') + "' because super class or implemented interfaces were changed.");
    // A later rename of the same original replaces its forward entry, while each new name keeps
    // its own reverse entry.
    this.renamedClasses.put(originalClassName, newClassName);
    this.originalClassNames.put(newClassName, originalClassName);
  }

  public String getOriginalName(String internalName) {
    String ret = (String) this.originalClassNames.get(internalName);
    // Names without an entry map to themselves, so callers can pass any internal name.
    return ret != null ? ret : internalName;
  }

  public String getRenamedName(String internalName) {
    String ret = (String) this.renamedClasses.get(internalName);
    return ret != null ? ret : internalName;
  }

  static AgentLog getLogger() {
    return log;
  }

  static boolean setShutdown(boolean shutdown) {
    // Returns the value assigned; because the field is static and volatile, the change is seen by
    // every runtime.
    return RebelRuntime.shutdown = shutdown;
  }
}
