/*
 * Keeps one process-wide redefiner in a static field and routes redefinition requests to it, while
 * capability queries go to ClassRedefinerTest. setRedefiner must be called first: redefineClass
 * and redefineClassChecked throw IllegalStateException while no redefiner is set.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.capability.ClassRedefinerTest;

/**
 * Holds the redefiner used to redefine classes.
 */
public abstract class ClassRedefinerHolder {

  private static ClassRedefinerHolder redefiner;

  protected abstract void redefine(Class clazz, byte[] bytes);

  protected abstract void redefineChecked(Class clazz, byte[] bytes) throws Exception;

  public static void setRedefiner(ClassRedefinerHolder redefiner) {
    ClassRedefinerHolder.redefiner = redefiner;
    // ClassRedefinerTest is refreshed after every replacement, including when the redefiner is set
    // to null.
    ClassRedefinerTest.refresh();
  }
  public static boolean isRedefineSupported() {
    return ClassRedefinerTest.isRedefineSupported();
  }
  public static boolean isRetransformSupported() {
    return ClassRedefinerTest.isRetransformSupported();
  }
  public static boolean isRedefinerSet() {
    return redefiner != null;
  }
  public static void redefineClass(Class clazz, byte[] bytes) {
    if(redefiner == null) throw new IllegalStateException("ClassRedefiner not set");
    redefiner.redefine(clazz, bytes);
  }
  /**
   * Unlike redefineClass, this variant lets the implementation pass checked exceptions back to the
   * caller.
   */
  public static void redefineClassChecked(Class clazz, byte[] bytes) throws Exception {
    if(redefiner == null) throw new IllegalStateException("ClassRedefiner not set");
    redefiner.redefineChecked(clazz, bytes);
  }

}
