/*
 * Tests that a class passed through ClassTransformer with SignatureStripperFactory still loads and
 * runs. It also checks that its constant's value is gone in the transformed copy.
 */
package com.talnolio.javarebel.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.javarebel.ClassTransformer;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.Test;

class ClassTransformerTest {

  public static class Sample implements Callable<Object> {
    public static final String NAME = "kept";

    public Object call() throws Exception {
      Object name = Sample.class.getField("NAME").get(null);
      // A static final String without its ConstantValue attribute is never assigned, so it reads
      // as null.
      return name == null ? "stripped" : name;
    }
  }

  /** The callback drops the constant value; the transformed class loads and runs. */
  @Test
  void transformedClassLoadsAndRuns() throws Exception {
    byte[] bytes = ClassTransformer.transform(ClassTransformer.getClassBytes(Sample.class), new SignatureStripperFactory(), null, getClass().getClassLoader());
    // defineClass is called directly rather than through the parent, so the transformed copy lives
    // next to the original under the same name.
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(Sample.class.getName(), bytes, 0, bytes.length);
      }
    }.define();
    assertEquals("kept", new Sample().call());
    // Inside the copy, Sample.class means the copy itself, so getField reads the stripped field.
    assertEquals("stripped", ((Callable<?>) c.getDeclaredConstructor().newInstance()).call());
  }
}
