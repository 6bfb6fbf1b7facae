/*
 * Puts a check at the start of each wrapped method: when BundleHooks.needsUpdate(this) is true,
 * the bundle's contents are reloaded, and otherwise control jumps straight to the original body.
 * The reload either stores a fresh Properties into the resources field or refills the map in
 * place. Which one is used depends on whether the class visitor saw that field.
 */
package com.talnolio.javarebel;

class PropertyBundleNeedsUpdateAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  final PropertyResourceBundleClassVisitor classVisitor;

  public PropertyBundleNeedsUpdateAdapter(PropertyResourceBundleClassVisitor classVisitor, MethodEmitter methodEmitter) {
    super(methodEmitter);
    this.classVisitor = classVisitor;
  }
  
  public void visitCode() {
    super.visitCode();

    // Put 'this' on stack
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z");
        
    Label originalBody = new Label();
    mv.visitJumpInsn(IFEQ, originalBody);
    
    Label reload = new Label();
    mv.visitLabel(reload);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitVarInsn(ALOAD, 0);
    
    // Decided while this method is visited, so it reflects only the fields the class visitor was
    // given before this method.
    if(PropertyResourceBundleClassVisitor.isResourcesSet(classVisitor)) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;");
      mv.visitFieldInsn(PUTFIELD, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;");
      mv.visitLabel(originalBody);

    } else {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;");
      // lookup is final on newer JDKs, so loadMap refills the map in place and both values are dropped.
      mv.visitInsn(POP2);
      mv.visitLabel(originalBody);
    }
  }
}
