/*
 * Instruments the bundle-loading methods of a ResourceBundle-style class, matched by exact name
 * and descriptor. loadBundle and newBundle0 get a LoadBundleAdapter, and handleGetBundle gets the
 * context wrapper around its PropertyResourceBundle construction; every other method passes
 * through.
 */
package com.talnolio.javarebel;

public class ResourceBundleClassVisitor extends ClassAdapter implements BytecodeTransformer {
  public ResourceBundleClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature,
                                   String[] exceptions) {
    MethodEmitter methodEmitter;

    methodEmitter = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc)) {
      // Created without slot numbers, unlike the newBundle0 case below.
      methodEmitter = new LoadBundleAdapter(methodEmitter);
    } else if (name.equals("handleGetBundle") && "(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/util/ResourceBundle;".equals(desc)) {
      methodEmitter = new BundleGetAdapter(methodEmitter);
    } else if (name.equals("newBundle0") && "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/ClassLoader;Z)Ljava/util/ResourceBundle;".equals(desc)) {
      // ResourceBundle.Control of JDK 9 and later: the loader is in slot 3, the bundle name in 1.
      methodEmitter = new LoadBundleAdapter(methodEmitter, 3, 1);
    }
    return methodEmitter;
  }

}
