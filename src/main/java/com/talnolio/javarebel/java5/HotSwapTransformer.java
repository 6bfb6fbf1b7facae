/*
 * Supplies replacement bytes when an already loaded, managed class is redefined, and returns null
 * to leave initial loads and unmanaged classes unchanged.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.AnnotationRuntime;
import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.RebelFeatures;
import com.talnolio.javarebel.RebelRuntimeUtil;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

final class HotSwapTransformer implements ClassFileTransformer {

  public byte[] transform(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] classBytes)
      throws IllegalClassFormatException {
    // A null class means an initial load rather than a redefinition, which this transformer
    // ignores.
    if (clazz == null) {
      return null;
    }
    if (RebelFeatures.isNativeEnabled()) {
      // Skips classes that InstrumentationRedefiner is currently redefining under enterInstrument,
      // so its own redefinitions are not replaced a second time.
      if (!AnnotationRuntime.isInstrumentActive(className)) {
        AnnotationRuntime.enterRedefine();
        try {
          if (RebelRuntimeUtil.isManagedClass(clazz)) {
            RebelRuntimeUtil.isModified(clazz);
            // The class manager is looked up by the dotted name, e.g. a/b/C becomes a.b.C.
            return RebelRuntimeUtil.getRuntimeOf(clazz).getClassManager(className.replace('/', '.')).getHotSwapBytes();
          } else {
            AgentInstall.getLog().info("Hotswap for non-managed class '" + className + "' in " + ClassNameUtils.identityToString(loader) + ".");
          }
        } finally {
          AnnotationRuntime.exitRedefine();
        }
      }
    }
    return null;
  }

}
