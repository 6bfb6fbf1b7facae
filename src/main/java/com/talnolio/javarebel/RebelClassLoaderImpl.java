/*
 * Defines classes and packages in an existing class loader by invoking ClassLoader's protected
 * defineClass, getPackage, definePackage and findLoadedClass through reflection handles resolved
 * once in the static initializer. Each instance wraps one loader in a RebelRuntime, which also
 * supplies the resource source used to find a class's jar. Before a class in a named package is
 * defined, its package is created if the loader lacks it, using specification and implementation
 * attributes from the jar manifest. A one-entry manifest cache serves consecutive classes from the
 * same jar. Failures are rethrown through ClassNameUtils.rethrow, and all but a ProxyFailure from
 * defineClass are logged first.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

class RebelClassLoaderImpl implements RebelLoader {

  /**
   * Reflective handles for ClassLoader's protected methods, made accessible so they can be invoked
   * on any loader instance; all four are non-null once class initialization has succeeded.
   */
  private static final java.lang.reflect.Method defineClassMethod;
  private static final java.lang.reflect.Method definePackageMethod;
  private static final java.lang.reflect.Method getPackageMethod;
  private static final java.lang.reflect.Method findLoadedClassMethod;
  /**
   * ClassLoader's packages field, or null when reflection cannot reach it; each constructor reads
   * it once for its own loader.
   */
  private static final Field packagesField;
  private final RebelRuntime runtime;
  /**
   * The loader's packages value, used only as the lock around package lookup and definition; when
   * it is null, the loader itself is locked instead.
   */
  private final Object loaderPackages;
  
  // keep last manifest cached (protected by packagesField lock)
  private URL cachedManifestUrl = null;
  /**
   * Soft, so the manifest can be collected under memory pressure; a cleared reference just makes
   * the next lookup reopen the jar.
   */
  private SoftReference cachedManifest = null;

  static {
    // A method lookup failure becomes a RuntimeException, so class initialization fails. The finally
    // block still assigns every final field, with null for lookups that did not complete.
    java.lang.reflect.Method defineClassMethodTmp = null;
    java.lang.reflect.Method definePackageMethodTmp = null;
    java.lang.reflect.Method getPackageMethodTmp = null;
    java.lang.reflect.Method findLoadedClassMethodTmp = null;
    Field packagesFieldTmp = null;
    try {
      // The ternaries fill the static Class fields on first use; getComponentType of an empty
      // array's class yields the element type, such as ClassLoader.class, while byteArrayClass
      // keeps the array class byte[] itself.
      defineClassMethodTmp =
        (RebelClassLoaderImpl.classLoaderClass != null ? RebelClassLoaderImpl.classLoaderClass
          : (RebelClassLoaderImpl.classLoaderClass =
            new ClassLoader[0].getClass()
              .getComponentType()))
          .getDeclaredMethod("defineClass",
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.byteArrayClass != null ? RebelClassLoaderImpl.byteArrayClass
              : (RebelClassLoaderImpl.byteArrayClass =
                new byte[0].getClass())),
            int.class, int.class,
            (RebelClassLoaderImpl.protectionDomainClass != null ? RebelClassLoaderImpl.protectionDomainClass
              : (RebelClassLoaderImpl.protectionDomainClass =
                new ProtectionDomain[0].getClass()
                  .getComponentType())));
      // setAccessible lets the protected method be invoked on loaders outside this package; if it
      // is denied, a SecurityException is thrown and class initialization fails.
      defineClassMethodTmp.setAccessible(true);
      getPackageMethodTmp =
        (RebelClassLoaderImpl.classLoaderClass != null ? RebelClassLoaderImpl.classLoaderClass
          : (RebelClassLoaderImpl.classLoaderClass =
            new ClassLoader[0].getClass()
              .getComponentType()))
          .getDeclaredMethod("getPackage",
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())));
      getPackageMethodTmp.setAccessible(true);
      // The signature is definePackage(name, specTitle, specVersion, specVendor, implTitle,
      // implVersion, implVendor, sealBase): seven Strings and a URL, in the same order as the call
      // in definePackageFor.
      definePackageMethodTmp =
        (RebelClassLoaderImpl.classLoaderClass != null ? RebelClassLoaderImpl.classLoaderClass
          : (RebelClassLoaderImpl.classLoaderClass =
            new ClassLoader[0].getClass()
              .getComponentType()))
          .getDeclaredMethod("definePackage",
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())),
            (RebelClassLoaderImpl.urlClass != null ? RebelClassLoaderImpl.urlClass
              : (RebelClassLoaderImpl.urlClass =
                new URL[0].getClass()
                  .getComponentType())));
      definePackageMethodTmp.setAccessible(true);
      findLoadedClassMethodTmp =
        (RebelClassLoaderImpl.classLoaderClass != null ? RebelClassLoaderImpl.classLoaderClass
          : (RebelClassLoaderImpl.classLoaderClass =
            new ClassLoader[0].getClass()
              .getComponentType()))
          .getDeclaredMethod("findLoadedClass",
            (RebelClassLoaderImpl.stringClass != null ? RebelClassLoaderImpl.stringClass
              : (RebelClassLoaderImpl.stringClass =
                new String[0].getClass()
                  .getComponentType())));
      findLoadedClassMethodTmp.setAccessible(true);
      // The field lookup comes last, so when it throws NoSuchFieldException all four methods are
      // already resolved and only packagesField is left null.
      packagesFieldTmp =
        (RebelClassLoaderImpl.classLoaderClass != null ? RebelClassLoaderImpl.classLoaderClass
          : (RebelClassLoaderImpl.classLoaderClass =
            new ClassLoader[0].getClass()
              .getComponentType()))
          .getDeclaredField("packages");
      packagesFieldTmp.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } catch (NoSuchFieldException e) {
      // Java 12 and later hide ClassLoader's fields from reflection; packagesField stays null.
    } finally {
      defineClassMethod = defineClassMethodTmp;
      definePackageMethod = definePackageMethodTmp;
      getPackageMethod = getPackageMethodTmp;
      findLoadedClassMethod = findLoadedClassMethodTmp;
      packagesField = packagesFieldTmp;
    }
  }

  /**
   * A URLClassLoader that itself implements ClassResourceSource serves as its own source; any
   * other loader is wrapped in a URLClassResourceSource.
   */
  public RebelClassLoaderImpl(final URLClassLoader classLoader) {
    this(classLoader, (ClassResourceSource)(classLoader instanceof ClassResourceSource ? classLoader
        : new URLClassResourceSource(classLoader)));
  }

  public RebelClassLoaderImpl(ClassLoader classLoader,
      ClassResourceSource classResourceSource) {
    runtime = new RebelRuntime(classLoader, classResourceSource);

    // A failed read is logged rather than thrown, so construction still succeeds and locking falls
    // back to the loader itself.
    Object packages = null;
    try {
      packages = packagesField == null ? null : packagesField.get(classLoader);
    } catch (IllegalArgumentException e) {
      RebelClassLoaders.getLog().error(null, e);
    } catch (IllegalAccessException e) {
      RebelClassLoaders.getLog().error(null, e);
    }
    loaderPackages = packages;
  }

  public Class defineRebelClass(final String name, final byte[] bytes, final ProtectionDomain protectionDomain) {
    try {
      ClassLoader classLoader = runtime.getClassLoader();
      // Classes in the default package, whose names have no dot, get no package definition; for
      // com.foo.Bar the package name is com.foo.
      if (name.lastIndexOf('.') != -1) {
        String packageName = name.substring(0, name.lastIndexOf('.'));
        // define the package of the loaded class while holding the loader's
        // 'packages' value, or the loader itself if that field could not be read
        synchronized (loaderPackages != null ? loaderPackages : classLoader) {
          // Checking and defining under one lock stops two threads from both finding no package
          // and both calling definePackage, which throws IllegalArgumentException for a name that
          // already exists.
          if (getPackageMethod.invoke(classLoader, new Object[] {packageName}) == null) {
            definePackageFor(name, packageName);
          }
        }
      }
      // Offset 0 and length bytes.length define the whole array; the reflective call returns the
      // new Class.
      return (Class)defineClassMethod.invoke(classLoader, new Object[] {
          name, bytes, CacheKeys.valueOf(0), CacheKeys.valueOf(bytes.length), protectionDomain});
    } catch (InvocationTargetException e) {
      // The exception thrown by defineClass itself is unwrapped; a ProxyFailure is rethrown
      // without logging, and anything else is logged first.
      if (!(e.getTargetException() instanceof ProxyFailure)) {
        RebelClassLoaders.getLog().error(null, e.getTargetException());
      }
      throw ClassNameUtils.rethrow(e.getTargetException());
    } catch (Throwable e) {
      RebelClassLoaders.getLog().error(null, e);
      throw ClassNameUtils.rethrow(e);
    }
  }

  public Class defineInternalClass(final String name, final byte[] bytes,
      final ProtectionDomain protectionDomain) {
    // The instrument marker uses the internal name, so com.foo.Bar becomes com/foo/Bar; the
    // finally exits it even when definition fails, keeping enter and exit paired.
    AnnotationRuntime.enterInstrument(name.replace('.', '/'));
    try {
      return defineRebelClass(name, bytes, protectionDomain);
    } finally {
      AnnotationRuntime.exitInstrument(name.replace('.', '/'));
    }
  }

  private void definePackageFor(final String name, final String packageName)
      throws IllegalAccessException, InvocationTargetException {
    // The class's own resource locates the jar whose manifest describes the package; a missing
    // resource or URL leaves every attribute null.
    Resource r = runtime.getClassSource().getResourceSource().getClassResource(name);
    URL url = r == null ? null : r.toURL();

    String specTitle = null;
    String specVersion = null;
    String specVendor = null;
    String implTitle = null;
    String implVersion = null;
    String implVendor = null;
    // Only jar URLs have a manifest to read; a class from anywhere else gets a package with all
    // attributes null.
    if (url != null && ResourceUtils.isJarURL(url)) {
      JarFile jf = null;
      try {
        // The entry URL is replaced by the jar file's URL, so every class from the same jar
        // matches the cached entry.
        url = ResourceUtils.extractJarFileURL(url);
        Manifest manifest = null;
        // Strings are compared because URL.equals can resolve host names.
        if (cachedManifestUrl != null &&
            url.toString().equals(cachedManifestUrl.toString())) {
          manifest = (Manifest)cachedManifest.get();
        }
        // A cache miss or a cleared reference opens the jar and replaces the single cached entry,
        // so alternating between two jars rereads the manifest each time.
        if (manifest == null) {
          jf = new JarFile(ResourceUtils.getFile(url));
          manifest = jf.getManifest();
          cachedManifestUrl = url;
          cachedManifest = new SoftReference(manifest);
        }
        if (manifest != null) {
          // The per-package section is named by the package path with a trailing slash, so com.foo
          // looks up com/foo/; its values take precedence over the main attributes.
          Attributes attributes =
            manifest.getAttributes(packageName.replace('.', '/').concat("/"));
          if (attributes != null) {
            specTitle = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            specVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            specVendor = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            implTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            implVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            implVendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
          }
          // Main attributes fill only the values the package section left null, so a jar-wide
          // Implementation-Version applies unless the package section sets its own.
          attributes = manifest.getMainAttributes();
          if (attributes != null) {
            if (specTitle == null) {
              specTitle = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            }
            if (specVersion == null) {
              specVersion =
                attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            }
            if (specVendor == null) {
              specVendor = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            }
            if (implTitle == null) {
              implTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            }
            if (implVersion == null) {
              implVersion =
                attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            if (implVendor == null) {
              implVendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
          }
        }
      } catch (IOException e) {
        // An unreadable jar is logged, and the package is still defined with whatever attributes
        // were gathered.
        RebelClassLoaders.getLog().error(null, e);
      } finally {
        try {
          // jf is non-null only on a cache miss; a manifest served from the cache never opened a
          // file here.
          if (jf != null) {
            jf.close();
          }
        } catch (IOException e) {
          RebelClassLoaders.getLog().error(null, e);
        }
      }
    }
    // The final null sealBase defines the package as unsealed.
    definePackageMethod.invoke(runtime.getClassLoader(),
      packageName, specTitle, specVersion, specVendor, implTitle,
      implVersion, implVendor, null);
  }

  public Class findLoaded(String name) {
    try {
      // Returns null when the loader has not defined the class yet; every failure is logged before
      // being rethrown.
      return (Class)findLoadedClassMethod.invoke(runtime.getClassLoader(),
        new Object[] {name});
    } catch (InvocationTargetException e) {
      RebelClassLoaders.getLog().error(null, e.getTargetException());
      throw ClassNameUtils.rethrow(e.getTargetException());
    } catch (Throwable e) {
      RebelClassLoaders.getLog().error(null, e);
      throw ClassNameUtils.rethrow(e);
    }
  }

  public RebelRuntime getRebelRuntime() {
    return runtime;
  }
  
  // class objects cached by the static initializer
  static Class byteArrayClass, urlClass, protectionDomainClass,
      classLoaderClass, stringClass;
}
