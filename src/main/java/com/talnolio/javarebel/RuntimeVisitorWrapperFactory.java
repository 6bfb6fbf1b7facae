/*
 * Wraps each class visitor in a RebelClassVisitor bound to the runtime; loadRenamedClass uses it
 * for renamed classes.
 */
package com.talnolio.javarebel;

class RuntimeVisitorWrapperFactory
  implements ClassTransformerCallback {

  final RebelRuntime runtime;

  RuntimeVisitorWrapperFactory(RebelRuntime runtime) {
    this.runtime = runtime;
  }

  public ClassVisitor wrap(ClassVisitor v) {
    return new RebelClassVisitor(v, this.runtime);
  }
}
