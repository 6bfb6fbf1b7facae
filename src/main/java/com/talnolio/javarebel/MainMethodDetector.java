/*
 * Picks out each public static main(String[]) method of a visited class: visit stores the class's
 * internal name, and visitMethod wraps a matching method's emitter in MainMethodInjector, which
 * reads that name back through getClassName, so visit must run before visitMethod.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Injects a call to {@link AgentEntry#main} at the beginning of public static void main(String[])
 * 
 */
public class MainMethodDetector extends ClassAdapter implements BytecodeTransformer {
  /**
   * Slash-separated internal name, such as com/example/App.
   */
  private String className;

  public MainMethodDetector(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter v = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("main") && desc.equals("([Ljava/lang/String;)V") && Modifier.isStatic(access) && Modifier.isPublic(access)) {
      return new MainMethodInjector(this, v);
    }
    return v;
  }

  static String getClassName(MainMethodDetector detector) {
    return detector.className;
  }

}
