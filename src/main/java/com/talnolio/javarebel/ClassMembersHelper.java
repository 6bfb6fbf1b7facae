package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.Type;

/**
 * What java.lang.Class reports as declared members (ClassMetadataVisitor) and what the member
 * helpers look up. For a managed class the members are those of its current version
 * (ReflectionUtil's rows): the JVM's own member where the row is visible, otherwise one made here
 * (a "versioned" member, used through the helpers). Other classes keep the JDK's answer.
 */
public class ClassMembersHelper {

  /** Class -> (kind, name and descriptor -> ReflectionUtil row) of its versioned members. */
  private static final Map versioned = Collections.synchronizedMap(new WeakHashMap());

  /** Class -> the CounterHolder count at its last check for a reload by reflection. */
  private static final Map checked = Collections.synchronizedMap(new WeakHashMap());

  private static java.lang.reflect.Constructor methodCtor, fieldCtor, ctorCtor;

  public static Method[] declaredMethods(Method[] res, Class c, boolean publicOnly) {
    return (Method[]) declared(res, c, publicOnly, Method.class);
  }

  public static Field[] declaredFields(Field[] res, Class c, boolean publicOnly) {
    return (Field[]) declared(res, c, publicOnly, Field.class);
  }

  public static Constructor[] declaredConstructors(Constructor[] res, Class c, boolean publicOnly) {
    return (Constructor[]) declared(res, c, publicOnly, Constructor.class);
  }

  /**
   * ReflectionUtil's rows of the current version of a managed class (fields or methods and
   * constructors), null for other classes.
   */
  static Object[][] rows(Class c, boolean fields) throws Exception {
    return fields ? ReflectionUtil.getDeclaredFields(c) : ReflectionUtil.getDeclaredMethods(c);
  }

  /**
   * Reloads a changed class before its members are read, as a method entry's check does: only once
   * the count of CounterHolder moved since the last check, and once the class was initialized.
   */
  public static void checkAndReload(Class c) {
    if (c.getClassLoader() == null) {
      return;
    }
    Integer count = Integer.valueOf(CounterHolder.counter);
    if (!count.equals(checked.put(c, count))) {
      ClassInfo info = RebelRuntimeUtil.getClassInfoOf(c);
      if (info != null && info.getDefinedClass() != null) {
        RebelRuntimeUtil.checkAndReload(c);
      }
    }
  }

  /** Calls the member of a row on its class, which a reload redefined in place; fails as reflection does. */
  private static Object call(Object[] row, Object obj, Object[] args) throws Exception {
    AccessibleObject own = own((Class) row[4], (String) row[1] + row[0]);
    own.setAccessible(true);
    return own instanceof Method ? ((Method) own).invoke(obj, args) : ((Constructor) own).newInstance(args);
  }

  /** The JVM's own method or constructor of the class by name and descriptor, or null. */
  private static AccessibleObject own(Class c, String key) {
    Member[] all = key.startsWith("<init>") ? (Member[]) c.getDeclaredConstructors() : c.getDeclaredMethods();
    for (int i = 0; i < all.length; i++) {
      if (key(all[i]).equals(key)) return (AccessibleObject) all[i];
    }
    return null;
  }

  /** What a private getter of a JDK reflection object answers, such as its signature or annotation bytes. */
  private static Object internal(Object o, String getter) throws Exception {
    Method m = o.getClass().getDeclaredMethod(getter, new Class[0]);
    m.setAccessible(true);
    return m.invoke(o, new Object[0]);
  }

