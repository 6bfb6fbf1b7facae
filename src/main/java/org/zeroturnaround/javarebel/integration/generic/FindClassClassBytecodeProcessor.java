package org.zeroturnaround.javarebel.integration.generic;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a class loader's findClass(String) return the reloadable version of a class first,
 * registering the loader (its classes read through findResource) unless it is registered already.
 */
public class FindClassClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("findClass", new CtClass[] {cp.get("java.lang.String")}).insertBefore(
        "{" +
        "  org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader($0, new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));" +
        "  Class result = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null) return result;" +
        "}");
  }
}
