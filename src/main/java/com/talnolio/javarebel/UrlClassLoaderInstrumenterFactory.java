/*
 * Wraps a class visitor so that each constructor passes the new instance to the registration call
 * just before every void return instruction. Methods other than constructors pass through
 * unchanged.
 */
package com.talnolio.javarebel;

/**
 * Every URLClassLoader constructor ends by registering the new loader through
 * RebelClassLoaders.registerRebelClassLoader(URLClassLoader). Only the method bodies change.
 */
class UrlClassLoaderInstrumenterFactory implements ClassTransformerCallback, BytecodeTransformer {

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassAdapter(next) {
      public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodEmitter me = super.visitMethod(access, name, desc, signature, exceptions);
        // A null emitter means the next visitor dropped the method, so there is nothing to wrap.
        if (me == null || !"<init>".equals(name)) {
          return me;
        }
        return new AbstractMethodAdapter(me) {
          public void visitInsn(int opcode) {
            // Only the void `RETURN` a constructor ends with is matched, so a constructor that
            // leaves by throwing registers nothing. The receiver is pushed first because the
            // static call takes it as its one argument, and the hook is emitted before the return
            // itself.
            if (opcode == RETURN) {
              mv.visitVarInsn(ALOAD, 0);
              mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/javarebel/RebelClassLoaders", "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V");
            }
            super.visitInsn(opcode);
          }
        };
      }
    };
  }
}
