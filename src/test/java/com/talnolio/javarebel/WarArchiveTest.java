/*
 * Writes a WAR with fixed entry times, points user.home at the temporary directory, and opens the
 * WAR as a WarArchive. Its web root must be unpacked into a directory under "archives" inside that
 * home, with the page and one library visible. The WAR is then rewritten twice: first with later
 * entry and file times, then with the same entry times but a later file time. Each time the test
 * polls up to 10 s for the unpacked page to show the new content; after the first rewrite, it also
 * checks that the dropped old.css is gone.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarArchiveTest {

  @TempDir
  Path dir;

  /**
   * Even indexes hold entry names and the following odd index their content; every entry and the
   * file itself get the given time.
   */
  private static void writeWar(File war, String[] namesAndContents, long time) throws Exception {
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
    for (int i = 0; i < namesAndContents.length; i += 2) {
      ZipEntry e = new ZipEntry(namesAndContents[i]);
      e.setTime(time);
      zip.putNextEntry(e);
      zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
    }
    zip.close();
    // Set after close, so writing the archive does not overwrite the file time.
    war.setLastModified(time);
  }

  @Test
  void warIsUnpackedToTheCacheAndRereadWhenItChanges() throws Exception {
    // Saved here and restored in finally, since the property is global to the test JVM.
    String home = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
    try {
      File war = new File(dir.toFile(), "app.war");
      // Rounded down to whole seconds and moved a minute back, so later times stay in the past;
      // e.g. 125400 ms becomes 125000 and then 65000.
      long t = System.currentTimeMillis() / 1000 * 1000 - 60000;
      writeWar(war, new String[] {"index.html", "v1", "old.css", "x", "WEB-INF/lib/a.jar", "jar"}, t);

      WarArchive archive = new WarArchive(war, true);
      File root = archive.getWebRoot().getDir();
      assertTrue(root.getPath().startsWith(dir.toString()) && root.getParentFile().getName().equals("archives"));
      assertEquals("v1", new String(Files.readAllBytes(new File(root, "index.html").toPath()), "UTF-8"));
      // WEB-INF/lib/a.jar is the single library.
      assertEquals(1, archive.getLibs().size());

      // Entry and file times both move 10 s later, and old.css is left out.
      writeWar(war, new String[] {"index.html", "v2", "WEB-INF/lib/a.jar", "jar"}, t + 10000);
      File index = new File(root, "index.html");
      for (int i = 0; i < 100 && !"v2".equals(new String(Files.readAllBytes(index.toPath()), "UTF-8")); i++) {
        Thread.sleep(100);
      }
      assertEquals("v2", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
      assertFalse(new File(root, "old.css").exists());

      // rebuilt with the same entry times, as a reproducible build makes it
      writeWar(war, new String[] {"index.html", "v3", "WEB-INF/lib/a.jar", "jar"}, t + 10000);
      // The rewrite set the file time to t + 10000; only the file time now moves on, to t + 20000.
      war.setLastModified(t + 20000);
      for (int i = 0; i < 100 && !"v3".equals(new String(Files.readAllBytes(index.toPath()), "UTF-8")); i++) {
        Thread.sleep(100);
      }
      assertEquals("v3", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    } finally {
      System.setProperty("user.home", home);
    }
  }
}
