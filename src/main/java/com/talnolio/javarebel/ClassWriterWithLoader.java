/*
 * Writes class bytes like ClassWriter. Frame computation needs a common superclass, and this
 * writer finds it by reading superclass names from the .class resources of a given loader, so no
 * class is loaded or initialized. The class being written is answered from its own reader rather
 * than from the loader. The second constructor also passes an original reader, whose constant pool
 * is then copied.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import org.objectweb.asm.Opcodes;

/**
 * A ClassWriter whose frame computation finds common superclasses from the class files of the
 * given loader, without loading classes. The class being written is known from its reader.
 */
public class ClassWriterWithLoader extends ClassWriter {

  public ClassWriterWithLoader(ClassLoader loader, ClassReader reader, int flags) {
    super(new Writer(null, flags, loader, reader));
  }

  public ClassWriterWithLoader(ClassLoader loader, ClassReader reader, ClassReader originalReader, int flags) {
    super(new Writer(originalReader, flags, loader, reader));
  }

  private static class Writer extends org.objectweb.asm.ClassWriter {
    private final ClassLoader loader;
    private final ClassReader reader;

    Writer(ClassReader original, int flags, ClassLoader loader, ClassReader reader) {
      super(original, flags | COMPUTE_MAXS);
      this.loader = loader;
      this.reader = reader;
    }

    /**
     * Collects type1 and each of its superclasses, then walks up from type2 and returns the first
     * type found in that set. Example: for java/lang/Integer and java/lang/Long the set holds
     * Integer, Number and Object, and Long's chain meets it at java/lang/Number. A chain stops at
     * an interface or a class file that cannot be read, and the result falls back to
     * java/lang/Object when the chains never meet.
     */
    @Override
    protected String getCommonSuperClass(String type1, String type2) {
      Set<String> supers = new HashSet<String>();
      for (String t = type1; t != null; t = superName(t)) {
        supers.add(t);
      }
      for (String t = type2; t != null; t = superName(t)) {
        if (supers.contains(t)) {
          return t;
        }
      }
      return "java/lang/Object";
    }

    /** The superclass, or null for Object, interfaces and classes not found. */
    private String superName(String type) {
      org.objectweb.asm.ClassReader r = reader;
      if (!type.equals(reader.getClassName())) {
        String resource = type + ".class";
        // With no loader, the system class loader's resources are searched.
        InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
          return null;
        }
        // The stream is closed even when parsing fails, and an IOException from reading or closing
        // makes the type count as not found.
        try {
          try {
            r = new org.objectweb.asm.ClassReader(in);
          } finally {
            in.close();
          }
        } catch (IOException e) {
          return null;
        }
      }
      return (r.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : r.getSuperName();
    }
  }
}
