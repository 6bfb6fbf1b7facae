package org.zeroturnaround.javarebel;

/**
 * Decides whether a managed class has been modified and must be reloaded.
 */
public interface ReloadCheckListener {
  boolean isModified(Class klass);
}
