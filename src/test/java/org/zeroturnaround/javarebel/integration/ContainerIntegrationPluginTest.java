package org.zeroturnaround.javarebel.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.IoUtil;
import com.talnolio.javarebel.SDKIntegrationImpl;

import java.io.InputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The registered processors patch the containers' own classes, and the code they generate compiles
 * against the SDK.
 */
class ContainerIntegrationPluginTest {

  @BeforeAll
  static void register() {
    new ContainerIntegrationPlugin().preinit();
  }

  @ParameterizedTest
  @CsvSource({
    "org/apache/catalina/loader/WebappClassLoaderBase, registerWebappClassLoader",
    "org/eclipse/jetty/webapp/WebAppClassLoader, reinitializeClassLoader",
    "org/jboss/modules/ModuleClassLoader, registerModularClassLoader",
    "org/eclipse/osgi/baseadaptor/loader/ClasspathManager, findReloadableClass"})
  void registeredProcessorPatchesTheContainerClass(String name, String sdkCall) throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    byte[] bytes;
    try (InputStream in = cl.getResourceAsStream(name + ".class")) {
      bytes = IoUtil.toByteArray(in);
    }
    byte[] patched = SDKIntegrationImpl.runBytecodeProcessors(cl, name, bytes, true);
    assertTrue(new String(patched, "ISO-8859-1").contains(sdkCall));
  }
}
