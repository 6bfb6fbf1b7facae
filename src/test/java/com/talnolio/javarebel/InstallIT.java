/*
 * Runs the agent jar as a program through AgentIT.run: with -help it must only print usage, while
 * a plain run must write a bootstrap jar at the path given by rebel.bootstrap. That jar must carry
 * a properties entry recording this JVM's java.runtime.version and a java/lang/ClassLoader.class
 * entry.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

class InstallIT {

  @Test
  void commandLineWritesTheBootstrapJarForThisJava() throws Exception {
    File dir = Files.createTempDirectory("bootstrap").toFile();
    File jar = new File(dir, "b.jar");
    // Both runs open java.lang to unnamed modules and use the new temporary directory as
    // user.home.
    String java = AgentIT.JAVA, agent = System.getProperty("agent.jar"), opens = "java.base/java.lang=ALL-UNNAMED";
    assertTrue(AgentIT.run(java, "--add-opens", opens, "-Duser.home=" + dir, "-Drebel.bootstrap=" + jar, "-jar", agent, "-help").contains("Usage:"));
    // A -help run must leave the jar unwritten.
    assertFalse(jar.exists());

    String out = AgentIT.run(java, "--add-opens", opens, "-Duser.home=" + dir, "-Drebel.bootstrap=" + jar, "-jar", agent);
    // The expected text spells "boostrap" exactly as the output does, and the output's last line
    // must be the jar's canonical path.
    assertTrue(out.contains("Generated boostrap JAR for Java version '" + System.getProperty("java.runtime.version") + "'"), out);
    assertTrue(out.trim().endsWith(jar.getCanonicalPath()), out);
    try (JarFile jf = new JarFile(jar)) {
      Properties p = new Properties();
      p.load(jf.getInputStream(jf.getEntry("reload-agent-bootstrap.properties")));
      assertEquals(System.getProperty("java.runtime.version"), p.getProperty("java.runtime.version"));
      assertTrue(jf.getEntry("java/lang/ClassLoader.class") != null);
    }
  }
}
