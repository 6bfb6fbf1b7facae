package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stack traces as the application wrote them: frames of the members the agent generates into
 * managed classes (__jr_..., __JR_...) and the frames of generated code that calls the same method
 * again are left out, and the moved static initializer (__rebel_clinit) shows as &lt;clinit&gt;.
 * Also the base of the stack-trace transformers, which pass the result of the given methods
 * through filter.
 */
public class StackTraceFilter extends JavassistClassBytecodeProcessor {
  private final String[] methods;

  StackTraceFilter(String[] methods) {
    this.methods = methods;
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = ctClass.getDeclaredMethod(methods[i], new CtClass[0]);
      m.insertAfter("$_ = com.talnolio.javarebel.StackTraceFilter.filter($_);");
    }
  }

  /**
   * A frame at line 65531 (a method calling itself again after a reload) or 50003 (the generated
   * &lt;clinit&gt; calling __rebel_clinit) is generated when it called the same method of its class.
   */
  static boolean isGenerated(StackTraceElement[] trace, int i) {
    String methodName = trace[i].getMethodName();
    int line = trace[i].getLineNumber();
    return methodName != null && (methodName.startsWith("__jr_") || methodName.startsWith("__JR_"))
        || (line == 65531 || line == 50003) && i > 0 && trace[i - 1].getClassName().equals(trace[i].getClassName())
        && methodName(trace[i - 1].getMethodName()).equals(methodName);
  }

  /** Returns the same array when nothing is left out. */
  public static StackTraceElement[] filter(StackTraceElement[] trace) {
    if (trace == null) {
      return null;
    }
    int i = 0;
    while (i < trace.length && !isGenerated(trace, i)) {
      i++;
    }
    if (i == trace.length) {
      return trace;
    }
    List kept = new ArrayList(trace.length);
    for (i = 0; i < trace.length; i++) {
      if (!isGenerated(trace, i)) {
        kept.add(trace[i]);
      }
    }
    return (StackTraceElement[]) kept.toArray(new StackTraceElement[kept.size()]);
  }

  public static String methodName(String name) {
    return "__rebel_clinit".equals(name) ? "<clinit>" : name;
  }
}
