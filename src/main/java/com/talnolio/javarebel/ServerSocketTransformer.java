package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Test aid (rebel.enable_test_hacks): every java.net.ServerSocket binds with SO_REUSEADDR, so a
 * test can bind a port again right after closing it.
 */
public class ServerSocketTransformer extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod bind = ctClass.getDeclaredMethod("bind", new CtClass[] { classPool.get("java.net.SocketAddress"), CtClass.intType });
    bind.insertBefore("if (!isBound() && !isClosed()) setReuseAddress(true);");
  }
}
