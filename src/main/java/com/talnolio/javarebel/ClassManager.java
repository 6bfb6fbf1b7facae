package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.objectweb.asm.Opcodes;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Resource;

/**
 * One per managed class of a runtime. It holds the class's resource and metadata and gives the
 * class its accessor. When a check finds the resource changed, the new version is instrumented like
 * the first one (with HotSwapAdapter mapping what the JVM cannot add) and the loaded class is
 * redefined in place; a fresh accessor then tells the running method to call itself again, so the
 * new code runs from that call on.
 */
public class ClassManager {

  private static final AgentLog log = AgentLog.getInstance("Core");

  private final RebelRuntime runtime;
  private final String className;
  private final ClassInfo classInfo;
  private final int originalCacheIndex;
  private final ClassStructure baseStructure;
  private ClassStructure loadedStructure;
  private volatile Resource resource;
  private long lastModified;
  private final int transformedHash;
  private boolean modified;
  private boolean partiallyReloaded;
  private boolean reloadChecks = true;
  private static final boolean DEFAULT_POLL_CHANGES = true;
  private boolean pollChanges = DEFAULT_POLL_CHANGES;
  private int version;
  private byte[] hotSwapBytes;
  private ReloadCheckListener reloadCheckListener;

  public ClassManager(RebelRuntime runtime, String className, Resource resource, ClassInfo classInfo, int transformedHash, int originalCacheIndex) {
    this.runtime = runtime;
    this.className = className;
    this.resource = resource;
    this.classInfo = classInfo;
    this.transformedHash = transformedHash;
    this.originalCacheIndex = originalCacheIndex;
    this.lastModified = resource.lastModified();
    // The class was defined from the SDK-processed bytes, kept in the class cache when they differ.
    byte[] cached = originalCacheIndex == -1 ? null : ClassCache.get(originalCacheIndex);
    this.baseStructure = ClassStructure.of(cached != null ? cached : resource.getBytes());
    this.loadedStructure = baseStructure;
    if (NameUtils.isReloadableClassName(className)) {
      ClassLookup.defineLocator(runtime);
    }
    ReloadManager.registerResource(this);
    CounterHolder.startHeartBeat();
  }

  public ClassInfo getClassInfo() {
    return classInfo;
  }

  public Resource getResource() {
    return resource;
  }

  /** A new resource for the class; the next check reloads from it. */
  public synchronized void setClassResource(Resource resource) {
    this.resource = resource;
    this.modified = true;
  }

  /** Called from the class's static initializer: the class is defined now. */
  public void initClass() {
    if (classInfo.getDefinedClass() == null) {
      classInfo.setDefinedClass(RebelClassLoaders.getRebelClassLoader(runtime.getClassLoader()).findLoaded(className));
    }
  }

