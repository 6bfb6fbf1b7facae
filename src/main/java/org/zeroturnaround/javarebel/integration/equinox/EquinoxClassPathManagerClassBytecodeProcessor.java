/*
 * Instruments an Equinox ClasspathManager so that its bundle loader's class and resource lookups
 * go through the reloading integration. process imports packages, adds a logger field, and may add
 * a constructor stub to DirBundleFile. It then makes the manager a ClassResourceSource and makes
 * sure findLoadedClass exists. Finally it places integration checks in front of
 * findLocalClassImpl, findLocalResource and findLocalResources. Differences between Equinox
 * versions are detected by probing for methods and catching NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("java.io");
    classPool.importPackage("org.eclipse.osgi.baseadaptor.bundlefile");
    classPool.importPackage("org.eclipse.osgi.baseadaptor.loader");
    
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.support");

    // The generated findResourceImpl fallback body refers to jrLogger, so this field must exist
    // before that body is compiled.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Equinox\");", ctClass));    

    // This modifies DirBundleFile, a different class from the same pool, not ctClass.
    addStubs(classPool);
    
    processClassResourceSource(classPool, ctClass);

    // The prefix added to findLocalClassImpl calls findLoadedClass. When the method is missing,
    // one is added that asks the classloader under its own lock.
    try {
      ctClass.getDeclaredMethod("findLoadedClass");
    } catch (NotFoundException e) {
      // older versions lack this method, so add it
      ctClass.addMethod(CtNewMethod.make(
          "private Class findLoadedClass(String name) {" +
          "  synchronized (classloader) {" +
          "    return classloader.publicFindLoaded(name);" +
          "  }" +
          "}", ctClass));
    }
    
    // This is true only when defineClassHoldingLock is declared, and it selects the locking
    // wrapper for the prefix below.
    boolean hasLock = false;
    try {
      ctClass.getDeclaredMethod("defineClassHoldingLock");
      hasLock = true;
    } catch (NotFoundException e) {
      // expected result
    }
    
    // The method is matched by exact descriptor: (String, ClassLoadingStatsHook[]) returning
    // Class. Unlike getDeclaredMethod, getMethod can also find it in a superclass.
    CtMethod method = 
      ctClass.getMethod("findLocalClassImpl", "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;");
    // The prefix returns early with an already loaded class, then with a reloadable class from the
    // bundle's loader. Only when both are null does the original body run.
    String body = "Class result = findLoadedClass($1);" +
                "if (result != null) return result;" +
                "result = IntegrationFactory.getInstance().findReloadableClass((ClassLoader) classloader, $1);" +
                "if (result != null) return result;";
    // When names are locked individually, the per-name lock is released in finally only if this
    // call took it (initialLock), and early returns inside try still release it. Otherwise the
    // prefix runs synchronized on the classloader.
    if (hasLock) {
      body = "if ((LOCK_CLASSNAME) || (this.isParallelClassLoader)) {" +
             "  boolean initialLock = lockClassName($1);" +
             "  try {" + body +
             "  } finally {" +
             "    if (initialLock)" +
             "      unlockClassName($1);" +
             "  }" +
             "} else {" +
             "  synchronized (this.classloader) {" + body +
             "  }" +
             "}";
    }
    method.insertBefore(body); 
    
    // The integration's lookup replaces the original only when it reports the resource replaced
    // for this loader and name. Otherwise the original body runs unchanged.
    method = ctClass.getDeclaredMethod("findLocalResource", classPool.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
    method
    .insertBefore("{" +
                "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
                "    return integration.findResource((ClassLoader) classloader, $1);" +
                "}");

    method = ctClass.getDeclaredMethod("findLocalResources", classPool.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
    method
    .insertBefore("{" +
                "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
                "    return integration.findResources((ClassLoader) classloader, $1);" +
                "}");    
  }

  /**
   * If DirBundleFile declares no (File) constructor, an empty one declaring IOException is added.
   */
  private void addStubs(ClassPool classPool) throws CannotCompileException, NotFoundException {
    CtClass ctClass = classPool.get("org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile");
    try {
      ctClass.getDeclaredConstructor(classPool.get(new String[]{(fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass).getName()}));
    } catch (NotFoundException e) {
      // no constructor detected, generate a stub
      ctClass.addConstructor(CtNewConstructor.make(
                " public DirBundleFile(File basefile) throws IOException " +
                " {" +
                "  " +
                "} ", ctClass));
      
    }
  }

  private void processClassResourceSource(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(classPool.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));
    
    // isOldVersion is true when findLocalEntry takes (String, int). It decides whether the fast
    // path is unconditional and whether $3 is passed to findLocalEntry.
    boolean isOldVersion = false;
    try {
      // check if newest version
      classPool.importPackage("org.eclipse.core.runtime.internal.adaptor");
      // If URLConverterImpl cannot be resolved, compiling this field throws, and control moves to
      // the fallback in the catch block. The catch takes any Exception, so a failure in the steps
      // after it also leads there.
      ctClass.addField(CtField.make("private static final URLConverterImpl converter = new URLConverterImpl();", ctClass));
      CtMethod method = ctClass.getDeclaredMethod("findResourceImpl", classPool.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile", int.class.getName()}));
      // use URL converter to get resource
      method.insertAfter("if ($_ != null) {" +
                "  java.net.URL u = converter.resolve($_);" +
                "  if (u != null && ResourceUtils.isFileURL(u))" +
                "    $_ = u;" +
                "}");

    } catch (Exception e) {
      // URLConverterImpl is not available, fall back to patching findResourceImpl directly
      LoggerFactory.getLogger("Equinox").info("Could not find URLConverterImpl, reverting to old version");
      try {
        ctClass.getDeclaredMethod("findLocalEntry", classPool.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), int.class.getName()}));
        isOldVersion = true;
      } catch (NotFoundException ne) {
        // newer version
      }

      CtMethod method = ctClass.getDeclaredMethod("findResourceImpl", classPool.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile", int.class.getName()}));
      // The original is copied before setBody, so the new body can delegate to it through $$ with
      // all arguments.
      ctClass.addMethod(CtNewMethod.copy(method, "__findResourceImpl", ctClass, null));
      // In newer versions the fast path runs only for $3 < 1. For example, $3 = 0 tries the local
      // entry's file URL first, while $3 = 2 goes straight to __findResourceImpl. Errors from
      // getLocalURL are ignored, and the stopwatch is stopped in finally when it is not null.
      method.setBody(
          "{" + (isOldVersion ? "" : "if  ($3 < 1)") +
          "  {" +
          "    StopWatch sw = jrLogger.createStopWatch(\"Equinox#findResourceImpl\");" +
          "    try {" +
          "      org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = findLocalEntry($1" + (isOldVersion ? ", $3" : "") + ");" +
          "      if (be != null) {" +
          "        try {" +
          "          java.net.URL u = be.getLocalURL();" +
          "          if (u != null && ResourceUtils.isFileURL(u))" +
          "            return u;" +
          "        } catch (Exception e) {}" +
          "      }" +
          "    } finally {" +
          "      if (sw != null) sw.stop();" +
          "    }" +
          "  }" +
          "  return __findResourceImpl($$);" +
          "}");
    }
    
    // These wrap findLocalResource(s), which already carry the replaced-resource prefixes, so the
    // integration also sees replaced resources through this source.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        " return ResourceUtil.asResource(findLocalResource(name));" +
        "}", ctClass));    
    
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        " return ResourceUtil.asResources(findLocalResources(name));" +
        "}", ctClass));    
    
    // A class name becomes a path, so "a.B" is looked up as "a/B.class".
    ctClass.addMethod(CtNewMethod.make(
                "public Resource getClassResource(String className) {" +
                " return getLocalResource(className.replace('.', '/') + \".class\");" +
                "}", ctClass));

    // touch other plugins if reloading is enabled
    ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
      // Every call named initialize inside initialize, whatever its target, is rewritten. Each one
      // proceeds with type and classloader as its arguments and then calls checkPluginListener
      // when PluginListener is enabled.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("initialize".equals(m.getMethodName())) {
          m.replace("{" +
                "  $proceed(type, classloader);" +
                "  if (PluginListener.isEnabled()) {" +
                "    PluginListener.checkPluginListener(type, classloader);" +
                "  }" +
                "}");
        } 
      }
    });

    // The bundle's loader is managed, with this ClasspathManager as its class and resource source.
    ctClass.getDeclaredMethod("initialize").insertAfter("if (classloader != null)"
        + " IntegrationFactory.getInstance().registerClassLoader((ClassLoader) classloader, this);");
  }

static Class classResourceSourceClass;

static Class fileClass;

static Class stringClass;
/**
 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the cause attached. The
 * static fields above cache each looked-up class after its first use.
 */
static Class classForName(String name) {
try {
return Class.forName(name);
} catch (ClassNotFoundException e) {
throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
}
}
}
