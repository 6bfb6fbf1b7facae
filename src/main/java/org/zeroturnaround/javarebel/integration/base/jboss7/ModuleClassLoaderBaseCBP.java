/*
 * Rewrites a JBoss Modules class loader with Javassist so that the loader acts as its own class
 * and resource source for the reloading integration. process first imports the packages that the
 * generated source strings name by short name, then adds the ClassResourceSource interface and
 * appends registration code to constructors. It then adds the resource lookup methods and wraps
 * findClass. The new findClass tries the copied original first, then reloadable classes, then
 * recalculates path metadata and defines the class from its own resource bytes.
 */
package org.zeroturnaround.javarebel.integration.base.jboss7;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleClassLoaderBaseCBP extends JavassistClassBytecodeProcessor {

  /**
   * This holds Java source text, not a logger: the fully qualified LoggerFactory name plus a
   * productPrefix call. It is spliced into the generated findClass body, so each logging statement
   * there obtains its logger at run time.
   */
  private static final String LOG = (ModuleClassLoaderBaseCBP.loggerFactoryClass == null ? (ModuleClassLoaderBaseCBP.loggerFactoryClass = classForName("org.zeroturnaround.javarebel.LoggerFactory")) : ModuleClassLoaderBaseCBP.loggerFactoryClass).getName() + ".getInstance().productPrefix(\"JBoss7-ModuleClassLoader\")";

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The methods this interface requires are only added by processClassResourceSource below, so
    // the class is incomplete until that call has run.
    ctClass.addInterface(classPool.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));    
    
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so chained constructors register an
      // instance only once.
      if (constructor.callsSuper()) {
        // The code is appended at the end of the constructor, where $0 is the finished loader. It
        // is passed as both the ClassLoader and its ClassResourceSource, then registered as a
        // modular loader.
        constructor
            .insertAfter("IntegrationFactory.getInstance()" +
                        ".registerClassLoader((ClassLoader) $0," +
                                    "(ClassResourceSource) $0);" +
                        "IntegrationFactory.getInstance()" +
                        ".registerModularClassLoader($0);");
      }
    }
    
    processClassResourceSource(ctClass);
    
    // The method is looked up by name only, and the new body uses $1 to $3, so the first declared
    // findClass must take three parameters.
    CtMethod method = ctClass.getDeclaredMethod("findClass");
    // The original is copied under __findClass before setBody replaces it, so the new body can
    // still delegate to the original logic.
    ctClass.addMethod(CtNewMethod.copy(method, "__findClass", ctClass, null));
    // On any Exception from the original, a reloadable lookup is tried and its own errors are
    // swallowed. Then recalculate() runs and the class is defined from getClassResource bytes. If
    // there is no resource, ClassNotFoundException is thrown with the requested name.
    method.setBody("{" +
          "   try{" +
          "      return __findClass($1,$2,$3);" +
          "   } catch(Exception e){" +
          "     try{" +
          "       Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "       if (result != null)" +
          "           return result;" +
          "     } catch(Exception e2){}" + LOG + ".info(\"recalculating path metadata\");" + 
          "    boolean isRecalculated =  recalculate();" +
          LOG + ".info(\"recalculating path metadata: \" + isRecalculated); " +
          "     org.zeroturnaround.javarebel.Resource classResource = getClassResource($1);" +
          "     if(classResource != null){" +
          "       return IntegrationFactory.getInstance().defineReloadableClass(this, $1, classResource.getBytes(), null);" +
          "     }" +
          "     throw new java.lang.ClassNotFoundException($1);" +
          "   }" +
          "}");
  }
  
  /**
   * __findLocalResource returns the URL of the first loadResourceLocal entry, or null when the
   * list is null or empty. __findLocalResources returns an empty enumeration for a null list. The
   * public methods convert those URLs through ResourceUtil.
   */
  private void processClassResourceSource(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public java.net.URL __findLocalResource(String name) {" +
                " List list = loadResourceLocal(name);" +
                " if (list != null && !list.isEmpty()) {"+
                "    return ((org.jboss.modules.Resource)list.get(0)).getURL();" +
                " }" +
                " return null;" +
                "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public java.util.Enumeration __findLocalResources(String name) {" +
                "Vector result = new Vector();"+
                "List list = loadResourceLocal(name);"+
                "if (list != null) {"+
                "  for (Iterator i = list.iterator(); i.hasNext(); ) {"+
                "    result.add(((org.jboss.modules.Resource)i.next()).getURL());"+
                "  }"+
                "}"+
                "return result.elements();" +
                "}", ctClass));    
    
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
                " return ResourceUtil.asResource(__findLocalResource(name));" +
                "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        " return ResourceUtil.asResources(__findLocalResources(name));" +
        "}", ctClass));    
    
    // A class name becomes a resource path, so "com.x.Foo" is looked up as "com/x/Foo.class".
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
                " return getLocalResource(className.replace('.', '/') + \".class\");" +
                "}", ctClass));    
  }

static Class classResourceSourceClass;

static Class loggerFactoryClass;
/**
 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the cause attached, so
 * the field initializer and process need no checked handling. The two static fields cache the
 * results after their first lookup.
 */
static Class classForName(String name) {
try {
return Class.forName(name);
} catch (ClassNotFoundException e) {
throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
}
}
}
