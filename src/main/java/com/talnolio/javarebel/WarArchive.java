/*
 * Keeps an unpacked copy of a WAR file on disk in step with the WAR, and exposes its web root,
 * WEB-INF/classes and WEB-INF/lib jars. The constructor unpacks the WAR or reuses a cached unpack,
 * then builds these views. onChange compares the WAR's timestamp with the last one seen. When they
 * differ, it re-unpacks changed entries, deletes stale files and refreshes the lib list.
 * Re-unpacking runs as a privileged action under the access context captured at construction.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Represents web application archive.
 */
public class WarArchive extends ResourceBase implements ReloadListener {

  private static final AgentLog LOG = AgentLog.getInstance("Core-Virtual");

  private final File warFile;
  private final Directory webRoot;
  private final Directory classesDir;
  private final Map libEntries;
  private final File libDir;
  private long lastModified;
  private Map unpackedEntries;
  private FileEventListener fileListener;
  // Timestamp reported by the file listener
  private volatile long pushedTimestamp;
  /**
   * Captured at construction, so that later refreshes run with the permissions of the code that
   * built the archive.
   */
  private final AccessControlContext accessControlContext;

  public WarArchive(final File warFile, final boolean includeLibs) {
    this.accessControlContext = AccessController.getContext();
    this.warFile = warFile;
    File warRoot;
    boolean extracted = false;
    if (NativeFlags.useCache()) {
      warRoot = ArchiveCacheFiles.cacheFileFor(warFile, includeLibs);
      // A ready cache dir is reused: its recorded entries and timestamp stand in for a fresh
      // unpack. Setting extracted makes the constructor call onChange, which catches a WAR that
      // has changed since.
      if (FileUtil.isReady(warRoot, accessControlContext)) {
        this.unpackedEntries = FileUtil.readUnpackedEntries(warRoot);
        this.lastModified = warRoot.lastModified();

        extracted = true;
        if (LOG.isInfoEnabled()) {
          LOG.info("Using extracted '" + warFile + "' in directory '" + warRoot + "'");
        }
      } else {
        if (warRoot.mkdir()) {
          this.unpackedEntries = WarUnpacker.unpack(warFile, warRoot);
          this.lastModified = warFile.lastModified();
          // Stamping the dir with the WAR's time lets a later construction reuse it and compare
          // against the WAR.
          warRoot.setLastModified(lastModified);
        } else {
          throw new IllegalStateException("Could not make temporary directory '" + warRoot + "'");
        }
      }
    } else {
      warRoot = ArchiveCacheFiles.digestFileFor(warFile);
      this.unpackedEntries = WarUnpacker.unpack(warFile, warRoot);
      this.lastModified = warFile.lastModified();
    }
    webRoot = new Directory(this, warRoot);
    File webInf = new File(warRoot, "WEB-INF");
    classesDir = new Directory(this, new File(webInf, "classes"));

    libEntries = new LinkedHashMap();
    if (includeLibs) {
      libDir = new File(webInf, "lib");
      if (FileUtil.isReady(libDir, accessControlContext)) {
        File[] files = libDir.listFiles(FileUtil.libFilter);
        for (int i = 0; i < files.length; ++i) {
          File lib = files[i];
          libEntries.put(lib.getName(), new LibEntry(this, lib));
        }
      }
    } else {
      libDir = null;
    }
    // At this point the listener is not yet registered, so onChange reads the WAR's timestamp from
    // disk rather than the unpushed value of 0.
    if (extracted) {
      onChange();
    }

    if (NativeFlags.watchFiles()) {
      registerFileListener();
    }
  }

  private void registerFileListener() {
    fileListener = new WarFileListener(this);
    ResourceIntegrationFactory.getInstance().addFileListener(warFile, WeakUtil.weak(fileListener));
  }

  public synchronized void onChange() {
    // A value of 0 is skipped, which covers a listener that has not pushed a timestamp yet.
    final long currentTime = fileListener != null ? pushedTimestamp : FileUtil.lastModifiedOf(warFile, accessControlContext);
    if (currentTime == lastModified || currentTime == 0) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
      LOG.info(toString() + " update detected. Timestamp changed from " + formatter.format(new Date(lastModified)) + " to "
          + formatter.format(new Date(currentTime)));
    }

    try {
      unpackWar();
    } catch (Throwable t) {
      LOG.errorEcho("Failed to unpack WAR file '" + warFile + "'");
      LOG.error(null, t);
      return;
    }

    lastModified = currentTime;
    if (NativeFlags.useCache()) {
      FileUtil.setLastModified(webRoot.getDir(), lastModified, accessControlContext);
    }

    if (libDir != null) {
      refreshLibs();
    }
  }

  private void unpackWar() {
    if (accessControlContext == null) {
      refreshUnpacked();
    } else {
      AccessController.doPrivileged(new UnpackWarTask(this), accessControlContext);
    }
  }

  private void refreshUnpacked() {
    File webAppRoot = webRoot.getDir();
    Map newEntries = WarUnpacker.unpackChanged(warFile, unpackedEntries, webAppRoot);
    // Stale files are deleted only after the changed entries are unpacked: names in the old key
    // set but not the new one are removed from disk.
    FileUtil.removeStale(webAppRoot, unpackedEntries.keySet(), newEntries.keySet());
    unpackedEntries = newEntries;
  }

  private void refreshLibs() {
    if (!FileUtil.isReady(libDir, accessControlContext)) {
      libEntries.clear();
    } else {
      List names = new ArrayList();
      File[] files = libDir.listFiles(FileUtil.libFilter);
      for (int i = 0; i < files.length; ++i) {
        File lib = files[i];
        String name = lib.getName();
        names.add(name);
        // Existing entries are kept, and only new jars get a LibEntry. retainAll on the key set
        // view then drops jars that have gone: old {a.jar, b.jar} with files {b.jar, c.jar} gives
        // {b.jar, c.jar}.
        if (!libEntries.containsKey(name)) {
          libEntries.put(name, new LibEntry(this, lib));
        }
      }
      libEntries.keySet().retainAll(names);
    }
  }

  public Directory getWebRoot() {
    return webRoot;
  }

  public Directory getClassesDir() {
    return classesDir;
  }

  /**
   * A copy taken under the lock that onChange holds while refreshLibs changes the map.
   */
  public synchronized Collection getLibs() {
    return new ArrayList(libEntries.values());
  }

  public String toString() {
    return "WAR File [" + warFile.getPath() + "]";
  }

  /**
   * Sets the timestamp reported by the file listener.
   */
  static long setPushedTimestamp(WarArchive archive, long timestamp) {
    // The field is volatile because this setter is unsynchronized while onChange reads it under
    // the lock.
    archive.pushedTimestamp = timestamp;
    return timestamp;
  }

  static File getWarFile(WarArchive archive) {
    return archive.warFile;
  }

  static void runRefresh(WarArchive archive) {
    archive.refreshUnpacked();
  }
}
