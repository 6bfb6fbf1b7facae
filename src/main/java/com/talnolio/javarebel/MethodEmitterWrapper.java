package com.talnolio.javarebel;

/**
 * The emitter LambdaClassVisitor gives innerClassMetafactory; it passes the method on as it is.
 */
class MethodEmitterWrapper extends AbstractMethodAdapter {
  MethodEmitterWrapper(MethodEmitter mv) {
    super(mv);
  }
}
