package com.talnolio.javarebel;

/**
 * Instruments a reloadable class of a runtime. The visited name is known only at visit, so the
 * ClassProxyBuilder for it is created there and gets every later event.
 */
class RebelClassVisitor extends ClassVisitor implements BytecodeTransformer {

  private final RebelRuntime runtime;

  RebelClassVisitor(ClassVisitor next, RebelRuntime runtime) {
    super(next);
    this.runtime = runtime;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv = new Builder((ClassVisitor) cv, name, runtime);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  /**
   * Writes the class's own members through to the next visitor. When reloading is enabled, each
   * method body of a class starts with the reload check (emitCheckedInvoke); the original static
   * initializer becomes __rebel_clinit, or an empty one is added, and the generated one is added at
   * the end.
   */
  static final class Builder extends ClassProxyBuilder implements ProxyDelegate {

    Builder(ClassVisitor cv, String className, RebelRuntime runtime) {
      super(cv, className, runtime, RebelFeatures.isRebelEnabled());
    }

    protected ProxyDelegate createDelegate() {
      return this;
    }

    public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      if ("<clinit>".equals(name)) {
        return visitClinit(access, name, desc, signature, exceptions);
      }
      if (isInterface) {
        return super.visitMethod(access, name, desc, signature, exceptions);
      }
      return createMethodVisitor(access, name, desc, signature, exceptions);
    }

    public void visitEnd() {
      addStaticInit();
      super.visitEnd();
    }

    public boolean shouldEmit(String name, String desc) {
      return true;
    }

    public MethodEmitter createMethodVisitor(final int access, final String name, final String desc, String signature, String[] exceptions) {
      MethodEmitter mv = cv.visitMethod(access, name, desc, signature, exceptions);
      if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || "<init>".equals(name)) {
        return mv;
      }
      return new AbstractMethodAdapter(mv) {
        public void visitCode() {
          super.visitCode();
          emitCheckedInvoke(this, access, name, desc);
        }
      };
    }

    public MethodEmitter createMethod(int originalAccess, int expectedAccess, String name, String desc, String signature, String[] exceptions) {
      return cv.visitMethod(expectedAccess, name, desc, signature, exceptions);
    }

    public MethodEmitter createClinit(int access, String name, String desc, String signature, String[] exceptions) {
      return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    public void addField(int access, String name, String desc) {
      FieldEmitter fv = cv.visitField(access, name, desc, null, null);
      if (fv != null) {
        fv.visitEnd();
      }
    }

    public void finish() {
      MethodEmitter mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "__rebel_clinit", "()V", null, null);
      mv.visitCode();
      mv.visitInsn(RETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }

    public void close() {
    }
  }
}
