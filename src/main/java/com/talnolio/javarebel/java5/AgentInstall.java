/*
 * Agent entry point that instruments bootstrap classes at VM start and wires up runtime
 * redefinition. premain does its work once per VM: it initializes the bootstrap and feature flags
 * and registers class names from the agent argument. Only when the agent classes sit on the boot
 * class path does it redefine every registered bootstrap class and install an
 * InstrumentationRedefiner and a HotSwapTransformer; otherwise it prints how to fix the setup.
 * redefineAll tries one batch redefinition and falls back to per-class attempts. On legacy VMs the
 * private redefinition counter of Class is raised by reflection after each redefinition, also on
 * behalf of InstrumentationRedefiner.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.AnnotationRuntime;
import com.talnolio.javarebel.ArrayElementHolder;
import com.talnolio.javarebel.AgentEntry;
import com.talnolio.javarebel.BaseInitializer;
import com.talnolio.javarebel.BootstrapInstrumenters;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassHistory;
import com.talnolio.javarebel.ClassMetadata;
import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.ClassRedefinerHolder;
import com.talnolio.javarebel.ClassStructure;
import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.ClassVisitorAdapter;
import com.talnolio.javarebel.FeatureFlags;
import com.talnolio.javarebel.AgentLog;
import com.talnolio.javarebel.NativeFlags;
import com.talnolio.javarebel.RebelBootstrap;
import com.talnolio.javarebel.RebelClassLoaders;
import com.talnolio.javarebel.RebelFeatures;
import com.talnolio.javarebel.reload.AgentReloader;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.Map;

import javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.InstrumentationHolder;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Installs itself into Java via agent mechanism.
 */
public class AgentInstall {

  private static final AgentLog log = AgentLog.getInstance("Core");

  /**
   * Reflective handle on the private redefinition counter of Class; it is null when the field does
   * not exist or access is refused, which makes incrementRedefinedCount do nothing.
   */
  private static final Field classRedefinedCountField = createClassRedefinedCountField();

  /**
   * Guards against the agent being attached more than once; later calls only warn and return.
   */
  private static boolean premainCalled = false;

  private static Field createClassRedefinedCountField() {
    try {
      Field f = Class.class.getDeclaredField("classRedefinedCount");
      f.setAccessible(true);
      return f;
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  public static void premain(String arg, Instrumentation instrumentation) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
    if (premainCalled) {
      log.warnEcho("");
      log.warnEcho("You have multiple '" + ClassNameUtils.getRebelJarPath() + "'s as -javaagent in your server startup script");
      log.warnEcho("");
      return;
    } else {
      premainCalled = true;
    }

    try {
      // Missing reloader dependencies are silently skipped; any other failure is printed, but
      // startup goes on.
      AgentReloader.init(instrumentation);
    } catch (NoClassDefFoundError e) { // ignore when dependencies not in class path
    } catch (Throwable t) {
      t.printStackTrace();
    }

    RebelBootstrap.initializeFull();

    FeatureFlags.initialize();

    // The argument is a comma-separated list of class names, e.g. "a.B,c.D" registers a/B and c/D,
    // each with its own find-class processor; a null or empty argument registers none.
    if (arg != null && !"".equals(arg)) {
      String[] classnames = arg.split(",");
      for (int i = 0; i < classnames.length; i++) {
        String className = classnames[i].replace('.', '/');
        IntegrationFactory.getInstance().addIntegrationProcessor(className, new FindClassClassBytecodeProcessor());
      }
    }

    // The boot loader is represented as null, so this holds when NativeFlags was loaded by the
    // same loader as Class itself.
    if (NativeFlags.class.getClassLoader() == Class.class.getClassLoader()) { // loaded from the boot class path
      redefineAll(instrumentation);
      registerRedefiner(instrumentation);
      BaseInitializer.initialize();
      registerTransformer(instrumentation);
    } else {
      // at this point we know that we are willing to work on but no -Xbootclasspath/a:<path> is added
      File ownFile = ClassNameUtils.getRebelJarPath();
      // When the jar lies in the working directory, the suggested option uses the bare file name
      // instead of the full path.
      boolean ownFileNameRelative = ownFile.getParentFile().equals(new File(System.getProperty("user.dir")));
      log.warnEcho("");
      log.warnEcho("");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("Please rename '" + ownFile.getName() + "' to '" + NativeFlags.getJarBaseName() + ".jar'");
      log.warnEcho("or add '-Xbootclasspath/a:" + (ownFileNameRelative ? ownFile.getName() : ownFile.getPath()) + "' to the command line!");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("");
      log.warnEcho("");
    }

    AgentEntry.premain();

    if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
      // Only a system loader that is a URLClassLoader is registered; other loader types are
      // skipped.
      RebelClassLoaders.registerRebelClassLoader((URLClassLoader) ClassLoader.getSystemClassLoader());
    }
    InstrumentationHolder.setInstrumentation(instrumentation);
   }

