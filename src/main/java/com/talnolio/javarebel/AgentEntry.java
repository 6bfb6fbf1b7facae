/*
 * Serves as the agent's entry points: transform runs the bytecode processors over each class being
 * loaded and tallies load statistics, afterDefineClass notifies load listeners once a managed
 * class is defined, and premain and main run start-up. premain initializes once and registers a
 * detector on the application's main class. main records the main class, its JAR and its
 * arguments, calls premain, then sets the flags and runs and removes the pending after-main
 * callbacks. The volatile main_called flag is shared with transform, which checks for the WebLogic
 * loader only before main has run.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javassist.NotFoundException;
import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * JVM java agent class.
 */
public class AgentEntry {

  /**
   * Returns a copy of the len bytes starting at off, run through the bytecode processors unless
   * the class is one the agent itself instruments. Full bootstrap runs first on every call, and a
   * null class name gets the plain copy back.
   */
  public static byte[] transform(ClassLoader loader, String className, byte[] bytecode_orig, int off, int len) {
    RebelBootstrap.initializeFull();
    
    AgentLog log = AgentLog.getInstance("Core");
    
    // Copying the slice makes the result independent of the caller's buffer; e.g. off 8 and len
    // 100 give a fresh 100-byte array.
    byte[] bytecode = new byte[len];
    System.arraycopy(bytecode_orig, off, bytecode, 0, len);
    if (className == null) return bytecode;
    
    // A 28-byte buffer that begins with this marker is returned untouched, and the user is told to
    // turn class sharing off.
    if (bytecode.length == 28 && new String(bytecode).startsWith("J9ROMCLASSCOOKIE")) {
      log.warnEcho("Please add -Xshareclasses:none to the JVM command line!");
      return bytecode;
    }
    
    // Before main has run, loading this WebLogic loader class is logged as an error; the new
    // Exception records the stack that triggered the load.
    if (!AgentEntry.main_called) {
      if ("weblogic.utils.classloaders.GenericClassLoader".equals(className)) {
        
        log.error("Weblogic GenericClassLoader loaded from", new Exception());
      }
    }
    try {
      int originalLength = bytecode.length;
      // Processors and stats use the slash form, so "a.b.C" becomes "a/b/C".
      String resourceName = className.replace('.', '/');

      // A class the agent itself instruments and defines is left as it is.
      if (!AnnotationRuntime.isInstrumentActive(resourceName)) {
        bytecode = SDKIntegrationImpl.runBytecodeProcessors(loader, resourceName, bytecode, true);
      }

      // Reloadable and instrumented classes count their processed size and are passed to dump;
      // other classes count their original size and are dumped only under trace logging.
      boolean log_bytecode = false;
      if (RebelRuntimeUtil.hasClassInfo(loader, resourceName)) {
        ClassLoadStats.reloadableBytes += bytecode.length;
        ClassLoadStats.reloadableCount++;
        log_bytecode = true;
      } else if (AnnotationRuntime.isInstrumentActive(resourceName)){
        ClassLoadStats.instrumentedBytes += bytecode.length;
        ClassLoadStats.instrumentedCount++;
        log_bytecode = true;
      } else {
        ClassLoadStats.otherBytes += originalLength;
        ClassLoadStats.otherCount++;
      }
      if (log_bytecode || log.isTraceEnabled()) {
        log.dump(resourceName, bytecode);
      }
      return bytecode;
    } catch (ProxyFailure e) {
      throw e;
    } catch (ClassCircularityError e) {
      log.error(null, e);
      throw e;
    } catch (Throwable e) {
      throw ClassNameUtils.logAndRethrow(e);
    }
  }

  /**
   * Fires load listeners only for a defined, managed class that the agent does not instrument
   * itself, matching the skip in transform; a null class or name returns at once.
   */
  public static void afterDefineClass(Class clazz, ClassLoader loader, String name) {
    if (clazz==null || name==null) {
      return;
    }
    
    if (AnnotationRuntime.isInstrumentActive(name.replace('.', '/'))) {
      return;
    }
    
    if (!RebelRuntimeUtil.isManagedClass(clazz)) {
      return;
    }
    
    SDKReloaderImpl.fireLoadListeners(clazz);
  }

  /**
   * Guards the reads of the two flags below; the flags are volatile so a write is seen by later
   * reads on any thread.
   */
  private static final Object lock = new Object();
  
  public static volatile boolean premain_called = false;
  public static volatile boolean main_called = false;
  
  /**
   * Java agent premain method. Runs the initialization only once.
   */
  public static void premain() throws IllegalAccessException, NoSuchMethodException,
      InvocationTargetException, NotFoundException {
    synchronized (lock) {
      if (premain_called) 
        return;
    }

    RebelInitializer.initialize();
    premain_called=true;
    // The application's main class (the first word of the java command) calls main below first.
    String mainClass = System.getProperty("sun.java.command", "").split(" ")[0];
    // Under java -jar that word is the jar's path, and its manifest names the main class.
    if (new File(mainClass).isFile()) {
      // try-with-resources closes the jar; e.g. "java -jar app.jar x" yields "app.jar", whose
      // manifest Main-Class is then read.
      try (JarFile jar = new JarFile(mainClass)) {
        mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class").trim();
      } catch (Exception e) {
        // no main class in the manifest: none is detected
      }
    }
    // The processor is keyed by slash form, e.g. "com.x.Main" becomes "com/x/Main".
    IntegrationFactory.getInstance().addIntegrationProcessor(mainClass.replace('.', '/'),
        new ClassTransformerBase(new SafeMainMethodDetectorFactory()));
  }

  /**
   * Java agent main method.
   * 
   * Records the main class, its JAR and arguments, then runs the after-main callbacks.
   */
  public static void main(Class markerClass, String[] mainMethodArgs) throws IllegalAccessException, NoSuchMethodException,
  InvocationTargetException, NotFoundException {
    synchronized (lock) {
      // skip duplicate call
      if (main_called) return;
    }

    File mainJarFile = null;
    
    // Any failure locating the JAR leaves mainJarFile null, which is recorded as a null main JAR.
    try {
      mainJarFile = ClassNameUtils.getJarFileForClass(markerClass);
    } catch (Throwable ignore) {

    }
    if (mainJarFile == null) {
      ContainerInfo.mainJar = null;
    } else {
      ContainerInfo.mainJar = mainJarFile.getAbsolutePath();
    }      
    ContainerInfo.mainClass = markerClass.getName();
    ContainerInfo.mainMethodArgs = mainMethodArgs;

    AgentLog log = AgentLog.getInstance("Core");
    log.info("Main JAR: " + ContainerInfo.mainJar);
    log.info("Main class: " + ContainerInfo.mainClass);
    log.info("Arguments: " + Arrays.asList(ContainerInfo.mainMethodArgs).toString());

    // premain returns at once if it already ran, so this call makes sure start-up is done even
    // when the agent premain did not run first.
    premain();

    // The flags are set only after premain returns, so the callbacks below run with initialization
    // finished.
    main_called = true;
    ContainerInfo.mainCalled = true;
    
    BaseInitializer.initialized = true;
    
    // A failing callback is logged and does not stop the rest, and finally removes each callback
    // after its run whether or not it threw.
    for(AfterMainCallback callback : (List<AfterMainCallback>) SDKIntegrationImpl.getAfterMainCallbacks()) {
      try {
        callback.afterMainCalled();
      } catch (Throwable t) {
        log.error(null, t);
      } finally {
        SDKIntegrationImpl.removeAfterMainCallback(callback);
      }
    }
  }

}
