package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.Test;

class MethodEmitterTest {

  public static class Base {
    public String name() {
      return "b";
    }
  }

  public static class A extends Base {
  }

  public static class B extends Base {
  }

  public static class Sample implements Callable<Object> {
    public Object call() {
      // A static interface method, a default method and an interface call, all through the reader.
      Comparator<String> c = Comparator.naturalOrder();
      // The frame after the merge needs the common superclass of A and B, found by the writer.
      Base base = c.compare("a", "b") < 0 ? new A() : new B();
      return Arrays.asList(base.name(), "a").stream().sorted(c.reversed()).findFirst().get();
    }
  }

  /** Calls seen through the four-argument form keep their interface flag; frames merge to the common superclass. */
  @Test
  void fourArgumentOverrideSeesCallsAndTheWrittenClassVerifiesAndRuns() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (InputStream in = Sample.class.getResourceAsStream("MethodEmitterTest$Sample.class")) {
      for (int b; (b = in.read()) >= 0; ) {
        buf.write(b);
      }
    }
    byte[] bytes = buf.toByteArray();
    int[] calls = new int[1];
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = new ClassWriterWithLoader(Sample.class.getClassLoader(), reader, org.objectweb.asm.ClassWriter.COMPUTE_FRAMES);
    reader.accept(new ClassAdapter(writer) {
      public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new AbstractMethodAdapter(super.visitMethod(access, name, desc, signature, exceptions)) {
          public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            calls[0]++;
            super.visitMethodInsn(opcode, owner, name, desc);
          }
        };
      }
    }, ClassReader.SKIP_FRAMES);
    byte[] out = writer.toByteArray();
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(Sample.class.getName(), out, 0, out.length);
      }
    }.define();
    assertEquals("b", ((Callable<?>) c.getDeclaredConstructor().newInstance()).call());
    assertEquals(12, calls[0]);
  }
}
