package com.talnolio.javarebel;

/**
 * java.lang.Thread: getStackTrace goes through StackTraceFilter.
 */
public class ThreadTransformer extends StackTraceFilter {
  public ThreadTransformer() {
    super(new String[] { "getStackTrace" });
  }
}
