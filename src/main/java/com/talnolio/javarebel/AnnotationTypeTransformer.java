package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * sun.reflect.annotation.AnnotationType: getInstance leaves the annotation scope like
 * AnnotationParser.annotationForMap, and once the annotation class was reloaded
 * (AnnotationReloadTracker) the cached type is dropped so that it is built again from the new
 * members.
 */
public class AnnotationTypeTransformer extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("getInstance");
    String jla = sharedSecrets() + ".getJavaLangAccess()";
    m.insertBefore("{ com.talnolio.javarebel.AnnotationRuntime.saveAndExit();"
        + " if (com.talnolio.javarebel.AgentEntry.premain_called && com.talnolio.javarebel.java5.AnnotationReloadTracker.shouldReload($1)) {"
        + "   " + jla + ".casAnnotationType($1, " + jla + ".getAnnotationType($1), null);"
        + "   com.talnolio.javarebel.java5.AnnotationReloadTracker.updateLastReloaded($1); } }");
    m.insertAfter("com.talnolio.javarebel.AnnotationRuntime.restoreAndEnter();", true);
  }

  /** The JDK's SharedSecrets moved between releases. */
  static String sharedSecrets() {
    String[] names = { "jdk.internal.access.SharedSecrets", "jdk.internal.misc.SharedSecrets", "sun.misc.SharedSecrets" };
    for (int i = 0; i < names.length; i++) {
      try {
        Class.forName(names[i], false, null);
        return names[i];
      } catch (ClassNotFoundException e) {
      }
    }
    return names[names.length - 1];
  }
}
