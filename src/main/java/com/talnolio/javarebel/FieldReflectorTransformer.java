package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * java.io.ObjectStreamClass$FieldReflector: its constructor reads the serial fields outside the
 * agent's reflection view, so their offsets and modifiers are the JVM's own.
 */
public class FieldReflectorTransformer extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      ctors[i].insertBeforeBody("com.talnolio.javarebel.AnnotationRuntime.enter();");
      ctors[i].insertAfter("com.talnolio.javarebel.AnnotationRuntime.exit();", true);
    }
  }
}
