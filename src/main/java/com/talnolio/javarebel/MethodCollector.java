/*
 * Reflection helpers that list what code in packageName extending a superclass can use: accessible
 * instance methods up the superclass chain, the superclass's public and protected constructors,
 * and public and protected instance fields of the chain. Further helpers split methods into
 * non-abstract and abstract ones and drop members whose types a given loader cannot load. Each
 * method builds a new collection. LinkedHashSet keeps reflection order, and for methods the first
 * class in the chain to declare a name and descriptor wins.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

/**
 * Collects the members a class inherits from its superclass chain and may reach: instance methods
 * and fields that are public, protected, or package-private in its own package, and the
 * superclass's constructors of that kind.
 */
final class MethodCollector {

  private MethodCollector() {
  }

  /** True when the class was instrumented, i.e. declares __jr_selector__. */
  static boolean isInstrumented(Class c) {
    try {
      // Only methods the class itself declares are seen, with exactly (int, Object[]) as
      // parameters; an inherited one does not count.
      c.getDeclaredMethod("__jr_selector__", new Class[] {Integer.TYPE, Object[].class});
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /** The filter for a comma-separated list of class name prefixes (null for none). */
  static FilterSet createFilter(ClassLoader loader, String settings) {
    // Null or blank settings give no prefixes; otherwise the trimmed text is split on commas with
    // any surrounding whitespace, e.g. " a.b , c " gives [a.b, c].
    return new FilterSet(settings == null || settings.trim().length() == 0 ? new String[0] : settings.trim().split("\\s*,\\s*"));
  }

  static Set collectProxiedMethods(ClassLoaderSource source, Class superClass, String[] interfaces, String packageName, FilterSet filter) {
    Set result = new LinkedHashSet();
    Set seen = new LinkedHashSet();
    for (Class c = superClass; c != null; c = c.getSuperclass()) {
      // A rejected class is skipped, but its superclasses are still walked.
      if (!filter.accepts(c)) {
        continue;
      }
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        Method m = methods[i];
        String desc = Type.getMethodDescriptor(m);
        // seen is updated before the other checks, so a static, bridge, synthetic or unreachable
        // method lower in the chain still hides a same-signature method higher up.
        if (!seen.add(m.getName() + desc) || Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
            || !isReachable(m.getModifiers(), c, packageName)) {
          continue;
        }
        result.add(new MethodInfo(m.getModifiers(), m.getName(), desc));
      }
    }
    return result;
  }

  static Set collectConstructors(ClassLoaderSource source, Class superClass) {
    Set result = new LinkedHashSet();
    Constructor[] ctors = superClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // Package-private constructors are left out even in the same package, unlike methods.
      if (Modifier.isPublic(ctors[i].getModifiers()) || Modifier.isProtected(ctors[i].getModifiers())) {
        result.add(new MethodInfo(ctors[i].getModifiers(), "<init>", Type.getConstructorDescriptor(ctors[i])));
      }
    }
    return result;
  }

  static Collection collectFields(ClassLoaderSource source, Class superClass) {
    Collection result = new ArrayList();
    for (Class c = superClass; c != null; c = c.getSuperclass()) {
      Field[] fields = c.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        int mod = fields[i].getModifiers();
        // Fields of every class in the chain are kept, even ones hidden by a same-named field
        // lower down, since each FieldInfo records its declaring class.
        if (!Modifier.isStatic(mod) && !fields[i].isSynthetic() && (Modifier.isPublic(mod) || Modifier.isProtected(mod))) {
          result.add(new FieldInfo(c, fields[i].getName(), Type.getDescriptor(fields[i].getType())));
        }
      }
    }
    return result;
  }

  /** The methods whose superclass body a forwarder can call: the non-abstract ones. */
  static Set forwardableMethods(Set methods) {
    Set result = new LinkedHashSet();
    for (Iterator it = methods.iterator(); it.hasNext();) {
      MethodInfo info = (MethodInfo) it.next();
      if (!Modifier.isAbstract(info.getAccess())) {
        result.add(info);
      }
    }
    return result;
  }

  /** The methods no forwarder can reach: the abstract ones. */
  static Set remainingMethods(Set methods) {
    Set result = new LinkedHashSet(methods);
    result.removeAll(forwardableMethods(methods));
    return result;
  }

  /** The members whose descriptor names only types the loader can see. */
  static Set filterVisible(ClassLoader loader, Set methods, Object unused, FilterSet filter) {
    Set result = new LinkedHashSet();
    for (Iterator it = methods.iterator(); it.hasNext();) {
      MethodInfo info = (MethodInfo) it.next();
      // Argument and return types are checked alike; e.g. (Lfoo/Bar;[I)V needs only foo.Bar to
      // load.
      if (isVisible(loader, Type.getMethodType(info.getDescriptor()).getArgumentTypes())
          && isVisible(loader, new Type[] {Type.getReturnType(info.getDescriptor())})) {
        result.add(info);
      }
    }
    return result;
  }

  static Collection filterVisibleFields(ClassLoader loader, Collection fields, FilterSet filter) {
    Collection result = new ArrayList();
    for (Iterator it = fields.iterator(); it.hasNext();) {
      FieldInfo info = (FieldInfo) it.next();
      // Unlike filterVisible, a field is also dropped when its declaring class fails the filter.
      if (filter.accepts(info.owner) && isVisible(loader, new Type[] {Type.getType(info.descriptor)})) {
        result.add(info);
      }
    }
    return result;
  }

  private static boolean isReachable(int modifiers, Class owner, String packageName) {
    // Private never reaches, public and protected always do, and package-private only when the
    // declaring class's package equals packageName.
    if (Modifier.isPrivate(modifiers)) {
      return false;
    }
    return Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)
      || packageName.equals(ClassNameUtils.getPackageName(owner.getName()));
  }

  private static boolean isVisible(ClassLoader loader, Type[] types) {
    for (int i = 0; i < types.length; i++) {
      // Arrays are judged by their element type, and primitives and void are skipped, so only
      // class types need loading; e.g. [[Ljava/util/List; checks java.util.List.
      Type t = types[i].getSort() == Type.ARRAY ? types[i].getElementType() : types[i];
      if (t.getSort() != Type.OBJECT) {
        continue;
      }
      try {
        // initialize false loads without running static initializers; any Throwable, such as
        // NoClassDefFoundError, counts as not visible.
        Class.forName(t.getClassName(), false, loader);
      } catch (Throwable e) {
        return false;
      }
    }
    return true;
  }
}
