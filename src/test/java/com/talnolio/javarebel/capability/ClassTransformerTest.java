package com.talnolio.javarebel.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.talnolio.javarebel.ClassTransformerCallback;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.Test;

class ClassTransformerTest {

  public static class Sample implements Callable<Object> {
    public static final String NAME = "kept";

    public Object call() throws Exception {
      Object name = Sample.class.getField("NAME").get(null);
      return name == null ? "stripped" : name;
    }
  }

  /** The callback drops the constant value; the transformed class loads and runs. */
  @Test
  void transformedClassLoadsAndRuns() throws Exception {
    Class<?> ct;
    try {
      ct = Class.forName("com.talnolio.javarebel.ClassTransformer");
    } catch (ClassNotFoundException e) {
      ct = null;
    }
    assumeTrue(ct != null, "ClassTransformer is not in the build yet");
    Method getBytes = ct.getMethod("getClassBytes", Class.class);
    Method transform = ct.getMethod("transform", byte[].class, ClassTransformerCallback.class, String.class, ClassLoader.class);
    byte[] bytes = (byte[]) transform.invoke(null, getBytes.invoke(null, Sample.class), new SignatureStripperFactory(), null, getClass().getClassLoader());
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(Sample.class.getName(), bytes, 0, bytes.length);
      }
    }.define();
    assertEquals("kept", new Sample().call());
    assertEquals("stripped", ((Callable<?>) c.getDeclaredConstructor().newInstance()).call());
  }
}
