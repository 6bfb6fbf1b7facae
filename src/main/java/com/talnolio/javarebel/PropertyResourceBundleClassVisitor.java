/*
 * Rewrites PropertyResourceBundle-style classes. While visiting fields it records whether a
 * Properties field named resources exists, and every method adapter it creates reads that flag.
 * Fields must therefore be reported before methods for the reload path to pick the right store.
 */
package com.talnolio.javarebel;

public class PropertyResourceBundleClassVisitor extends ClassAdapter implements BytecodeTransformer {

  private boolean hasResourcesField;
  
  public PropertyResourceBundleClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value) {
    if ("resources".equals(name) && "Ljava/util/Properties;".equals(desc)) {
      hasResourcesField = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }
  
  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature,
                                   String[] exceptions) {
    MethodEmitter methodEmitter;

    methodEmitter = super.visitMethod(access, name, desc, signature, exceptions);
    // The static initializer starts with < but is not <init>, so it is left unchanged.
    if (!name.startsWith("<")) {
      // All non-constructors require reload check
      methodEmitter = new PropertyBundleNeedsUpdateAdapter(this, methodEmitter);
    } else if ("<init>".equals(name)) {
      // Constructor has to attach this instance to watchlist
      methodEmitter = new PropertyBundleAttachAdapter(methodEmitter);
    }
    return methodEmitter;
  }
  
  static boolean isResourcesSet(PropertyResourceBundleClassVisitor visitor) {
    return visitor.hasResourcesField;
  }
}
