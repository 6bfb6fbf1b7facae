/*
 * Checks PropertyLoader's precedence and key renaming. Values added under a source name are seen
 * through PropertyFlags.lookup until a system property with the same key overrides them, and
 * loading a file renames only some hyphenated plugin keys.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyLoaderTest {

  @Test
  void systemPropertyWinsOverLoadedFile() {
    Properties p = new Properties();
    p.setProperty("rebel.test.precedence", "file");
    PropertyLoader.addProperties(p, "test");
    assertEquals("file", PropertyFlags.lookup("rebel.test.precedence"));
    // The system property is set after the first lookup, so the later answer shows that lookup
    // does not keep the first value.
    System.setProperty("rebel.test.precedence", "system");
    try {
      assertEquals("system", PropertyFlags.lookup("rebel.test.precedence"));
    } finally {
      System.clearProperty("rebel.test.precedence");
    }
  }

  @Test
  void hyphenatedPluginKeysAreRenamed(@TempDir Path dir) throws Exception {
    File f = dir.resolve("jrebel.properties").toFile();
    // Written in ISO-8859-1, the encoding that Properties uses when it reads from a byte stream.
    Files.write(f.toPath(), "rebel.log4j-plugin=true\nrebel.other-plugin=false\n".getBytes("ISO-8859-1"));
    Properties p = PropertyLoader.loadPropertiesFile(f);
    assertEquals("true", p.getProperty("rebel.log4j_plugin"));
    assertNull(p.getProperty("rebel.log4j-plugin"));
    // rebel.log4j-plugin is renamed with an underscore and its hyphenated form is dropped, but
    // rebel.other-plugin keeps its hyphen, so the renaming does not apply to every key ending in
    // -plugin.
    assertEquals("false", p.getProperty("rebel.other-plugin"));
  }
}
