/*
 * Passes the class through unchanged except for innerClassMetafactory, whose method emitter is
 * wrapped in MethodEmitterWrapper so the wrapper sees its instructions.
 */
package com.talnolio.javarebel;

public class LambdaClassVisitor extends ClassAdapter {

  public LambdaClassVisitor(ClassVisitor cv) {
    super(cv);
  }
  
  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    if ("innerClassMetafactory".equals(name)) {
      return new MethodEmitterWrapper(m);
    } else {
      return m;
    }
  }

}
