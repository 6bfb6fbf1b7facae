/*
 * Opens the built agent jar and checks the manifest entries that let it start both as a Java agent
 * and as a runnable program. It also checks that Javassist is bundled inside.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;

class AgentJarIT {

  @Test
  void jarIsAnAgentAndAProgram() throws Exception {
    File jar = new File(System.getProperty("agent.jar"));
    try (JarFile jf = new JarFile(jar)) {
      Attributes attributes = jf.getManifest().getMainAttributes();
      assertEquals("com.talnolio.javarebel.java5.AgentInstall", attributes.getValue("Premain-Class"));
      assertEquals("com.talnolio.javarebel.java4.Install", attributes.getValue("Main-Class"));
      // The jar names its own file as its boot class path entry, resolved next to the jar.
      assertEquals(jar.getName(), attributes.getValue("Boot-Class-Path"));
      assertEquals("true", attributes.getValue("Can-Redefine-Classes"));
      // Javassist sits under a relocated package inside the jar.
      assertNotNull(jf.getEntry("org/zeroturnaround/bundled/javassist/ClassPool.class"));
    }
  }
}
