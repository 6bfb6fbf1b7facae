package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.CheckClassAdapter;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** The boot processors find what they change in the JDK classes of this JVM. */
class BootProcessorsTest {

  static void assertChanges(String className, ClassBytecodeProcessor processor) throws Exception {
    byte[] original;
    try (InputStream in = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class")) {
      original = IoUtil.toByteArray(in);
    }
    byte[] changed = processor.process(null, className, original);
    assertFalse(Arrays.equals(original, changed), className);
    new ClassReader(changed).accept(new CheckClassAdapter(null, false), 0);
  }

  /** Nothing its constructor calls answers differently inside the agent's bracket on Java 17, so no run shows more. */
  @Test
  void serialFieldReflectorProcessor() throws Exception {
    assertChanges("java.io.ObjectStreamClass$FieldReflector", new FieldReflectorTransformer());
  }
}
