package com.talnolio.javarebel;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Maps a changed version of a loaded class onto what the JVM can redefine in place. Fields the
 * loaded version does not declare are dropped, and the class's reads and writes of them go to its
 * StaticFieldsHolder (__JR_FIELDS__ per instance, __JR_STATIC_FIELDS__ per class). Methods it does
 * not declare become private, and final unless static, the only methods a redefinition may add;
 * the class's calls to them become invokespecial. The loaded version's fields are all declared, and
 * methods that the new version dropped are declared again: an instance method calls the
 * superclass's, any other throws NoSuchMethodError. When static fields were added,
 * a copy of the new static initializer that sets only those is added as INIT_ADDED. When the JVM
 * lets a redefinition add methods, each added field gets a private method FIELD_CARRIER + name
 * that holds its signature and annotations for reflection (ClassMembersHelper).
 */
class HotSwapAdapter extends ClassAdapter implements BytecodeTransformer {

  private static final String HOLDER = TypeDescriptor.getInternalName(StaticFieldsHolder.class);

  static final String INIT_ADDED = "__jr_init_added__";

  static final String FIELD_CARRIER = "__jr_field__";

  private static final boolean ADDS_METHODS = ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+AllowRedefinitionToAddDeleteMethods");

  private final ClassStructure base;
  private final ClassStructure current;
  private String className;
  private String superName;
  private final Map values = new HashMap();
  private boolean fieldsDeclared;
  private final List carriers = new ArrayList();

