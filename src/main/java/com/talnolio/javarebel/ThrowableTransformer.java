package com.talnolio.javarebel;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * java.lang.Throwable: the stack trace it hands out and prints goes through StackTraceFilter, and
 * an exception whose stack trace is asked for is handed to the toolbar's ExceptionTracker first
 * (its checks for Thread.getStackTrace and for loggers look at that call).
 */
public class ThrowableTransformer extends StackTraceFilter {
  public ThrowableTransformer() {
    super(new String[] { "getOurStackTrace" });
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    super.process(classPool, loader, ctClass);
    ctClass.getDeclaredMethod("getOurStackTrace", new CtClass[0]).insertBefore("com.talnolio.javarebel.ToolbarIntegrationImpl.track(this);");
  }
}
