/*
 * Checks that a ResourceTracker built on a file resource has a file listener and reports the file
 * as modified after its modification time moves 5 s forward. The report is polled up to 40 times
 * at 100 ms intervals, about 4 s, rather than expected at once.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

class ResourceTrackerTest {

  @Test
  void fileListenerReportsAChangedFile(@TempDir Path dir) throws Exception {
    File file = Files.write(dir.resolve("a.properties"), new byte[] {1}).toFile();
    ResourceTracker tracker = new ResourceTracker(ResourceUtil.asResource(file.toURI().toURL()));
    assertTrue(tracker.fileListener != null);
    // A tracker just built on an unchanged file reports no change.
    assertFalse(tracker.isModified());

    // Only the time changes, not the content.
    file.setLastModified(file.lastModified() + 5000);
    boolean modified = false;
    for (int i = 0; i < 40 && !modified; i++) {
      Thread.sleep(100);
      modified = tracker.isModified();
    }
    assertTrue(modified);
  }
}