  private static void redefineAll(Instrumentation instrumentation) {
    try {
      // All registered classes are first redefined in one call, with one ClassDefinition per map
      // entry in iteration order.
      ClassDefinition[] definitions = new ClassDefinition[BootstrapInstrumenters.instrumenters.size()];
      int i = 0;
      for (Map.Entry<Class, ClassBytecodeProcessor> e : BootstrapInstrumenters.instrumenters.entrySet()) {
        Class clazz = e.getKey();
        ClassBytecodeProcessor processor = e.getValue();
        definitions[i++] = new ClassDefinition(clazz, processBytecode(clazz, processor));
      }
      instrumentation.redefineClasses(definitions);
      // On legacy VMs the counter of each redefined class is raised by one here.
      if (RebelFeatures.isLegacyVm()) {
        for (Class clazz : BootstrapInstrumenters.instrumenters.keySet()) {
          incrementRedefinedCount(clazz);
        }
      }
      ArrayElementHolder.initializeAfterRedefinition();
    } catch (Throwable t) {
      log.error("Transforming failed with", t);
      // Fallback after the batch failed: each class is retried alone using a reused single-slot
      // array, so one bad class does not stop the others, and each failure is logged together with
      // the exclusion property that hides it.
      ClassDefinition[] definitions = new ClassDefinition[1];
      boolean success = true;
      for (Map.Entry<Class, ClassBytecodeProcessor> e : BootstrapInstrumenters.instrumenters.entrySet()) {
        Class clazz = e.getKey();
        try {
          ClassBytecodeProcessor processor = e.getValue();
          log.info("We try to transform '{}' with '{}'", new Object[]{clazz.getName(), processor.getClass().getName()});
          definitions[0] = new ClassDefinition(clazz, processBytecode(clazz, processor));
          instrumentation.redefineClasses(definitions);
          if (RebelFeatures.isLegacyVm()) {
            incrementRedefinedCount(clazz);
          }
        } catch (Throwable t1) {
          success = false;
          log.errorEcho("Failed to redefine class on startup '" + clazz.getName() + "'", t1);
          log.info("Add -Drebel.exclude_from_startup={} to hide the error", new Object[]{clazz.getName()});
        }
      }
      // success stays true only if every single-class retry went through.
      if (success) {
        log.info("Really all successful?");
      }
    }
  }

  private static void registerRedefiner(Instrumentation instrumentation) {
    ClassRedefinerHolder.setRedefiner(new InstrumentationRedefiner(instrumentation));
  }

  private static void registerTransformer(Instrumentation instrumentation) {
    instrumentation.addTransformer(new HotSwapTransformer());
  }

  /**
   * Increments the classRedefinedCount field of the given class.
   * @param clazz Class
   */
  private static void incrementRedefinedCount(Class clazz) {
    // The counter update is bracketed by enter and exit, with exit in finally so it also runs when
    // the reflective access fails.
    AnnotationRuntime.enter();
    try {
      if (classRedefinedCountField != null) {
        try {
          // This reads and then writes, so a count of 3 becomes 4; access errors are logged and
          // the count is left as it was.
          int v = classRedefinedCountField.getInt(clazz);
          classRedefinedCountField.setInt(clazz, v + 1);
        } catch (IllegalArgumentException e) {
          log.error(null, e);
        } catch (IllegalAccessException e) {
          log.error(null, e);
        }
      }
    } finally {
      AnnotationRuntime.exit();
    }
  }


  private static byte[] processBytecode(Class clazz, ClassBytecodeProcessor processor) {
    final byte[] originalBytes = ClassTransformer.getClassBytes(clazz);
    // When supported, the structure of the untransformed bytes is recorded before the processor
    // runs, so the history holds the class's shape before instrumentation.
    if (RebelFeatures.isSupported()) {
      ClassHistory.record(clazz, toClassStructure(originalBytes));
    }
    final byte[] transformedBytes = processor.process(clazz.getClassLoader(), clazz.getName(), originalBytes);
    // The processed bytes are passed to the log's dump under the tag refl before being returned.
    log.dump("refl", transformedBytes);
    return transformedBytes;
  }

  private static ClassStructure toClassStructure(byte[] bytecode) {
    ClassMetadata cmd = new ClassMetadata();
    // Method bodies are skipped, so only declared members and class-level data reach the metadata.
    new ClassReader(bytecode).accept(new ClassVisitorAdapter(cmd, null), ClassReader.SKIP_CODE);
    return cmd.getStructure();
  }

  /**
   * Package-level access so the hot-swap transformer and the redefiner log through the same logger
   * as the agent.
   */
  static AgentLog getLog() {
    return log;
  }

  /**
   * Lets InstrumentationRedefiner raise the counter after its own redefinitions on legacy VMs.
   */
  static void countRedefinition(Class clazz) {
    incrementRedefinedCount(clazz);
  }

}
