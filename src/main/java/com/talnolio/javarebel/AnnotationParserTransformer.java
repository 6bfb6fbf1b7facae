/*
 * Javassist processor that brackets the class's parseAnnotation method with AnnotationRuntime
 * saveAndExit() at entry and restoreAndEnter() at exit, exceptional exits included because
 * insertAfter gets asFinally set to true.
 */
package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationParserTransformer extends JavassistClassBytecodeProcessor {

  static Class enterExitClass;
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // leave the annotation scope while parseAnnotation runs and re-enter it afterwards
    try {
      CtMethod m = ctClass.getDeclaredMethod("parseAnnotation");

      StringBuffer exprBefore = new StringBuffer();
      // Cached lazily; the component type of AnnotationRuntime[] is AnnotationRuntime.
      Class runtimeClass = (enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass);
      m.insertBefore( exprBefore.append(runtimeClass.getName()).append("#saveAndExit();").toString() );

      StringBuffer exprAfter = new StringBuffer();
      runtimeClass = (enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass);
      m.insertAfter( exprAfter.append(runtimeClass.getName()).append("#restoreAndEnter();").toString(), true);
    } catch (NotFoundException e) {
      // A class without parseAnnotation is logged and left unchanged; only NotFoundException is
      // caught, so compile errors from the inserted source still propagate.
      LoggerFactory.getInstance().error("Some annotation reloading might not work correctly!", e);
    }

  }
  

}
