package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * A class a runtime provides itself. The locator is defined in the runtime's loader from the
 * RebelLocatorTemplate class file, renamed, and its REBEL_RUNTIME is set to the runtime. A class
 * of the class source is defined from its resource.
 */
final class ClassLookupResult {

  private final String internalName;
  private final String mappedName;
  private final Resource resource;

  ClassLookupResult(String internalName, String mappedName) {
    this(internalName, mappedName, null);
  }

  ClassLookupResult(String internalName, String mappedName, Resource resource) {
    this.internalName = internalName;
    this.mappedName = mappedName;
    this.resource = resource;
  }

  String getMappedName() {
    return mappedName;
  }

  Class load(RebelRuntime runtime) throws ClassNotFoundException {
    String name = internalName.replace('/', '.');
    if (resource != null) {
      return runtime.loadProxyClass(name, resource, null);
    }
    RebelLoader loader = RebelClassLoaders.getRebelClassLoader(runtime.getClassLoader());
    synchronized (runtime) {
      Class c = loader.findLoaded(name);
      if (c != null) {
        return c;
      }
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(ClassTransformer.getClassBytes(RebelLocatorTemplate.class)).accept(new ClassAdapter(writer) {
        public void visit(int version, int access, String templateName, String signature, String superName, String[] interfaces) {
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
