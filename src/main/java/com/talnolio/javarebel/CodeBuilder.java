/*
 * Puts a GeneratorAdapter over itself, so each helper call becomes instructions that pass through
 * this MethodEmitter on to the visitor it wraps. TypeDescriptor and MethodDescriptor arguments are
 * unwrapped to their ASM values. A typical use starts the method with the second constructor,
 * loads arguments, invokes, returns a value and ends with finishMethod.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Writes method code a value at a time: arguments, boxing, casts, arrays, calls and returns,
 * emitted through this visitor to the next one.
 */
public class CodeBuilder extends MethodEmitter {
  private final GeneratorAdapter gen;

  public CodeBuilder(MethodEmitter mv, int access, String name, String desc) {
    super(mv);
    // The adapter writes to this object, not to mv, so overrides here or in subclasses see every
    // instruction it emits; access and desc tell it where the arguments sit among the locals.
    gen = new GeneratorAdapter(this, access, name, desc);
  }

  /** Starts the method in cv. */
  public CodeBuilder(int access, MethodDescriptor method, String signature, String[] exceptions, ClassVisitor cv) {
    // The method is declared in cv first, and the emitter cv returns becomes the next visitor.
    this(cv.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptions), access, method.getName(), method.getDescriptor());
  }

  public void loadThis() {
    gen.loadThis();
  }

  /**
   * Indexes skip this in instance methods and count long and double as two slots; for an instance
   * method (JI)V, loadArg(1) loads local 3.
   */
  public void loadArg(int arg) {
    gen.loadArg(arg);
  }

  public void loadArgs() {
    gen.loadArgs();
  }

  public void loadArgsRange(int first, int count) {
    gen.loadArgs(first, count);
  }

  public void loadArgArray() {
    gen.loadArgArray();
  }

  public void push(int value) {
    gen.push(value);
  }

  /** Pushes the class literal of the type, or null. */
  public void pushType(TypeDescriptor type) {
    gen.push(type == null ? null : type.type);
  }

  public void pop() {
    gen.pop();
  }

  public void pop2() {
    gen.pop2();
  }

  public void dup() {
    gen.dup();
  }

  public void dupX1() {
    gen.dupX1();
  }

  public void dupX2() {
    gen.dupX2();
  }

  public void dup2X1() {
    gen.dup2X1();
  }

  public void swap() {
    gen.swap();
  }

  /**
   * A primitive on the stack becomes its wrapper object; object and array types are left as they
   * are.
   */
  public void box(TypeDescriptor type) {
    gen.box(type.type);
  }

  public void unbox(TypeDescriptor type) {
    gen.unbox(type.type);
  }

  public void checkCast(TypeDescriptor type) {
    gen.checkCast(type.type);
  }

  public void newInstance(TypeDescriptor type) {
    gen.newInstance(type.type);
  }

  public void newArray(TypeDescriptor type) {
    gen.newArray(type.type);
  }

  public void arrayLoad(TypeDescriptor type) {
    gen.arrayLoad(type.type);
  }

  public void arrayStore(TypeDescriptor type) {
    gen.arrayStore(type.type);
  }

  public void ifNonNull(Label label) {
    gen.ifNonNull(label);
  }

  /**
   * Emits invokevirtual, so owner must be a class, not an interface.
   */
  public void invoke(TypeDescriptor owner, MethodDescriptor method) {
    gen.invokeVirtual(owner.type, method.method);
  }

  public void invokeStatic(TypeDescriptor owner, MethodDescriptor method) {
    gen.invokeStatic(owner.type, method.method);
  }

  /**
   * Emits invokespecial of the constructor; the new object and its arguments must already be on
   * the stack, usually after newInstance and dup.
   */
  public void invokeConstructor(TypeDescriptor owner, MethodDescriptor method) {
    gen.invokeConstructor(owner.type, method.method);
  }

  public void returnValue() {
    gen.returnValue();
  }

  public void throwTop() {
    gen.throwException();
  }

  /** visitMaxs(0, 0) and visitEnd. */
  public void finishMethod() {
    // ClassWriter always adds COMPUTE_MAXS, so these zero sizes are replaced by computed ones.
    gen.endMethod();
  }
}
