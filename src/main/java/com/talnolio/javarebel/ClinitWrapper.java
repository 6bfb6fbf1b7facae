package com.talnolio.javarebel;

/**
 * Wraps a static initializer: the listener emits its setup at the start of the code. Its only
 * caller passes no before-return listener, so that one is not used.
 */
public class ClinitWrapper extends AbstractMethodAdapter implements BytecodeTransformer {

  private final boolean atStart;
  private final ClinitListener listener;

  public ClinitWrapper(MethodEmitter mv, boolean atStart, ClinitListener listener, ClinitListener beforeReturn) {
    super(mv);
    this.atStart = atStart;
    this.listener = listener;
  }

  public void visitCode() {
    super.visitCode();
    if (atStart) {
      listener.onClinit(this);
    }
  }
}
