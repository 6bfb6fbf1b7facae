package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The original structure of classes that were redefined at startup, for comparison when they are
 * changed later.
 */
public class ClassHistory {

  private static final Map originals = Collections.synchronizedMap(new WeakHashMap());

  public static void record(Class clazz, ClassStructure original) {
    originals.put(clazz, original);
  }
}
