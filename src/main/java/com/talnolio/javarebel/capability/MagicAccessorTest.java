/*
 * Probes once, during class initialization, whether a class generated at runtime with
 * MagicAccessorBase as its superclass can invoke a private static method of a nested class.
 * generateTestClassBytes builds that class, MagicAccessorClassLoader defines it, and
 * canUseMagicAccessor instantiates it so that its constructor runs. The result is read back from
 * TestClass.callCount, not from any exception. isMagicAccessorUsable then returns the cached
 * answer.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.BytecodeTransformer;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.AgentLog;
import com.talnolio.javarebel.MagicAccessorBase;
import com.talnolio.javarebel.MethodEmitter;

/**
 * Checks whether a generated class extending the magic accessor base class
 * may call a private method of another class.
 */
public class MagicAccessorTest implements BytecodeTransformer
{
  private static final AgentLog logger = AgentLog.getInstance("Core");
  private static final boolean magicAccessorUsable;
  static
  {
    // The probe runs once per initialization of this class, so its outcome stays fixed for the
    // class's lifetime.
    magicAccessorUsable = canUseMagicAccessor();
    logger.info("Can use magic accessor: {}", new Object[] { Boolean.valueOf(magicAccessorUsable) });
  }

  public static boolean isMagicAccessorUsable()
  {
    return magicAccessorUsable;
  }

  private static byte[] generateTestClassBytes()
  {
    ClassWriter cw = new ClassWriter(1);
    String className = "com.talnolio.javarebel.MagicAccessorTestClass".replace('.', '/');
    Class magicAccessorBaseRef = MagicAccessorTest.magicAccessorBaseRef;
    if (null == magicAccessorBaseRef)
    {
      // The component type of a MagicAccessorBase array is MagicAccessorBase's class; it is cached
      // in the static field so later calls reuse it.
      magicAccessorBaseRef = new MagicAccessorBase[0].getClass().getComponentType();
      MagicAccessorTest.magicAccessorBaseRef = magicAccessorBaseRef;
    }
    // class file version 47, public class extending the magic accessor base
    cw.visit(
        V1_3,
        ACC_PUBLIC | ACC_SUPER,
        className,
        null,
        magicAccessorBaseRef.getName().replace('.', '/'),
        null
    );

    MethodEmitter init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    init.visitCode();
    init.visitVarInsn(ALOAD, 0);
    init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");

    Class testClassRef = MagicAccessorTest.testClassRef;
    if (null == testClassRef)
    {
      testClassRef = new MagicAccessorTest.TestClass[0].getClass().getComponentType();
      MagicAccessorTest.testClassRef = testClassRef;
    }
    // the constructor calls the private TestClass.privateMethod() directly
    init.visitMethodInsn(INVOKESTATIC, testClassRef.getName().replace('.', '/'), "privateMethod", "()V");
    init.visitInsn(RETURN);
    init.visitMaxs(0, 0);
    init.visitEnd();

    cw.visitEnd();
    return cw.toByteArray();
  }

  private static boolean canUseMagicAccessor()
  {
    try
    {
      // Loading with initialization through a fresh loader whose parent is the system loader, then
      // instantiating, forces the generated constructor to run, and with it privateMethod.
      Class.forName("com.talnolio.javarebel.MagicAccessorTestClass", true,
          new MagicAccessorClassLoader(ClassLoader.getSystemClassLoader()))
          .newInstance();
    }
    catch (Throwable t)
    {
      // ignore
    }
    // Any failure while loading, verifying or running the class is swallowed above. A count of
    // zero therefore means unusable, and any positive count means the private call went through.
    return MagicAccessorTest.TestClass.callCount > 0;
  }

  static byte[] getTestClassBytes()
  {
    return generateTestClassBytes();
  }
  private static class TestClass
  {
    private static int callCount = 0;

    private static void privateMethod()
    {
      synchronized (MagicAccessorTest.TestClass.class)
      {
        callCount++;
      }
    }
  }

  static Class testClassRef;
  static Class magicAccessorBaseRef;
}
