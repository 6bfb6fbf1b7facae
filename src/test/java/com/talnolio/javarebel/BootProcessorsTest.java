package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.CheckClassAdapter;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** The boot processors find what they change in the JDK classes of this JVM. */
class BootProcessorsTest {

  static void assertChanges(String className, ClassBytecodeProcessor processor) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class")) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) {
        bytes.write(buf, 0, n);
      }
    }
    byte[] original = bytes.toByteArray();
    byte[] changed = processor.process(null, className, original);
    assertFalse(Arrays.equals(original, changed), className);
    new ClassReader(changed).accept(new CheckClassAdapter(null, false), 0);
  }

  @Test
  void stackTraceServerSocketAndSerialFieldProcessors() throws Exception {
    assertChanges("java.lang.Throwable", new ThrowableTransformer());
    assertChanges("java.lang.Thread", new ThreadTransformer());
    assertChanges("java.lang.StackTraceElement", new StackTraceElementTransformer());
    assertChanges("java.lang.management.ThreadInfo", new ThreadInfoTransformer());
    assertChanges("java.net.ServerSocket", new ServerSocketTransformer());
    assertChanges("java.io.ObjectStreamClass$FieldReflector", new FieldReflectorTransformer());
  }
}
