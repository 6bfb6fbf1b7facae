package com.talnolio.javarebel;

import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.SerialVersionUIDAdder;

/**
 * Called from ObjectStreamClass (JavassistSerialPatcher).
 */
public class SerialHelper {

  /**
   * The default serialVersionUID of a managed class as its class file gives it, or null for other
   * classes (and when the class file cannot be read), which keep the JDK's computation.
   */
  public static Long managedSUID(Class cl) {
    if (!ClassMembersHelper.isManaged(cl)) {
      return null;
    }
    ClassReader reader = classReader(cl);
    return reader == null ? null : Long.valueOf(computeSUID(reader));
  }

  /** The class file of a class as its loader has it now, or null. */
  static ClassReader classReader(Class cl) {
    AnnotationRuntime.enter();
    try {
      InputStream in = cl.getClassLoader().getResourceAsStream(cl.getName().replace('.', '/') + ".class");
      if (in == null) {
        return null;
      }
      try {
        return new ClassReader(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    } finally {
      AnnotationRuntime.exit();
    }
  }

  static long computeSUID(ClassReader reader) {
    SuidComputer c = new SuidComputer();
    reader.accept(c, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    return c.suid();
  }

  private static class SuidComputer extends SerialVersionUIDAdder {
    SuidComputer() {
      super(Opcodes.ASM9, null);
    }

    long suid() {
      try {
        return computeSVUID();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
