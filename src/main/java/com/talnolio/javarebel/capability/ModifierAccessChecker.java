/*
 * Decides once, at class initialization, whether modifier processing is enabled by combining a
 * feature flag with two reflective probes on java.lang.Class. Both probes resolve java.lang.Class
 * through the cached reflectionClassRef and bracket the lookup with AnnotationRuntime.enter and
 * exit. isEnabled returns the stored result.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.AnnotationRuntime;
import com.talnolio.javarebel.FeatureFlags;
import com.talnolio.javarebel.AgentLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ModifierAccessChecker {
  private static final AgentLog logger = AgentLog.getInstance("Core");
  private static final boolean shouldProcessModifiers;
  static
  {
    // Example: with the flag on, a non-native getModifiers and a declared modifiers field, the
    // result is false. Making getModifiers native, or removing the field, makes it true. With the
    // flag off, the result is false in every case.
    shouldProcessModifiers = FeatureFlags.isProcessModifiersEnabled()
        && (isGetModifiersNative() || !hasModifiersField());
    logger.info("Should process modifiers: {}", new Object[] { Boolean.valueOf(shouldProcessModifiers) });
  }
  public static boolean isEnabled() {
    return shouldProcessModifiers;
  }
  // whether Class.getModifiers() is a native method
  private static boolean isGetModifiersNative() {
    // exit sits in finally so that it pairs with enter even when the lookup throws. A
    // SecurityException or a missing method falls through to false.
    AnnotationRuntime.enter();
    try {
      Method getModifiersMethod = ModifierAccessChecker.findDeclaredMethod("getModifiers", new Class[0]);
      return Modifier.isNative(getModifiersMethod.getModifiers());
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    } finally {
      AnnotationRuntime.exit();
    }
    return false;
  }

  private static Method findDeclaredMethod(String name, Class[] args) throws SecurityException, NoSuchMethodException {
    Class reflectionClassRef = ModifierAccessChecker.reflectionClassRef;
    if (null == reflectionClassRef) {
      // The component type of Class[] is java.lang.Class itself, so the lookup runs against
      // Class's declared members.
      reflectionClassRef = new Class[0].getClass().getComponentType();
      ModifierAccessChecker.reflectionClassRef = reflectionClassRef;
    }
    return reflectionClassRef.getDeclaredMethod(name, args);
  }

  // whether java.lang.Class declares a "modifiers" field
  private static boolean hasModifiersField() {
    Field modifiersField = null;
    AnnotationRuntime.enter();
    try {
      modifiersField = ModifierAccessChecker.findDeclaredField("modifiers");
    } catch (SecurityException e) {
    } catch (NoSuchFieldException e) {
    } finally {
      AnnotationRuntime.exit();
    }

    // A null field, left by either swallowed exception, is reported as absent.
    return modifiersField != null;
  }

  private static Field findDeclaredField(String name) throws SecurityException, NoSuchFieldException {
    Class reflectionClassRef = ModifierAccessChecker.reflectionClassRef;
    if (null == reflectionClassRef) {
      reflectionClassRef = new Class[0].getClass().getComponentType();
      ModifierAccessChecker.reflectionClassRef = reflectionClassRef;
    }
    return reflectionClassRef.getDeclaredField(name);
  }
  static Class reflectionClassRef;
}
