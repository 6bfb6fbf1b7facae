package com.talnolio.javarebel;

/**
 * A method visitor that forwards everything to mv; subclasses override what they change.
 */
public class AbstractMethodAdapter extends MethodEmitter {
  protected MethodEmitter mv;

  public AbstractMethodAdapter(MethodEmitter mv) {
    super(mv);
    this.mv = mv;
  }
}
