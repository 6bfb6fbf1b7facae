package com.talnolio.javarebel;

/**
 * A position in the code of a method.
 */
public class Label extends org.objectweb.asm.Label {
}
