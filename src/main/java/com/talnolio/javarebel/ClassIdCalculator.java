package com.talnolio.javarebel;

import java.util.zip.CRC32;

/**
 * An id of class bytes: equal bytes give equal ids, so an unchanged version can be recognized.
 */
public final class ClassIdCalculator {

  private ClassIdCalculator() {
  }

  public static int compute(byte[] classBytes) {
    CRC32 crc = new CRC32();
    crc.update(classBytes, 0, classBytes.length);
    return (int) crc.getValue();
  }
}
