package com.talnolio.javarebel;

/**
 * Builds the visitor chain that instruments a managed class: the original and the instrumented
 * class are each recorded in a ClassNode, handed to the callback at the end. For a reload, the
 * structures of the loaded and of the new version put a HotSwapAdapter in front. Classes the agent
 * generates or owns (such as the runtime's locator) are recorded but not instrumented.
 */
final class VisitorChainFactory implements BytecodeTransformer {

  private VisitorChainFactory() {
  }

  static ClassTransformerCallback create(String internalName, ClassInfoCallback callback, RebelRuntime runtime) {
    return create(internalName, callback, runtime, null, null);
  }

  static ClassTransformerCallback create(String internalName, final ClassInfoCallback callback, final RebelRuntime runtime,
      final ClassStructure base, final ClassStructure current) {
    return new ClassTransformerCallback() {
      public ClassVisitor wrap(ClassVisitor next) {
        final ClassNode transformed = new ClassNode(next);
        ClassVisitor chain = NameUtils.isReloadableClassName(internalName) ? new RebelClassVisitor(transformed, runtime) : transformed;
        if (base != null) {
          chain = new HotSwapAdapter(chain, base, current);
        }
        final ClassNode original = new ClassNode(chain);
        return new ClassAdapter(original) {
          private boolean isEnum;

          public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            isEnum = (access & ACC_ENUM) != 0;
            super.visit(version, access, name, signature, superName, interfaces);
          }

          public void visitEnd() {
            super.visitEnd();
            callback.createClassInfo(original, transformed, isEnum);
          }
        };
      }
    };
  }
}
