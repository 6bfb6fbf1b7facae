package com.talnolio.javarebel;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** The resource bundle visitors find what they change in the JDK classes of this JVM. */
class BundleVisitorsTest {

  static ClassBytecodeProcessor visitor(final int kind) {
    return (cl, name, bytes) -> {
      ClassReader reader = new ClassReader(bytes);
      ClassWriter writer = new ClassWriter(reader, 2);
      reader.accept(new BundleVisitorFactory(kind).wrap(writer), 0);
      return writer.toByteArray();
    };
  }

  @Test
  void propertyListAndControlBundleClasses() throws Exception {
    BootProcessorsTest.assertChanges("java.util.ResourceBundle$Control", visitor(BundleVisitorFactory.RESOURCE_BUNDLE));
    BootProcessorsTest.assertChanges("java.util.PropertyResourceBundle", visitor(BundleVisitorFactory.PROPERTY_BUNDLE));
    BootProcessorsTest.assertChanges("java.util.ListResourceBundle", visitor(BundleVisitorFactory.LIST_BUNDLE));
  }
}
