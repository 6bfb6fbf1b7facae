package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * java.io.ObjectStreamClass and its vendor copies. The default serialVersionUID of a managed class
 * is computed from its class file, so the members the agent adds do not change it, and the
 * serial fields are read outside the agent's reflection view (only the JVM's own fields).
 */
public class JavassistSerialPatcher extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    String[] suidMethods = { "computeDefaultSUID", "_computeSerialVersionUID" };
    for (int i = 0; i < suidMethods.length; i++) {
      CtMethod m = find(ctClass, suidMethods[i]);
      if (m != null) {
        m.insertBefore("if (com.talnolio.javarebel.AgentEntry.premain_called) { Long suid = com.talnolio.javarebel.SerialHelper.managedSUID($1); if (suid != null) return suid.longValue(); }");
      }
    }
    CtMethod fields = find(ctClass, "getDefaultSerialFields");
    if (fields != null) {
      fields.insertBefore("com.talnolio.javarebel.AnnotationRuntime.enter();");
      fields.insertAfter("com.talnolio.javarebel.AnnotationRuntime.exit();", true);
    }
  }

  private static CtMethod find(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }
}
