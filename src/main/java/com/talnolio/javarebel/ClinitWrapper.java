package com.talnolio.javarebel;

/**
 * Wraps a static initializer: the listener emits its setup at the start of the code, and the
 * optional second listener before each return.
 */
public class ClinitWrapper extends AbstractMethodAdapter implements BytecodeTransformer {

  private final boolean atStart;
  private final ClinitListener listener;
  private final ClinitListener beforeReturn;

  public ClinitWrapper(MethodEmitter mv, boolean atStart, ClinitListener listener, ClinitListener beforeReturn) {
    super(mv);
    this.atStart = atStart;
    this.listener = listener;
    this.beforeReturn = beforeReturn;
  }

  public void visitCode() {
    super.visitCode();
    if (atStart) {
      listener.onClinit(this);
    }
  }

  public void visitInsn(int opcode) {
    if (opcode == RETURN && beforeReturn != null) {
      beforeReturn.onClinit(this);
    }
    super.visitInsn(opcode);
  }
}
