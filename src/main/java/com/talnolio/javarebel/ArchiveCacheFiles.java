/*
 * Maps an archive file to a file in an "archives" directory under the rebel home directory, which
 * is created once when the class initializes. Each cache name joins the archive's last three path
 * names with a hash of a key, so archives with the same trailing path get different files when
 * their keys hash differently. digestFileFor passes the same description to FileNames.fileFor
 * instead of hashing.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ArchiveCacheFiles {

  /**
   * Built during class initialization, so a directory that cannot be created makes the first use
   * of the class throw.
   */
  private static final File cacheDir = createCacheDir();

  private static File createCacheDir() {
    File dir = new File(RebelHome.getHomeDir(), "archives");
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new RuntimeException(new StringBuffer().append("could not create directory '").append(dir).append("'").toString());
      }
    }
    return dir;
  }

  public static File cacheFileFor(File archiveFile, ArchiveKind customKind) {
    String key = archiveFile.getPath();
    // A kind equal to ArchiveDefaults.DEFAULT leaves the key as the bare path, so it shares a
    // cache file with a null kind.
    if (customKind!=null && !ArchiveDefaults.DEFAULT.equals(customKind))
      key = new StringBuffer().append(key).append(customKind).toString();
    return namedCacheFile(describeFile(archiveFile), key);
  }

  public static File cacheFileFor(File archiveFile, boolean forTracking) {
    // The flag is appended as "true" or "false", giving one file per flag value for the same
    // archive.
    return namedCacheFile(describeFile(archiveFile), new StringBuffer().append(archiveFile.getPath()).append(forTracking).toString());
  }

  private static File namedCacheFile(String prefix, String key) {
    // For /srv/lib/a.jar the name is srv_lib_a.jar, then '_', then the key's hash.
    return new File(cacheDir, new StringBuffer().append(prefix).append('_').append(HashUtil.hash(key)).toString());
  }

  public static File digestFileFor(File archiveFile) {
    return FileNames.fileFor(describeFile(archiveFile));
  }

  // Joins the names of the file and up to two of its parents with '_'.
  private static String describeFile(File archiveFile) {
    List names = new LinkedList();
    int count = 0;
    File file;
    for (file=archiveFile;
    count<3 && file!=null;
    file=file.getParentFile()
    ) {
      // Inserting at index 0 puts the outermost name first; reaching the root within three steps
      // adds its empty name, so /a.jar gives "_a.jar".
      names.add(0, file.getName());
      count++;
    }
    return ListJoiner.join(names, '_');
  }
}
