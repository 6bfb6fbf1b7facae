package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The bytes of a string as a class file's constant pool holds it: length, then modified UTF-8.
 */
public final class ConstantPoolNames {

  private ConstantPoolNames() {
  }

  public static byte[] encode(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      new DataOutputStream(out).writeUTF(s);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    return out.toByteArray();
  }
}
