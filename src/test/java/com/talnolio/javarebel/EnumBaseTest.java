package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EnumBaseTest {

  @Test
  void constantsAreFoundByName() {
    assertSame(PrimitiveType.LONG, PrimitiveType.fromName("J"));
    assertThrows(IllegalArgumentException.class, () -> PrimitiveType.fromName("X"));
  }
}
