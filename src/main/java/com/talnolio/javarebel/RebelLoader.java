package com.talnolio.javarebel;

import java.security.ProtectionDomain;

/**
 * Interface implemented by RebelClassLoaderImpl. <br>
 * Through this interface, those functions the JavaRebel
 * instumentation can use in a classloader is stated.
 */
public interface RebelLoader {

  /**
   * @return <code>RebelRuntime</code> for this rebel classloader.
   */
  RebelRuntime getRebelRuntime();

  /**
   * Returns a loaded class, defined by this classloader, or null, if not loaded yet.
   */
  Class findLoaded(String name);

  /**
   * Defines the given rebel bytecode as class in this classloader.
   */
  Class defineRebelClass(String name, byte[] clazz,
      ProtectionDomain protectionDomain);

  /**
   * Defines the given rebel bytecode that already considered as internal and should not be altered further.
   */
  Class defineInternalClass(String name, byte[] clazz,
      ProtectionDomain protectionDomain);
}