  static boolean isManaged(Class c) {
    if (c.getClassLoader() == null) {
      return false;
    }
    AnnotationRuntime.enter();
    try {
      return rows(c, true) != null;
    } catch (Exception e) {
      return false;
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /** The row of a member made here, or null for the JVM's own members. */
  static Object[] versionedRow(Member m) {
    Map rows = (Map) versioned.get(m.getDeclaringClass());
    return rows == null ? null : (Object[]) rows.get(m.getClass().getName() + key(m));
  }

  /** The access flags of the member in the current version of a managed class, or null. */
  static Integer declaredAccess(Member m) {
    if (m.getDeclaringClass().getClassLoader() == null) {
      return null;
    }
    AnnotationRuntime.enter();
    try {
      Object[][] rows = rows(m.getDeclaringClass(), m instanceof Field);
      if (rows == null) {
        return null;
      }
      String key = key(m);
      for (int i = 0; i < rows.length; i++) {
        if (key.equals(rowKey(rows[i], m instanceof Field))) {
          return Integer.valueOf(Integer.parseInt((String) rows[i][2]) & 0xFFFF);
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /** Calls a versioned method or constructor through the current class version. */
  static Object invoke(Member m, Object obj, Object[] args) throws Exception {
    Object[] row = versionedRow(m);
    AnnotationRuntime.enter();
    try {
      return call(row, obj, args);
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /** Executable.toString of the JDK. */
  static String toString(int mod, boolean isDefault, String header, Class[] params, Class[] exceptions) {
    StringBuilder sb = new StringBuilder();
    if (mod != 0 && !isDefault) {
      sb.append(Modifier.toString(mod)).append(' ');
    } else {
      int accessMod = mod & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE);
      if (accessMod != 0) sb.append(Modifier.toString(accessMod)).append(' ');
      if (isDefault) sb.append("default ");
      mod &= ~(Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE);
      if (mod != 0) sb.append(Modifier.toString(mod)).append(' ');
    }
    sb.append(header).append('(');
    for (int i = 0; i < params.length; i++) {
      sb.append(i > 0 ? "," : "").append(params[i].getTypeName());
    }
    sb.append(')');
    for (int i = 0; i < exceptions.length; i++) {
      sb.append(i > 0 ? "," : " throws ").append(exceptions[i].getTypeName());
    }
    return sb.toString();
  }

  static String key(Member m) {
    if (m instanceof Field) {
      return m.getName() + Type.getDescriptor(((Field) m).getType());
    }
    if (m instanceof Method) {
      return m.getName() + Type.getMethodDescriptor((Method) m);
    }
    return "<init>" + Type.getConstructorDescriptor((Constructor) m);
  }

  private static String rowKey(Object[] row, boolean field) {
    return field ? (String) row[0] + row[1] : (String) row[1] + row[0];
  }

  private static Object[] declared(Object[] res, Class c, boolean publicOnly, Class kind) {
    if (c.getClassLoader() == null) {
      return res;
    }
    AnnotationRuntime.enter();
    try {
      boolean fields = kind == Field.class;
      Object[][] rows = rows(c, fields);
      if (rows == null) {
        return res;
      }
      Map byKey = new HashMap();
      for (int i = 0; i < res.length; i++) {
        byKey.put(key((Member) res[i]), res[i]);
      }
      String prefix = kind.getName();
      Map made = new HashMap();
      Map old = (Map) versioned.get(c);
      if (old != null) {
        for (java.util.Iterator i = old.entrySet().iterator(); i.hasNext();) {
          Map.Entry e = (Map.Entry) i.next();
          if (!((String) e.getKey()).startsWith(prefix)) made.put(e.getKey(), e.getValue());
        }
      }
      List result = new ArrayList();
      for (int i = 0; i < rows.length; i++) {
        Object[] row = rows[i];
        String name = (String) (fields ? row[0] : row[1]);
        if (name.startsWith("<c") || !fields && (kind == Constructor.class) != name.equals("<init>")) {
          continue;
        }
        int access = Integer.parseInt((String) row[2]) & 0xFFFF;
        if (publicOnly && !Modifier.isPublic(access)) {
          continue;
        }
        String key = rowKey(row, fields);
        Object member = "true".equals(row[3]) ? byKey.get(key) : null;
        if (member == null) {
          // the JVM holds an added method or constructor, and an added field's signature and annotations on a method (HotSwapAdapter)
          member = make(kind, c, name, (String) (fields ? row[1] : row[0]), access, own(c, fields ? HotSwapAdapter.FIELD_CARRIER + name + "()" + row[1] : key));
          made.put(prefix + key, row);
        }
        result.add(member);
      }
      versioned.put(c, made);
      return result.toArray((Object[]) java.lang.reflect.Array.newInstance(kind, result.size()));
    } catch (Exception e) {
      return res;
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /** A member with the signature, annotations and exception types of own, the JVM's member that holds them (or none). */
  private static Object make(Class kind, Class c, String name, String desc, int access, AccessibleObject own) throws Exception {
    ClassLoader cl = c.getClassLoader();
    String signature = own == null ? null : (String) internal(own, own instanceof Constructor ? "getSignature" : "getGenericSignature");
    byte[] annotations = own == null ? null : (byte[]) internal(own, "getAnnotationBytes");
    Class[] exceptions = own == null ? new Class[0] : ((Executable) own).getExceptionTypes();
    if (kind == Field.class) {
      if (fieldCtor == null) fieldCtor = internalConstructor(Field.class);
      signature = signature == null ? null : signature.substring(2);
      Object[] args = fieldCtor.getParameterTypes().length == 8
        ? new Object[] { c, name, toClass(Type.getType(desc), cl), Integer.valueOf(access), Boolean.FALSE, Integer.valueOf(-1), signature, annotations }
        : new Object[] { c, name, toClass(Type.getType(desc), cl), Integer.valueOf(access), Integer.valueOf(-1), signature, annotations };
      return fieldCtor.newInstance(args);
    }
    Type[] argTypes = Type.getArgumentTypes(desc);
    Class[] params = new Class[argTypes.length];
    for (int i = 0; i < params.length; i++) {
      params[i] = toClass(argTypes[i], cl);
    }
    if (kind == Constructor.class) {
      if (ctorCtor == null) ctorCtor = internalConstructor(Constructor.class);
      return ctorCtor.newInstance(new Object[] { c, params, exceptions, Integer.valueOf(access), Integer.valueOf(-1), signature, annotations, null });
    }
    if (methodCtor == null) methodCtor = internalConstructor(Method.class);
    return methodCtor.newInstance(new Object[] { c, name, params, toClass(Type.getReturnType(desc), cl), exceptions, Integer.valueOf(access), Integer.valueOf(-1), signature, annotations, null, null });
  }

  /** The JDK's package-private constructor of a reflection object (the longest one). */
  private static java.lang.reflect.Constructor internalConstructor(Class kind) {
    java.lang.reflect.Constructor[] all = kind.getDeclaredConstructors();
    java.lang.reflect.Constructor best = all[0];
    for (int i = 1; i < all.length; i++) {
      if (all[i].getParameterTypes().length > best.getParameterTypes().length) best = all[i];
    }
    best.setAccessible(true);
    return best;
  }

  static Class toClass(Type t, ClassLoader cl) throws ClassNotFoundException {
    switch (t.getSort()) {
      case Type.VOID: return void.class;
      case Type.BOOLEAN: return boolean.class;
      case Type.CHAR: return char.class;
      case Type.BYTE: return byte.class;
      case Type.SHORT: return short.class;
      case Type.INT: return int.class;
      case Type.FLOAT: return float.class;
      case Type.LONG: return long.class;
      case Type.DOUBLE: return double.class;
      case Type.ARRAY: return Class.forName(t.getDescriptor().replace('/', '.'), false, cl);
      default: return Class.forName(t.getClassName(), false, cl);
    }
  }
}
