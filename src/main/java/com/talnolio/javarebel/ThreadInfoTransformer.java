package com.talnolio.javarebel;

/**
 * java.lang.management.ThreadInfo: getStackTrace goes through StackTraceFilter.
 */
public class ThreadInfoTransformer extends StackTraceFilter {
  public ThreadInfoTransformer() {
    super(new String[] { "getStackTrace" });
  }
}
