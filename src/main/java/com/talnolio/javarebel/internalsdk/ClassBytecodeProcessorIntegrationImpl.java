/*
 * Validates class bytes only when the verify feature flag is on. Only ProxyFailure instances,
 * including subclasses, count as ignorable exceptions.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.FeatureFlags;
import com.talnolio.javarebel.ProxyFailure;

public class ClassBytecodeProcessorIntegrationImpl implements ClassBytecodeProcessorIntegration
{
  public void verifyClassBytes(byte[] classBytes)
  {
    if (FeatureFlags.isVerifyClassBytesEnabled()) {
      ClassTransformer.validateClassBytes(classBytes);
    }
  }

  public boolean isIgnoredException(Throwable t)
  {
    return (t instanceof ProxyFailure);
  }
}
