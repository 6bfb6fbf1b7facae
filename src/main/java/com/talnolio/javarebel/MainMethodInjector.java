package com.talnolio.javarebel;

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
    // Class.forName needs the dotted name.
    ClassTransformer.emitForName(mv, MainMethodDetector.getClassName(owner).replace('/', '.'));
    // 25 = ALOAD
    mv.visitVarInsn(25, 0);
    if (componentType == null) {
      componentType = new AgentEntry[0].getClass().getComponentType();
    }
    // 184 = INVOKESTATIC
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(componentType), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V");
  }
}
