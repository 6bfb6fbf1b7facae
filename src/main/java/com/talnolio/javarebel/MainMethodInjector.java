/*
 * Emits, before main's original code, a static call to AgentEntry.main passing what emitForName
 * pushes for the owning class plus main's args array.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.Opcodes;

class MainMethodInjector extends AbstractMethodAdapter {
  static Class componentType;
  final MainMethodDetector owner;

  public MainMethodInjector(MainMethodDetector owner, MethodEmitter mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitCode() {
    super.visitCode();
    // Slashes become dots, so com/example/App becomes com.example.App.
    ClassTransformer.emitForName(mv, MainMethodDetector.getClassName(owner).replace('/', '.'));
    // In a static main, local 0 is the String[] parameter.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    if (componentType == null) {
      // The array's component type is AgentEntry.class, cached in a static shared by all
      // instances.
      componentType = new AgentEntry[0].getClass().getComponentType();
    }
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(componentType), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V");
  }
}
