/*
 * Hooks a Jetty webapp class loader so that the reloading integration reinitializes the loader
 * each time classpath entries are added through addClassPath or addJars. Each hook is optional:
 * when a method is not declared, it is skipped silently.
 */
package org.zeroturnaround.javarebel.integration.base.jetty;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EclipseJettyWebappClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    
    processReinit(classPool, ctClass);
  }
  
  private void processReinit(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      // The method is looked up by name only, so just the first declared overload is instrumented.
      CtMethod method = ctClass.getDeclaredMethod("addClassPath");
      // The call is appended after the method body, so reinitialization sees the class path with
      // the new entries already added.
      method.insertAfter("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }

    try {
      CtMethod method = ctClass.getDeclaredMethod("addJars");
      method.insertAfter("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // not found
    }    
  }

}