  /** Gives the class a new accessor through its __jr_update__. */
  public void newAccessor(boolean initial) {
    Class c = classInfo.getDefinedClass();
    if (c == null) {
      initClass();
      c = classInfo.getDefinedClass();
    }
    if (c.isInterface()) {
      return; // ClassProxyBuilder gives interfaces no accessor
    }
    // The agent's own call: Class.getMethod, as instrumented, hides the generated members.
    AnnotationRuntime.enter();
    try {
      final Accessor accessor = new Accessor(version);
      Class type = AccessorBase.class;
      Object value = accessor;
      if (!RebelFeatures.isSharedAccessor()) {
        // the class's own accessor type (defineAccessorInterfaceClass), answered by this accessor
        type = Class.forName(NameUtils.accessorNameFor(className), false, c.getClassLoader());
        value = Proxy.newProxyInstance(c.getClassLoader(), new Class[] {type}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
              return m.invoke(accessor, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        });
      }
      c.getMethod("__jr_update__", new Class[] {type}).invoke(null, new Object[] {value});
    } catch (Exception e) {
      log.error("Could not set the accessor of '" + className + "'", e);
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public synchronized boolean checkModified() {
    if (modified) {
      return true;
    }
    if (reloadCheckListener != null && classInfo.getDefinedClass() != null) {
      return reloadCheckListener.isModified(classInfo.getDefinedClass());
    }
    return pollChanges && resource.lastModified() > lastModified;
  }

  /** Reloads the class if its resource changed; generated __jr_check__ calls this. */
  public void checkReload() {
    if (!reloadChecks || runtime.isDisabled()) {
      return;
    }
    synchronized (this) {
      if (checkModified()) {
        reloadClass();
      }
    }
  }

  public synchronized void reloadClass() {
    modified = false;
    Resource r = resource;
    lastModified = r.lastModified();
    Class c = classInfo.getDefinedClass();
    if (c == null) {
      return;
    }
    String internalName = className.replace('.', '/');
    try {
      byte[] bytes = SDKIntegrationImpl.processManagedClass(runtime.getClassLoader(), internalName, r.getBytes());
      ClassStructure current = ClassStructure.of(bytes);
      partiallyReloaded = baseStructure.isHierarchyChanged(current);
      if (partiallyReloaded) {
        ReloadLog.warn("Class '" + className + "' was not reloaded: its superclass or interfaces changed.");
        return;
      }
      ClassInfoCollector collector = new ClassInfoCollector(runtime);
      byte[] newBytes = ClassTransformer.transform(bytes, VisitorChainFactory.create(internalName, collector, runtime, baseStructure, current), className, runtime.getClassLoader());
      hotSwapBytes = newBytes;
      ClassRedefinerHolder.redefineClassChecked(c, newBytes);
      version++;
      classInfo.reloaded(collector.classInfo.getSourceNode());
      if (current.findMethod("<clinit>", "()V") != null && HotSwapAdapter.hasAddedStaticFields(current, baseStructure) && HotSwapAdapter.hasAddedStaticFields(current, loadedStructure)) {
        // static fields new in this version get the values the new static initializer gives them;
        // the agent's own lookup, as the instrumented getDeclaredMethod hides the generated members
        Method init;
        AnnotationRuntime.enter();
        try {
          init = c.getDeclaredMethod(HotSwapAdapter.INIT_ADDED, new Class[0]);
        } finally {
          AnnotationRuntime.exit();
        }
        init.setAccessible(true);
        init.invoke(null, new Object[0]);
      }
      loadedStructure = current;
      newAccessor(false);
      ReloadLog.infoEcho("Reloading class '" + className + "'.");
      SDKReloaderImpl.fireReloadListeners(c);
    } catch (Throwable t) {
      ReloadLog.error("Class '" + className + "' could not be reloaded: " + t);
      log.error(null, t);
    }
  }

  /** The bytes of the last reload, for a redefinition of the class. */
  public byte[] getHotSwapBytes() {
    return hotSwapBytes;
  }

  public boolean isPartiallyReloaded() {
    return partiallyReloaded;
  }

  public synchronized void setReloadCheckListener(ReloadCheckListener listener) {
    this.reloadCheckListener = listener;
  }

  public synchronized void setReloadChecks(boolean enabled) {
    this.reloadChecks = enabled;
  }

  public synchronized void enablePollChanges() {
    this.pollChanges = true;
  }

  public synchronized void setDefaultPollChanges() {
    this.pollChanges = DEFAULT_POLL_CHANGES;
  }

  /**
   * When reloading is not enabled, ClassProxyBuilder gives the class its own accessor type, which is
   * defined here in the class's loader: an interface that has AccessorBase's selectors.
   */
  public void defineAccessorInterfaceClass() {
    String name = NameUtils.accessorNameFor(className.replace('.', '/'));
    ClassWriter cw = new ClassWriter(0);
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC, name, null,
      "java/lang/Object", new String[] {TypeDescriptor.getInternalName(AccessorBase.class)});
    cw.visitEnd();
    ClassTransformer.defineInternalClass(runtime.getClassLoader(), name.replace('/', '.'), cw.toByteArray(), null);
  }

  public void dump(PrintWriter out) {
    out.println(className + " version " + version + " (id " + transformedHash + ") from " + resource
      + (originalCacheIndex == -1 ? "" : " (cached " + originalCacheIndex + ")"));
  }

  public synchronized void destroy() {
    reloadChecks = false;
    reloadCheckListener = null;
  }

  /**
   * The accessor of one class version. It handles no selector id itself, so generated selectors
   * fall back to the superclass or a NoSuchMethodError.
   */
  static final class Accessor implements AccessorBase {
    final int version;

    Accessor(int version) {
      this.version = version;
    }

    public Object __jr_static_selector__(int id, Object[] args) {
      throw RebelRuntime.NO_SUCH_METHOD;
    }

    public Object __jr_selector__(int id, Object self, Object[] args) {
      throw RebelRuntime.NO_SUCH_METHOD;
    }

    public Object __jr_package_selector__(int id, Object self, Object[] args) {
      throw RebelRuntime.NO_SUCH_METHOD;
    }
  }
}
