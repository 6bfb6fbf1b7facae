/*
 * Exposes the declared fields and methods of a class as rows of plain objects built from the
 * ClassInfo metadata held by RebelRuntimeUtil, and performs reflective field access and method or
 * constructor calls by name. For a class that has not been reloaded, every member is reported
 * visible on the original class. Once it has been reloaded, each member is compared with the base
 * node to decide whether it can still be reached directly, and the reloaded class is named as the
 * target. The get, set and invoke methods take a class, a member name and, for invocation, a
 * descriptor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReflectionUtil
{
  /**
   * Empty; calling it only makes the JVM load and initialize this class.
   */
  public static void init() {}
  
  /**
   * One row per field of the current class node: name, descriptor, access flags as a decimal
   * string (e.g. "9" for public static), visibility "true"/"false", and the class to access it
   * through. Returns null when clazz has no registered metadata.
   */
  public static Object[][] getDeclaredFields(Class<?> clazz)
    throws Exception
  {
    List fields = new ArrayList();
    ClassInfo classInfo = RebelRuntimeUtil.getClassInfoOf(clazz);
    if (classInfo == null) return null;
    // Reloaded classes take the extended path, which compares each field with the base node and
    // points the rows at the reloaded class.
    boolean useExtended = classInfo.isReloaded();
    Class originalClass = classInfo.getOriginalClass();
    Class rebelClass = null;
    if (useExtended) {
      Class reloadedClass = classInfo.getReloadedClass();
      // The reloaded class is resolved by name through its own loader with initialization, so its
      // static initializer has run before callers receive it.
      rebelClass = Class.forName(reloadedClass.getName(), true, reloadedClass.getClassLoader());
    }
    ClassNode classNode = classInfo.getCurrentNode();
    ClassNode base = classInfo.getBaseNode();
    for (MemberInfo fieldNode : (Collection<MemberInfo>) classNode.getFields()) {
      Object[] row = new Object[5];
      String fieldName = fieldNode.getName();
      String fieldDesc = fieldNode.getDescriptor();
      row[0] = fieldName;
      row[1] = fieldDesc;
      int access = fieldNode.getAccess();
      row[2] = String.valueOf(access);
      if (!useExtended) {
        row[3] = "true";
        row[4] = originalClass;
      } else {
        MemberInfo inBase = base.findField(fieldName, fieldDesc);
        // A field counts as visible only if the base node has one with the same name and
        // descriptor, its static flag is unchanged, and the field layout of the class has not
        // changed. A field that turned from instance to static therefore yields false.
        boolean visible = (inBase != null) && (Modifier.isStatic(access) == Modifier.isStatic(inBase.getAccess())) && (!classInfo.isFieldLayoutChanged());
        row[3] = String.valueOf(visible);
        row[4] = rebelClass;
      }
      fields.add(row);
    }
    Object[][] rows = new Object[fields.size()][];
    fields.toArray(rows);
    return rows; }
  
  /**
   * The field getters and setters use getDeclaredField, so only fields declared directly on klass
   * are found, not inherited ones. No setAccessible call is made, so the usual Field access checks
   * apply, and object is ignored for static fields.
   */
  public static Object getFieldValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).get(object); }
  
  public static boolean getFieldBooleanValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getBoolean(object); }
  
  public static byte getFieldByteValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getByte(object); }
  
  public static char getFielCharValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getChar(object); }
  
  public static float getFieldFloatValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getFloat(object); }
  
  public static double getFieldDoubleValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getDouble(object); }
  
  public static int getFieldIntValue(Class<?> klass, Object object, String fieldName) throws Exception { return klass.getDeclaredField(fieldName).getInt(object); }
  
  public static long getFieldLongValue(Class<?> klass, Object object, String fieldName)
    throws Exception
  {
    return klass.getDeclaredField(fieldName).getLong(object); }
  
  public static void setFieldValue(Class<?> klass, Object object, String fieldName, Object value) throws Exception { klass.getDeclaredField(fieldName).set(object, value); }
  
  public static void setFieldBooleanValue(Class<?> klass, Object object, String fieldName, boolean value) throws Exception { klass.getDeclaredField(fieldName).setBoolean(object, value); }
  
  public static void setFieldByteValue(Class<?> klass, Object object, String fieldName, byte value) throws Exception { klass.getDeclaredField(fieldName).setByte(object, value); }
  
  public static void setFielCharValue(Class<?> klass, Object object, String fieldName, char value) throws Exception { klass.getDeclaredField(fieldName).setChar(object, value); }
  
  public static void setFieldFloatValue(Class<?> klass, Object object, String fieldName, float value) throws Exception { klass.getDeclaredField(fieldName).setFloat(object, value); }
  
  public static void setFieldDoubleValue(Class<?> klass, Object object, String fieldName, double value) throws Exception { klass.getDeclaredField(fieldName).setDouble(object, value); }
  
  public static void setFieldIntValue(Class<?> klass, Object object, String fieldName, int value) throws Exception { klass.getDeclaredField(fieldName).setInt(object, value); }
  
  public static void setFieldLongValue(Class<?> klass, Object object, String fieldName, long value) throws Exception { klass.getDeclaredField(fieldName).setLong(object, value); }
  
  /**
   * Rows have seven slots: descriptor, name, decimal access flags, visibility, target class, and,
   * for reloaded classes, the descriptor and name of the annotated member. Descriptor comes before
   * name here, the reverse of field rows. Slots 5 and 6 stay null when the class was not reloaded,
   * and null is returned when clazz has no metadata.
   */
  public static Object[][] getDeclaredMethods(Class<?> clazz)
    throws Exception
  {
    List methods = new ArrayList();
    ClassInfo classInfo = RebelRuntimeUtil.getClassInfoOf(clazz);
    if (classInfo == null) return null;
    boolean useExtended = classInfo.isReloaded();
    Class originalClass = classInfo.getOriginalClass();
    Class rebelClass = null;
    if (useExtended) {
      Class reloadedClass = classInfo.getReloadedClass();
      rebelClass = Class.forName(reloadedClass.getName(), true, reloadedClass.getClassLoader());
    }
    ClassNode classNode = classInfo.getCurrentNode();
    ClassNode base = classInfo.getBaseNode();
    for (MethodInfo methodNode : (Collection<MethodInfo>) classNode.getMethods()) {
      Object[] row = new Object[7];
      String methodDesc = methodNode.getDescriptor();
      String methodName = methodNode.getName();
      row[0] = methodDesc;
      row[1] = methodName;
      int access = methodNode.getAccess();
      row[2] = String.valueOf(access);
      if (!useExtended) {
        row[3] = "true";
        row[4] = originalClass;
      } else {
        MethodInfo inBase = base.findMethod(methodDesc, methodName);
        boolean staticsMatch = (inBase != null) && (Modifier.isStatic(inBase.getAccess()) == Modifier.isStatic(access));
        // The public check uses the access flags as rewritten by
        // ClassTransformer.normalizeModifiers, while the static and private checks use the raw
        // flags; each test counts only if the previous one passed.
        boolean publicsMatch = staticsMatch && (Modifier.isPublic(inBase.getAccess()) == Modifier.isPublic(ClassTransformer.normalizeModifiers(access, false)));
        boolean privatesMatch = publicsMatch && (Modifier.isPrivate(inBase.getAccess()) == Modifier.isPrivate(access));
        // For example, a method that is private in the current node but was not private in the
        // base node yields false.
        row[3] = String.valueOf(staticsMatch && publicsMatch && privatesMatch);
        row[4] = rebelClass;
        // annotate receives the class name of the base node and supplies the descriptor and name
        // stored in slots 5 and 6.
        MethodInfo annotatedMethod = methodNode.annotate(classInfo.getBaseNode().className);
        row[5] = annotatedMethod.getDescriptor();
        row[6] = annotatedMethod.getName();
      }
      methods.add(row);
    }
    for (MethodInfo initNode : (Collection<MethodInfo>) classNode.getConstructors()) {
      Object[] row = new Object[7];
      String methodDesc = initNode.getDescriptor();
      String methodName = initNode.getName();
      row[0] = methodDesc;
      row[1] = methodName;
      int access = initNode.getAccess();
      row[2] = String.valueOf(access);
      if (!useExtended) {
        row[3] = "true";
        row[4] = originalClass;
      } else {
        // Constructors of a reloaded class are always reported as not visible, whatever their
        // flags.
        row[3] = "false";
        row[4] = rebelClass;
        MethodInfo annotatedMethod = initNode.annotate(classInfo.getBaseNode().className);
        row[5] = annotatedMethod.getDescriptor();
        row[6] = annotatedMethod.getName();
      }
      methods.add(row);
    }
    Object[][] rows = new Object[methods.size()][];
    methods.toArray(rows);
    return rows; }
  
  public static Object invokeMethod(Class<?> klass, Object object, String methodName, String methodDesc, Object[] args) throws Throwable {
    // Parameter classes are resolved from methodDesc through the class loader of klass.
    Class[] params = SignatureUtils.toParameterClasses(TypeDescriptor.getMethodType(methodDesc), klass.getClassLoader());
    // A constructor name switches to getDeclaredConstructor; object is then unused and the new
    // instance is returned.
    if (NameUtils.isConstructorName(methodName)) {
      Constructor ctor = klass.getDeclaredConstructor(params);
      ctor.setAccessible(true);
      try {
        return ctor.newInstance(args);
      } catch (InvocationTargetException ite) {
        // Unwraps the reflective wrapper so callers see the exception that the constructor itself
        // threw.
        throw ite.getCause();
      }
    }
    
    Method method = klass.getDeclaredMethod(methodName, params);
    method.setAccessible(true);
    try {
      return method.invoke(object, args);
    } catch (InvocationTargetException ite) {
      // Methods get the same unwrapping; a null object works only for static methods.
      throw ite.getCause();
    }
  }
  
  public static void checkAndReload(Class<?> klass) {
    // forceCheck is requested before checkAndReload for klass, both on the current ReloaderFactory
    // instance.
    ReloaderFactory.getInstance().forceCheck();
    ReloaderFactory.getInstance().checkAndReload(klass);
  }
}
