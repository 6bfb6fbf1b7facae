package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * java.util.prefs.Preferences is redefined at startup as it is; nothing beside it shows a change
 * to make.
 */
public class PreferencesTransformer implements ClassBytecodeProcessor {
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return bytecode;
  }
}
