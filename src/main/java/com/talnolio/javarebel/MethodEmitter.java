package com.talnolio.javarebel;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Receives the code of a method and forwards it to the next visitor.
 * <p>
 * Method calls are written in the four-argument form. The reader calls the five-argument form,
 * which goes through the four-argument one so that overrides of it see every call; the
 * interface flag of the visited call is kept when the call is passed on unchanged.
 */
public class MethodEmitter extends MethodVisitor {
  private int opcode;
  private String owner;
  private String name;
  private String desc;
  private boolean itf;

  public MethodEmitter(MethodVisitor next) {
    super(ClassVisitor.API, next);
  }

  static MethodEmitter of(MethodVisitor mv) {
    return mv == null || mv instanceof MethodEmitter ? (MethodEmitter) mv : new MethodEmitter(mv);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    int savedOpcode = this.opcode;
    String savedOwner = this.owner, savedName = this.name, savedDesc = this.desc;
    boolean savedItf = this.itf;
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.itf = itf;
    try {
      visitMethodInsn(opcode, owner, name, desc);
    } finally {
      this.opcode = savedOpcode;
      this.owner = savedOwner;
      this.name = savedName;
      this.desc = savedDesc;
      this.itf = savedItf;
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (mv == null) {
      return;
    }
    boolean visited = opcode == this.opcode && owner.equals(this.owner) && name.equals(this.name) && desc.equals(this.desc);
    mv.visitMethodInsn(opcode, owner, name, desc, visited ? itf : opcode == Opcodes.INVOKEINTERFACE);
  }

  /** A TypeDescriptor is pushed as its class literal. */
  @Override
  public void visitLdcInsn(Object value) {
    super.visitLdcInsn(value instanceof TypeDescriptor ? ((TypeDescriptor) value).type : value);
  }
}
