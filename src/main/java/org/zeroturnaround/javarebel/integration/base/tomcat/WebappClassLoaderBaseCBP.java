/*
 * Instruments a Tomcat webapp class loader to follow its lifecycle. After start, the loader is
 * registered both as a webapp loader and as a class loader whose resources come from its own
 * findResource. Before stop it is unregistered, and before a repository or jar is added it is
 * reinitialized. Only start is required: a missing start makes process fail, while a missing stop
 * or adder is skipped.
 */
package org.zeroturnaround.javarebel.integration.base.tomcat;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class WebappClassLoaderBaseCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    // processStart runs first because it is the only step that lets NotFoundException escape and
    // abort the processing.
    processStart(classPool, ctClass);
    processStop(classPool, ctClass);
    processReinit(classPool, ctClass);
  }
  
  private void processStart(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    ctClass.getDeclaredMethod("start").insertAfter(
          "{" +
          "   Integration integration = IntegrationFactory.getInstance();" +
          "  integration.registerWebappClassLoader($0);" +
          "  integration.registerClassLoader($0, new FindResourceClassResourceSource($0));" +
          "}");
  }
  
  private void processStop(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("stop");
      // Inserting at the start means unregistering happens before any of stop's own code runs,
      // even when stop later throws.
      method.insertBefore("{" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }
  }

  private void processReinit(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      // The two addRepository overloads are matched by exact parameter types, (URL) and (String,
      // File), so each one is hooked separately.
      CtMethod method = ctClass.getDeclaredMethod("addRepository", classPool.get(new String[] {"java.net.URL"}));
      method.insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }

    try {
      CtMethod method = ctClass.getDeclaredMethod("addRepository", classPool.get(new String[] {"java.lang.String", "java.io.File"}));
      method.insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }    
    
    try {
      // addJar is looked up by name only, so only its first declared overload is hooked.
      CtMethod method = ctClass.getDeclaredMethod("addJar");
      method.insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }    
  }

}
