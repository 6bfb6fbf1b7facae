/*
 * Wraps every method of a visited class in a ModifiersRewriter, which replaces Class.getModifiers
 * calls. The flag chosen at construction, read back through shouldCheckPremainCalled, decides
 * whether each replaced call is guarded by a runtime check that can fall back to the original
 * call.
 */
package com.talnolio.javarebel;

/**
 * {@link ClassVisitor} that translates {@link Class#getModifiers} into
 * {@link ArrayElementHolder#getModifiers}
 * 
 */
public class ModifierRewritingClassAdapter extends ClassAdapter implements BytecodeTransformer {

  private final boolean checkPremainCalled;

  /**
   * Defaults to unconditional rewriting, with no premain check.
   */
  public ModifierRewritingClassAdapter(ClassVisitor cv) {
    this(cv, false);
  }

  public ModifierRewritingClassAdapter(ClassVisitor cv, boolean checkPremainCalled) {
    super(cv);
    this.checkPremainCalled = checkPremainCalled;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter v = super.visitMethod(access, name, desc, signature, exceptions);
    return new ModifiersRewriter(this, v);
  }

  static boolean shouldCheckPremainCalled(ModifierRewritingClassAdapter adapter) {
    return adapter.checkPremainCalled;
  }

}
