/*
 * Builds, once during class initialization, the map from boot-time platform classes to the
 * bytecode processor that instruments each one. Many entries wrap a ClassTransformerCallback in
 * ClassTransformerBase, and others are dedicated transformers. Optional or VM-specific classes are
 * looked up by name and left out when they are absent. Feature flags and system properties decide
 * whether whole groups are registered. After the built-in entries, BaseInitializer and the active
 * profile can add more, and the rebel.exclude_from_startup property then removes named entries
 * from the finished map.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;

import java.io.ObjectStreamClass;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.security.SecureClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Instrumenters for classes loaded at boot time.
 */
public class BootstrapInstrumenters {
  /**
   * Keyed by the Class object. A later put for the same class replaces the earlier processor, so
   * the extension hooks that run near the end can override a built-in entry.
   */
  public final static Map<Class, org.zeroturnaround.javarebel.ClassBytecodeProcessor> instrumenters = new HashMap();
  /**
   * These static fields are lazily filled caches of Class objects. Each one is set the first time
   * its ternary below runs, by taking the component type of an empty array of that type; once set,
   * it is reused.
   */
  static Class classType;
  static Class constructorType;
  static Class classLoaderType;
  static Class stackTraceElementType;
  static Class proxyType;
  static Class bootstrapType;
  static Class threadType;
  static Class serverSocketType;
  static Class urlClassLoaderType;
  static Class methodType;
  static Class secureClassLoaderType;
  static Class throwableType;
  static Class objectStreamClassType;
  static Class enumBaseType;
  static Class preferencesType;
  static Class accessibleObjectType;
  static Class fieldType;
  static Class securityManagerType;
  static {
    {
      // touch Proxy before any instrumenter is registered
      Class proxyClass = proxyType != null ? proxyType : (proxyType = new Proxy[0].getClass().getComponentType());
      // The boolean result is discarded, and the call is made only for its side effect of loading
      // and initializing Proxy at this point.
      Proxy.isProxyClass(proxyClass);
    }
    {
      // Class, Method, Constructor and Field each get a fresh ClassMetadata handed to their own
      // factory, so these four entries share no metadata with each other.
      ClassMetadata metadata = new ClassMetadata();
      instrumenters.put(classType != null ? classType : (classType = new Class[0].getClass().getComponentType()), new ClassTransformerBase(new SyncedInstrumenterFactory(metadata)));
    }
    {
      ClassMetadata metadata = new ClassMetadata();
      instrumenters.put(methodType != null ? methodType : (methodType = new Method[0].getClass().getComponentType()), new ClassTransformerBase(new MethodInstrumenterFactory(metadata)));
    }
    {
      ClassMetadata metadata = new ClassMetadata();
      instrumenters.put(constructorType != null ? constructorType : (constructorType = new Constructor[0].getClass().getComponentType()), new ClassTransformerBase(new ConstructorInstrumenterFactory(metadata)));
    }
    {
    	ClassMetadata metadata = new ClassMetadata();
    	instrumenters.put(fieldType != null ? fieldType : (fieldType = new Field[0].getClass().getComponentType()), new ClassTransformerBase(new FieldInstrumenterFactory(metadata)));
    }
    // The class-loader entries below take factories or processors that need no ClassMetadata.
    instrumenters.put(classLoaderType != null ? classLoaderType : (classLoaderType = new ClassLoader[0].getClass().getComponentType()), new ClassTransformerBase(new ClassLoaderInstrumenterFactory()));
    instrumenters.put(urlClassLoaderType != null ? urlClassLoaderType : (urlClassLoaderType = new URLClassLoader[0].getClass().getComponentType()), new ClassTransformerBase(new UrlClassLoaderInstrumenterFactory()));
    instrumenters.put(secureClassLoaderType != null ? secureClassLoaderType : (secureClassLoaderType = new SecureClassLoader[0].getClass().getComponentType()), new IdentityClassProcessor());
    instrumenters.put(securityManagerType != null ? securityManagerType : (securityManagerType = new SecurityManager[0].getClass().getComponentType()), new ClassTransformerBase(new SecurityManagerInstrumenterFactory()));
    try {
      // Both targets are loaded without initialization. They share one try, so if APP_CLASS_LOADER is
      // missing the second is never looked up.
      instrumenters.put(Class.forName(TargetedClassProcessor.APP_CLASS_LOADER, false, ClassLoader.getSystemClassLoader()), new TargetedClassProcessor());
      instrumenters.put(Class.forName(TargetedClassProcessor.EXT_CLASS_LOADER, false, ClassLoader.getSystemClassLoader()), new TargetedClassProcessor());
    } catch (ClassNotFoundException ignored) {
    }
    // The standard ObjectStreamClass and the other serialization classes found below are each
    // given their own JavassistSerialPatcher instance.
    instrumenters.put(objectStreamClassType != null ? objectStreamClassType : (objectStreamClassType = new ObjectStreamClass[0].getClass().getComponentType()), new JavassistSerialPatcher());
    // Unlike the optional lookups, a missing FieldReflector while this flag is on throws a
    // RuntimeException, which fails initialization of this class. The lookup uses this class's own
    // loader and does not initialize the target.
    if (FeatureFlags.isFieldReflectorPatchEnabled()) {
      try {
        instrumenters.put(Class.forName("java.io.ObjectStreamClass$FieldReflector", false, (bootstrapType != null ? bootstrapType : (bootstrapType = new BootstrapInstrumenters[0].getClass().getComponentType())).getClassLoader()), new FieldReflectorTransformer());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    try {
      // The one-argument Class.forName searches this class's own loader and initializes the class
      // when it is found, unlike the lookups that pass false and the system loader. An absent
      // class is simply skipped.
      Class cl = Class.forName("com.ibm.rmi.io.ObjectStreamClass");
      instrumenters.put(cl, new JavassistSerialPatcher());
    } catch (ClassNotFoundException ignored) {
    }
    try {
      Class cl = Class.forName("com.sun.corba.se.impl.io.ObjectStreamClass");
      instrumenters.put(cl, new JavassistSerialPatcher());
    } catch (ClassNotFoundException ignored) {
    }
    try {
      Class cl = Class.forName("com.sun.corba.se.impl.orbutil.ObjectStreamClass_1_3_1");
      instrumenters.put(cl, new JavassistSerialPatcher());
    } catch (ClassNotFoundException ignored) {
    }

    try {
      // The two annotation classes each get their own transformer, and each is registered only if
      // the running VM has it.
      Class cl = Class.forName("sun.reflect.annotation.AnnotationParser");
      instrumenters.put(cl, new AnnotationMapTransformer());
    } catch (ClassNotFoundException e) {
    }
    try {
      Class cl = Class.forName("sun.reflect.annotation.AnnotationType");
      instrumenters.put(cl, new AnnotationTypeTransformer());
    } catch (ClassNotFoundException e) {
    }

    // IBM versions of the above annotation classes
    try {
      Class cl = Class.forName("com.ibm.oti.reflect.AnnotationHelper");
      instrumenters.put(cl, new AnnotationHelperTransformer());
    } catch (ClassNotFoundException e) {
    }
    try {
      Class cl = Class.forName("com.ibm.oti.reflect.AnnotationParser");
      instrumenters.put(cl, new AnnotationParserTransformer());
    } catch (ClassNotFoundException e) {
    }
    
    // Throwable, StackTraceElement and Thread are instrumented only when the stack trace patch
    // flag is on. ThreadInfo is also optional and is skipped if it cannot be found.
    if(FeatureFlags.isStackTracePatchEnabled()) {
      instrumenters.put(throwableType != null ? throwableType : (throwableType = new Throwable[0].getClass().getComponentType()), new ThrowableTransformer());
      
      instrumenters.put(stackTraceElementType != null ? stackTraceElementType : (stackTraceElementType = new StackTraceElement[0].getClass().getComponentType()), new StackTraceElementTransformer());
  
      instrumenters.put(threadType != null ? threadType : (threadType = new Thread[0].getClass().getComponentType()), new ThreadTransformer());
      try {
          instrumenters.put(Class.forName("java.lang.management.ThreadInfo"), new ThreadInfoTransformer());
      } catch (ClassNotFoundException ignored) {
      }
    }
    try {
      // Here the failure is a NoClassDefFoundError raised while resolving EnumBase to create the
      // array. When that happens, the entry is left out.
      instrumenters.put(enumBaseType != null ? enumBaseType : (enumBaseType = new EnumBase[0].getClass().getComponentType()), new ClassTransformerBase(new EnumBaseInstrumenterFactory()));
    } catch (NoClassDefFoundError ignored) {
      // ignore
    }
    // Both reflection-access classes get wrappers that build a ModifierRewritingClassAdapter with
    // true as its second argument. Each class is registered only when it is present.
    if (FeatureFlags.isReflectionFactoryPatchEnabled()) {
      try {
        Class cl = Class.forName("sun.reflect.ReflectionFactory");
        instrumenters.put(cl, new ClassTransformerBase(new ReflectionFactoryWrapper()));
      } catch (ClassNotFoundException e) {
      }
      try {
        Class cl = Class.forName("jrockit.reflect.MemberAccess");
        instrumenters.put(cl, new ClassTransformerBase(new MemberAccessWrapper()));
      } catch (ClassNotFoundException e) {
      }
    }
    // The sense of this flag is inverted: AccessibleObject is patched unless the patch is
    // explicitly disabled.
    if(!FeatureFlags.isAccessibleObjectPatchDisabled()) {
      instrumenters.put(accessibleObjectType != null ? accessibleObjectType : (accessibleObjectType = new AccessibleObject[0].getClass().getComponentType()), new ClassTransformerBase(new AccessibleObjectWrapper()));
    }

    // The two platform Preferences implementations are looked up without initialization. Each has
    // its own try, so a missing one does not stop the other from being registered.
    if (!FeatureFlags.isClientPatchDisabled()) {
      instrumenters.put(preferencesType != null ? preferencesType : (preferencesType = new Preferences[0].getClass().getComponentType()), new PreferencesTransformer());
      try {
        Class cl = Class.forName("java.util.prefs.WindowsPreferences", false, ClassLoader.getSystemClassLoader());
        instrumenters.put(cl, new PreferencesImplTransformer());
      } catch (ClassNotFoundException e) {
      }
      try {
        Class cl = Class.forName("java.util.prefs.FileSystemPreferences", false, ClassLoader.getSystemClassLoader());
        instrumenters.put(cl, new PreferencesImplTransformer());
      } catch (ClassNotFoundException e) {
      }
    }

    // Same flag as the block above, checked again. These two launcher classes can also fail with
    // NoClassDefFoundError when something they depend on is missing, and that error is caught too.
    if(!FeatureFlags.isClientPatchDisabled()) {
    	try {
    			Class cl = Class.forName("com.sun.jnlp.JNLPClassLoader", false, ClassLoader.getSystemClassLoader());
    			instrumenters.put(cl, new FindClassClassBytecodeProcessor());
    	} catch (ClassNotFoundException | NoClassDefFoundError e) {
    		// ignore it
      }
    	try {
    			Class cl = Class.forName("com.sun.javaws.Main", false, ClassLoader.getSystemClassLoader());
    			instrumenters.put(cl, new ClassTransformerBase(new JavawsMainWrapper()));
    	} catch (ClassNotFoundException | NoClassDefFoundError e) {
    		// ignore it
      }
    }

    // The applet and plugin entries below are registered whether or not the client patch flag is
    // set.
    try {
      Class cl = Class.forName("sun.applet.Main", false, ClassLoader.getSystemClassLoader());
      instrumenters.put(cl, new ClassTransformerBase(new AppletMainWrapper()));
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      // ignore it
    }

    try {
      Class cl = Class.forName("sun.plugin2.main.client.PluginMain", false, ClassLoader.getSystemClassLoader());
      instrumenters.put(cl, new ClassTransformerBase(new PluginMainWrapper()));
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      // ignore it
    }

    try {
      Class cl = Class.forName("sun.plugin2.applet.Applet2ClassLoader", false, ClassLoader.getSystemClassLoader());
      
      instrumenters.put(cl, new Applet2ClassLoaderTransformer());
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      // ignore it
    }

    // ServerSocket is instrumented only when the rebel.enable_test_hacks property is true. The
    // default is false.
    if(PropertyFlags.getBoolean("rebel.enable_test_hacks", false)) {
      instrumenters.put(serverSocketType != null ? serverSocketType : (serverSocketType = new ServerSocket[0].getClass().getComponentType()), new ServerSocketTransformer());
    }

    try {
      // LambdaMetafactory is looked up without initialization, and no entry is made on a VM that
      // lacks it.
      Class cl = Class.forName("java.lang.invoke.LambdaMetafactory", false, ClassLoader.getSystemClassLoader());
      instrumenters.put(cl, new ClassTransformerBase(new LambdaMetafactoryWrapper()));
    } catch (ClassNotFoundException e) {
    }

    // Resource bundles reload a changed properties file or ListResourceBundle class on next use.
    instrumenters.put(ResourceBundle.class, new ClassTransformerBase(new BundleVisitorFactory(BundleVisitorFactory.RESOURCE_BUNDLE)));
    // ResourceBundle.Control shares the RESOURCE_BUNDLE mode with ResourceBundle, while the two
    // subclasses get their own modes. These entries use class literals directly rather than the
    // cached fields.
    instrumenters.put(ResourceBundle.Control.class, new ClassTransformerBase(new BundleVisitorFactory(BundleVisitorFactory.RESOURCE_BUNDLE)));
    instrumenters.put(PropertyResourceBundle.class, new ClassTransformerBase(new BundleVisitorFactory(BundleVisitorFactory.PROPERTY_BUNDLE)));
    instrumenters.put(ListResourceBundle.class, new ClassTransformerBase(new BundleVisitorFactory(BundleVisitorFactory.LIST_BUNDLE)));

    // The extension hooks run after every built-in entry, so they see the full map and may add or
    // replace entries.
    BaseInitializer.addExtraInstrumenters(instrumenters);
    ProfileFactory.getProfile().addBoottimeInstrumenters(instrumenters);
    //implementation of -Drebel.exclude_from_startup=a.b.c,x.y.z
    final String exclude = PropertyFlags.getString("rebel.exclude_from_startup", null);
    // Names are matched exactly against fully qualified class names after splitting on commas,
    // with no trimming. For example, "java.lang.Thread, java.util.prefs.Preferences" removes
    // Thread, but the second name keeps its leading space and matches nothing.
    if (exclude != null) {
      final String[] classes = exclude.split(",");
      // The loop works on a copy of the key set because removing from the map while iterating its
      // own key set would throw ConcurrentModificationException.
      HashSet<Class> cls = new HashSet<Class>(instrumenters.keySet());
      for (Class type : cls) {
        for (String name : classes) {
          if (type.getName().equals(name)) {
            AgentLog.getInstance("Core").info("Excluding '{}' from transformation on startup", new Object[] {name});
            instrumenters.remove(type);
          }
        }
      }
    }
  }
}
