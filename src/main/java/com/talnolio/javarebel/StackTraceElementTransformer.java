/*
 * Rewrites StackTraceElement so that every read of its methodName field inside getMethodName and
 * toString goes through StackTraceFilter.methodName. A frame of __rebel_clinit then shows as
 * <clinit>.
 */
package com.talnolio.javarebel;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;

/**
 * java.lang.StackTraceElement: the method name it reports, also in toString, goes through
 * StackTraceFilter.methodName.
 */
public class StackTraceElementTransformer extends StackTraceFilter {
  public StackTraceElementTransformer() {
    // No methods for the base class to patch, since process here does its own editing.
    super(new String[0]);
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    ExprEditor rename = new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "methodName".equals(f.getFieldName())) {
          // $proceed() performs the original field read and $_ takes the mapped result;
          // "__rebel_clinit" becomes "<clinit>" and other names pass through unchanged.
          f.replace("$_ = com.talnolio.javarebel.StackTraceFilter.methodName($proceed());");
        }
      }
    };
    // Javassist's getDeclaredMethod throws NotFoundException if the method is absent, which makes
    // process fail.
    ctClass.getDeclaredMethod("getMethodName").instrument(rename);
    ctClass.getDeclaredMethod("toString").instrument(rename);
  }
}
