/*
 * Derives feature switches from FeatureFlags, NativeFlags and PropertyFlags, several of them gated
 * on isRebelEnabled, and records a few VM facts in static fields. Its static initializer obtains
 * ClassLoader.defineClass reflectively and defines the Unverifiable class in the system class
 * loader from UnverifiableClassData bytes. It sets unverifiableLoaded only if that class loads and
 * its methods can be listed.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.capability.MagicAccessorTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RebelFeatures
{
  private static final AgentLog log = AgentLog.getInstance("Core");
  
  private static volatile boolean unverifiableLoaded = false;
  private static volatile Method defineClassMethod;
  private static final String vmVersion = System.getProperty("java.vm.version");
  /**
   * Version strings are compared lexically, so a vmVersion such as R27.6.5 sorts before R28 and
   * counts as legacy.
   */
  private static final boolean legacyVm = (NativeFlags.isJRockit()) && (vmVersion.compareTo("R28") < 0);
  
  /**
   * Cached class objects that the static initializer fills lazily; each is assigned only while
   * still null.
   */
  static Class byteArrayClass;
  static Class classLoaderClass;
  static Class stringClass;
  
  /**
   * Empty; calling it only forces the static initializer of the class to run.
   */
  public static void preload() {}
  
  public static boolean isSupported()
  {
    boolean nativeMode = (NativeFlags.isJRockit()) && (FeatureFlags.isAgentEnabled());
    return (nativeMode) && (isRebelEnabled());
  }
  
  public static boolean isNativeEnabled() {
    return (FeatureFlags.isNativeModeEnabled()) && (isRebelEnabled());
  }
  
  public static boolean isActive() {
    // True when redefinition is fully enabled, or when FeatureFlags.isEnabled holds and the
    // fallback has not been disabled.
    return (isRebelEnabled()) || ((FeatureFlags.isEnabled()) && (!FeatureFlags.isFallbackDisabled()));
  }
  
  public static boolean shouldSkipVerification() {
    // Verification is skipped if it is turned off, if isRebelEnabled is false, or if FeatureFlags
    // reports it as skipped.
    return (!FeatureFlags.isVerificationEnabled()) || (!isRebelEnabled()) || (FeatureFlags.isVerificationSkipped());
  }
  
  public static boolean isRebelEnabled() {
    // All five conditions must hold, including that a class redefiner is set and that the VM
    // version is not one of the blocked ones.
    return (FeatureFlags.isRedefinitionEnabled()) && (FeatureFlags.isEnabled()) && (FeatureFlags.isAgentEnabled()) && (!isBlockedVersion()) && (ClassRedefinerHolder.isRedefinerSet());
  }
  
  public static boolean isMagicAccessorAvailable() {
    return (FeatureFlags.isMagicAccessorAllowed()) && (MagicAccessorTest.isMagicAccessorUsable());
  }
  
  public static boolean isMagicAccessorEnabled() {
    return (FeatureFlags.isMagicAccessorPreferred()) && (isMagicAccessorAvailable());
  }
  
  public static boolean isUnverifiableLoaded() {
    return unverifiableLoaded;
  }
  
  private static boolean isBlockedVersion() {
    // A version is blocked only when NativeFlags.isJRockit() holds and the version starts with
    // R27.6.6 or R27.6.5.
    return (NativeFlags.isJRockit()) && ((vmVersion.startsWith("R27.6.6")) || (vmVersion.startsWith("R27.6.5")));
  }
  
  public static boolean isLegacyVm() {
    return legacyVm;
  }

  /**
   * With redefinition, every class dispatches through the one AccessorBase type; otherwise each
   * class has its own accessor type.
   */
  public static boolean isSharedAccessor() {
    return isRebelEnabled();
  }

  public static boolean isHotswapEnabled() {
    return isNativeEnabled();
  }

  public static boolean isForwardingDisabled() {
    return PropertyFlags.getBoolean("rebel.disable_forwarding", false);
  }

  public static boolean isConstructorForwardingEnabled() {
    return PropertyFlags.getBoolean("rebel.constructor_forwarding", false);
  }

  public static boolean isStaticInitCheckDisabled() {
    return PropertyFlags.getBoolean("rebel.disable_static_init_check", false);
  }
  
  static
  {
    try
    {
      Class clClass = classLoaderClass;
      if (clClass == null) {
        // The component type of a ClassLoader array is ClassLoader itself.
        clClass = new ClassLoader[0].getClass().getComponentType();
        classLoaderClass = clClass;
      }
      // Looks up the protected defineClass(String, byte[], int, int) and opens it with
      // setAccessible so it can be called on another loader.
      defineClassMethod = clClass.getDeclaredMethod("defineClass", new Class[] { stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType()), byteArrayClass != null ? byteArrayClass : (byteArrayClass = new byte[0].getClass()), Integer.TYPE, Integer.TYPE });
      defineClassMethod.setAccessible(true);
    }
    catch (NoSuchMethodException nsme) {
      log.errorEcho(null, nsme);
    }
    
    try
    {
      Class c = null;
      if (ClassLoader.getSystemClassLoader() != null) {
        byte[] data = UnverifiableClassData.getBytes();
        try {
          // The two trailing arguments fill the offset and length parameters of defineClass and
          // are built from 0 and data.length, so the whole array is used.
          c = (Class)defineClassMethod.invoke(ClassLoader.getSystemClassLoader(), new Object[] { "com.talnolio.javarebel.unverifiable.Unverifiable", data, CacheKeys.valueOf(0), CacheKeys.valueOf(data.length) });
          
          // Loading by name with initialize set to true runs the static initializer of the new
          // class.
          Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable", true, c.getClassLoader());
        } catch (IllegalAccessException iae) {
          log.errorEcho(null, iae);
        } catch (InvocationTargetException ite) {
          log.errorEcho(null, ite);
        }
      } else {
        // Without a system class loader, the class is looked up by name instead of being defined
        // here.
        c = Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable");
      }
      if (c != null) {
        // The flag is set only after the method listing completes without throwing.
        c.getDeclaredMethods();
        unverifiableLoaded = true;
      }
    } catch (VerifyError ve) {
      // the class was rejected by the verifier; the flag stays unset
    } catch (ClassNotFoundException cnfe) {
      log.errorEcho(null, cnfe);
    }
  }
}
