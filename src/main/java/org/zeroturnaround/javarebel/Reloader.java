package org.zeroturnaround.javarebel;

public interface Reloader {

  /** Checks all managed classes for changes now. */
  void forceCheck();

  /** Reloads the class if it changed; true when it did. */
  boolean checkAndReload(Class klass);

  void addClassLoadListener(ClassEventListener listener);

  void addClassReloadListener(ClassEventListener listener);
}
