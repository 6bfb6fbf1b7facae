/*
 * Class file transformer that hands only classes defined by the bootstrap loader to the SDK's boot
 * class processors and leaves all other classes untouched.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.SDKIntegrationImpl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Runs the boot class processors on classes of the bootstrap class loader.
 */
class BootClassTransformer implements ClassFileTransformer {

  final InstrumentationRedefiner owner;

  BootClassTransformer(InstrumentationRedefiner owner) {
    this.owner = owner;
  }

  public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // The boot loader appears as null; returning null tells the instrumentation framework to keep
    // the bytes unchanged.
    if (loader != null) return null;
    return SDKIntegrationImpl.runBootClassProcessors(className, classfileBuffer);
  }
}
