/*
 * Javassist processor that brackets the class's annotationForMap method: a static
 * AnnotationRuntime saveAndExit() call is inserted at its start and restoreAndEnter() at its end,
 * with insertAfter's true flag making the closing call run on exceptional exit too. If the method
 * is absent, NotFoundException leaves process.
 */
package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationMapTransformer extends JavassistClassBytecodeProcessor {

  static Class enterExitClass;
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // leave the annotation scope while annotationForMap runs and re-enter it afterwards
    CtMethod m = ctClass.getDeclaredMethod("annotationForMap");

    StringBuffer exprBefore = new StringBuffer();
    // Caches AnnotationRuntime's Class on first use, since the component type of
    // AnnotationRuntime[] is AnnotationRuntime itself.
    Class runtimeClass = (enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass);
    m.insertBefore( exprBefore.append(runtimeClass.getName()).append("#saveAndExit();").toString() );

    StringBuffer exprAfter = new StringBuffer();
    runtimeClass = (enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass);
    m.insertAfter( exprAfter.append(runtimeClass.getName()).append("#restoreAndEnter();").toString(), true);

  }
  

}
