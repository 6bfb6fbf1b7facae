package com.talnolio.javarebel;

/**
 * A class a runtime provides itself. The locator is defined in the runtime's loader from the
 * RebelLocatorTemplate class file, renamed, and its REBEL_RUNTIME is set to the runtime.
 */
final class ClassLookupResult {

  private final String internalName;
  private final String mappedName;

  ClassLookupResult(String internalName, String mappedName) {
    this.internalName = internalName;
    this.mappedName = mappedName;
  }

  String getMappedName() {
    return mappedName;
  }

  Class load(RebelRuntime runtime) throws ClassNotFoundException {
    String name = internalName.replace('/', '.');
    RebelLoader loader = RebelClassLoaders.getRebelClassLoader(runtime.getClassLoader());
    synchronized (runtime) {
      Class c = loader.findLoaded(name);
      if (c != null) {
        return c;
      }
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(ClassTransformer.getClassBytes(RebelLocatorTemplate.class)).accept(new ClassVisitorAdapter2(writer) {
        public void visit(int version, int access, String n, String signature, String superName, String[] interfaces) {
          super.visit(version, access, internalName, signature, superName, interfaces);
        }
      }, 0);
      c = loader.defineInternalClass(name, writer.toByteArray(), null);
      try {
        c.getField("REBEL_RUNTIME").set(null, runtime);
      } catch (Exception e) {
        throw new ClassNotFoundException(name, e);
      }
      return c;
    }
  }
}
