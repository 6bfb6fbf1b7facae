/*
 * Wraps every concrete, non-native declared method whose name contains "Annotation". Before the
 * body runs, AnnotationRuntime.saveAndExit clears the thread's agent brackets; afterwards
 * restoreAndEnter puts them back, so the method runs as application code. Passing true to
 * insertAfter makes the restore run also when the method throws.
 */
package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * IBM com.ibm.oti.reflect.AnnotationHelper: like AnnotationMapTransformer, its annotation methods
 * leave the annotation scope while they run and re-enter it afterwards.
 */
public class AnnotationHelperTransformer extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      if (m.getName().indexOf("Annotation") >= 0 && !Modifier.isAbstract(m.getModifiers()) && !Modifier.isNative(m.getModifiers())) {
        m.insertBefore("com.talnolio.javarebel.AnnotationRuntime.saveAndExit();");
        m.insertAfter("com.talnolio.javarebel.AnnotationRuntime.restoreAndEnter();", true);
      }
    }
  }
}
