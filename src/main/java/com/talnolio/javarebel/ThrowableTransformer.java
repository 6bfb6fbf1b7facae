package com.talnolio.javarebel;

/**
 * java.lang.Throwable: the stack trace it hands out and prints goes through StackTraceFilter.
 */
public class ThrowableTransformer extends StackTraceFilter {
  public ThrowableTransformer() {
    super(new String[] { "getOurStackTrace" });
  }
}
