package com.talnolio.javarebel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The structure of one class version: version, name, fields, methods and constructors. It is
 * filled as the class is visited through it; visits go on to next, which may be null.
 */
public class ClassNode extends ClassAdapter {
  public int version;
  /** Internal name, such as a/b/C. */
  public String className;
  private final Map<String, MemberInfo> fields = new LinkedHashMap<String, MemberInfo>();
  private final Map<String, MethodInfo> methods = new LinkedHashMap<String, MethodInfo>();
  private final Map<String, MethodInfo> constructors = new LinkedHashMap<String, MethodInfo>();

  public ClassNode(ClassVisitor next) {
    super(next);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.version = version;
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value) {
    fields.put(name + desc, new MemberInfo(access, name, desc));
    return super.visitField(access, name, desc, signature, value);
  }

  /** Methods and constructors are kept apart; the static initializer in neither. */
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (!name.equals("<clinit>")) {
      (name.equals("<init>") ? constructors : methods).put(name + desc, new MethodInfo(access, name, desc, signature, exceptions));
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  /** The class name with dots. */
  public String getName() {
    return className.replace('/', '.');
  }

  public Collection getFields() {
    return fields.values();
  }

  public MemberInfo findField(String name, String desc) {
    return fields.get(name + desc);
  }

  public Collection getMethods() {
    return methods.values();
  }

  public MethodInfo findMethod(String desc, String name) {
    return methods.get(name + desc);
  }

  public Collection getConstructors() {
    return constructors.values();
  }

  public String toString() {
    return "class " + className + " (version " + (version & 0xFFFF) + ")\n  fields " + fields.keySet() + "\n  methods " + methods.values() + "\n  constructors " + constructors.values();
  }
}
