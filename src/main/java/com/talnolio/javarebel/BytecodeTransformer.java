package com.talnolio.javarebel;

/**
 * The JVM opcodes, access flags and ASM flag values, for classes that use them unqualified.
 */
public interface BytecodeTransformer extends org.objectweb.asm.Opcodes {
}
