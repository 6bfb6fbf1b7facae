package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * A directory or archive the agent reads classes or resources from; with patterns only the
 * matching files are taken from it.
 */
public class RebelSource {
  private final File file;
  private final String[] patterns;

  public RebelSource(File file, String[] patterns) {
    this.file = file;
    this.patterns = patterns;
  }

  public File getFile() {
    return file;
  }

  public boolean hasPatterns() {
    return patterns != null && patterns.length > 0;
  }

  public String toString() {
    return file.getPath();
  }
}
