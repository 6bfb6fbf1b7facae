package com.talnolio.javarebel;

/**
 * What is known of one managed class: the node of its first (base) version and of its
 * instrumented form, the node of the version loaded now, and the Class defined for it. A reload
 * redefines that Class in place, so the original and the reloaded class are one.
 */
public class ClassInfo {

  private final ClassInfoCallback callback;
  private final ClassNode sourceNode;
  private final ClassNode classNode;
  private final boolean isEnum;
  private volatile ClassNode currentNode;
  private volatile Class definedClass;
  private volatile boolean reloaded;

  public ClassInfo(ClassInfoCallback callback, ClassNode classNode, ClassNode sourceNode, boolean isEnum) {
    this.callback = callback;
    this.classNode = classNode;
    this.sourceNode = sourceNode;
    this.currentNode = sourceNode;
    this.isEnum = isEnum;
  }

  /** The node of the class as first loaded, before instrumentation. */
  public ClassNode getSourceNode() {
    return sourceNode;
  }

  public ClassNode getBaseNode() {
    return sourceNode;
  }

  /** The node of the instrumented class as first defined. */
  public ClassNode getClassNode() {
    return classNode;
  }

  /** The node of the version loaded now. */
  public ClassNode getCurrentNode() {
    return currentNode;
  }

  public Class getDefinedClass() {
    return definedClass;
  }

  public Class getTargetClass() {
    return definedClass;
  }

  public Class getOriginalClass() {
    return definedClass;
  }

  public Class getReloadedClass() {
    return definedClass;
  }

  public boolean isReloaded() {
    return reloaded;
  }

  /**
   * Never: a reload redefines the class in place, so the fields of the first version stay where
   * they are and the ones a reload adds live in the holder (HotSwapAdapter).
   */
  public boolean isFieldLayoutChanged() {
    return false;
  }

  void setDefinedClass(Class definedClass) {
    this.definedClass = definedClass;
  }

  void reloaded(ClassNode node) {
    currentNode = node;
    reloaded = true;
  }
}
