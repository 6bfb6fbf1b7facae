package com.talnolio.javarebel;

/**
 * Records the visited class's name, hierarchy and declared members into a ClassMetadata while it
 * forwards everything to the next visitor, which may be null.
 */
public class ClassVisitorAdapter extends ClassAdapter {

  private final ClassStructure structure;

  public ClassVisitorAdapter(ClassMetadata meta, ClassVisitor next) {
    super(next);
    this.structure = meta.getStructure();
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    structure.name = name;
    structure.superName = superName;
    structure.interfaces = interfaces == null ? new String[0] : interfaces;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value) {
    structure.fields.put(ClassStructure.key(name, desc), Integer.valueOf(access));
    return super.visitField(access, name, desc, signature, value);
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    structure.methods.put(ClassStructure.key(name, desc), Integer.valueOf(access));
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