  HotSwapAdapter(ClassVisitor next, ClassStructure base, ClassStructure current) {
    super(next);
    this.base = base;
    this.current = current;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    className = name;
    this.superName = superName;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  /** The loaded version's fields are declared in their order (redefinition compares it), with the new constant values. */
  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value) {
    if (value != null) {
      values.put(ClassStructure.key(name, desc), value);
    }
    if (!ADDS_METHODS || base.findField(name, desc) != null) {
      return null;
    }
    final MethodNode carrier = new MethodNode(ClassVisitor.API, ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, FIELD_CARRIER + name, "()" + desc, signature == null ? null : "()" + signature, null);
    carriers.add(carrier);
    return new FieldEmitter(null) {
      public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
        return carrier.visitAnnotation(annotation, visible);
      }
    };
  }

  private void declareFields() {
    if (fieldsDeclared) {
      return;
    }
    fieldsDeclared = true;
    for (Iterator it = base.fields.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String[] nd = ((String) e.getKey()).split(" ");
      FieldEmitter fv = super.visitField(((Integer) e.getValue()).intValue(), nd[0], nd[1], null, values.get(e.getKey()));
      if (fv != null) {
        fv.visitEnd();
      }
    }
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    declareFields();
    if (isAddedMethod(name, desc)) {
      access = (access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE | ((access & ACC_STATIC) == 0 ? ACC_FINAL : 0);
    }
    final MethodEmitter target = super.visitMethod(access, name, desc, signature, exceptions);
    if (target == null) {
      return null;
    }
    if (!"<clinit>".equals(name) || !hasAddedStaticFields(current, base)) {
      return new MemberMapper(target);
    }
    return new MethodEmitter(new MethodNode(ClassVisitor.API, access, name, desc, signature, exceptions) {
      public void visitEnd() {
        accept(new MemberMapper(target));
        MethodEmitter init = nextMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, INIT_ADDED, "()V");
        accept(new MemberMapper(init) {
          public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            if (opcode == PUTSTATIC && !isAddedField(owner, name, desc)) {
              super.visitInsn("JD".indexOf(desc.charAt(0)) != -1 ? POP2 : POP);
            } else {
              super.visitFieldInsn(opcode, owner, name, desc);
            }
          }
        });
      }
    });
  }

  /** True when the new version declares a static field that the loaded one does not. */
  static boolean hasAddedStaticFields(ClassStructure current, ClassStructure base) {
    for (Iterator it = current.fields.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if ((((Integer) e.getValue()).intValue() & ACC_STATIC) != 0 && !base.fields.containsKey(e.getKey())) {
        return true;
      }
    }
    return false;
  }

  public void visitEnd() {
    declareFields();
    for (int i = 0; i < carriers.size(); i++) {
      MethodNode carrier = (MethodNode) carriers.get(i);
      carrier.visitInsn(ACONST_NULL);
      carrier.visitInsn(ATHROW);
      carrier.accept(super.visitMethod(carrier.access, carrier.name, carrier.desc, carrier.signature, null));
    }
    for (Iterator it = base.methods.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!current.methods.containsKey(e.getKey())) {
        String[] nd = ((String) e.getKey()).split(" ");
        addDroppedMethod(((Integer) e.getValue()).intValue(), nd[0], nd[1]);
      }
    }
    super.visitEnd();
  }

  private MethodEmitter nextMethod(int access, String name, String desc) {
    return super.visitMethod(access, name, desc, null, null);
  }

  private void addDroppedMethod(int access, String name, String desc) {
    MethodEmitter mv = nextMethod(access, name, desc);
    if (mv == null) {
      return;
    }
    if ((access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) {
      mv.visitEnd();
      return;
    }
    mv.visitCode();
    if ((access & (ACC_STATIC | ACC_PRIVATE)) == 0 && !"<init>".equals(name)) {
      // an instance method goes on to the superclass's, which fails to link when there is none
      mv.visitVarInsn(ALOAD, 0);
      Type[] args = Type.getArgumentTypes(desc);
      for (int i = 0, slot = 1; i < args.length; slot += args[i++].getSize()) {
        mv.visitVarInsn(args[i].getOpcode(ILOAD), slot);
      }
      mv.visitMethodInsn(INVOKESPECIAL, superName, name, desc);
      mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
    } else {
      mv.visitTypeInsn(NEW, "java/lang/NoSuchMethodError");
      mv.visitInsn(DUP);
      mv.visitLdcInsn(className.replace('/', '.') + "." + name + desc);
      mv.visitMethodInsn(INVOKESPECIAL, "java/lang/NoSuchMethodError", "<init>", "(Ljava/lang/String;)V");
      mv.visitInsn(ATHROW);
    }
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private boolean isAddedMethod(String name, String desc) {
    return !"<clinit>".equals(name) && base.findMethod(name, desc) == null;
  }

  private boolean isAddedField(String owner, String name, String desc) {
    return owner.equals(className) && base.findField(name, desc) == null && current.findField(name, desc) != null;
  }

  /** The StaticFieldsHolder method suffix for a field type: Int, Long, ... or none for references. */
  private static String suffix(String desc) {
    switch (desc.charAt(0)) {
    case 'Z': return "Boolean";
    case 'C': return "Char";
    case 'B': return "Byte";
    case 'S': return "Short";
    case 'I': return "Int";
    case 'F': return "Float";
    case 'J': return "Long";
    case 'D': return "Double";
    default: return "";
    }
  }

  private class MemberMapper extends MethodEmitter {

    MemberMapper(MethodEmitter next) {
      super(next);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
      if (opcode == INVOKEVIRTUAL && owner.equals(className) && isAddedMethod(name, desc) && current.findMethod(name, desc) != null) {
        opcode = INVOKESPECIAL;
      }
      super.visitMethodInsn(opcode, owner, name, desc);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      if (!isAddedField(owner, name, desc)) {
        super.visitFieldInsn(opcode, owner, name, desc);
        return;
      }
      boolean wide = "JD".indexOf(desc.charAt(0)) != -1;
      String holderDesc = "L" + HOLDER + ";";
      if (opcode == GETFIELD || opcode == PUTFIELD) {
        if (opcode == PUTFIELD) {
          // [obj, value] becomes [value, obj] before the holder replaces obj
          if (wide) {
            super.visitInsn(DUP2_X1);
            super.visitInsn(POP2);
          } else {
            super.visitInsn(SWAP);
          }
        }
        super.visitMethodInsn(INVOKEVIRTUAL, className, NameUtils.fieldsInitializerName(className), "()" + holderDesc);
      } else {
        super.visitMethodInsn(INVOKESTATIC, className, "__JR_STATIC_FIELDS__", "()" + holderDesc);
      }
      String suffix = suffix(desc);
      if (opcode == GETFIELD || opcode == GETSTATIC) {
        super.visitLdcInsn(name);
        String type = suffix.length() == 0 ? "Ljava/lang/Object;" : desc;
        super.visitMethodInsn(INVOKEVIRTUAL, HOLDER, "get" + suffix, "(Ljava/lang/String;)" + type);
        if (suffix.length() == 0 && !"Ljava/lang/Object;".equals(desc)) {
          super.visitTypeInsn(CHECKCAST, desc.charAt(0) == '[' ? desc : desc.substring(1, desc.length() - 1));
        }
      } else {
        // [value, holder] becomes [holder, name, value]
        if (wide) {
          super.visitInsn(DUP_X2);
          super.visitInsn(POP);
          super.visitLdcInsn(name);
          super.visitInsn(DUP_X2);
          super.visitInsn(POP);
        } else {
          super.visitInsn(SWAP);
          super.visitLdcInsn(name);
          super.visitInsn(SWAP);
        }
        String type = suffix.length() == 0 ? "Ljava/lang/Object;" : desc;
        super.visitMethodInsn(INVOKEVIRTUAL, HOLDER, "set" + suffix, "(Ljava/lang/String;" + type + ")V");
      }
    }
  }
}
