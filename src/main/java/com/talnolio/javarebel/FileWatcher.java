/*
 * Polls the files of registered listeners for changes. Each listener maps to its file and the last
 * timestamp seen. check() compares timestamps under the lock and stores the new ones. It calls the
 * listeners only after releasing the lock, so a listener can add or remove watches without
 * blocking.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegration;

/**
 * Tells file listeners when their file changes or disappears. A daemon thread polls the files'
 * timestamps once a second; it starts with the first listener.
 */
public class FileWatcher implements ResourceIntegration, Runnable {
  private final Map watches = new HashMap(); // FileEventListener -> {File, Long lastModified}
  private Thread thread;

  public synchronized void addFileListener(File file, FileEventListener listener) {
    // Adding a listener again replaces its file. The baseline is the current timestamp, so an
    // existing file does not fire at once.
    watches.put(listener, new Object[] {file, Long.valueOf(file.lastModified())});
    if (thread == null) {
      thread = new Thread(this, "rebel-file-watcher");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public synchronized void removeFileListener(FileEventListener listener) {
    watches.remove(listener);
  }

  /** Fires the events for the files changed since the last check. */
  void check() {
    List changed = new ArrayList();
    synchronized (this) {
      for (Iterator i = watches.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        Object[] watch = (Object[]) e.getValue();
        File file = (File) watch[0];
        long was = ((Long) watch[1]).longValue();
        long now = file.lastModified();
        if (now != was) {
          watch[1] = Long.valueOf(now);
          // lastModified() is 0 for a missing file, so a drop to 0 counts as a removal. A file
          // that reappears differs from 0 and counts as a change.
          changed.add(new Object[] {e.getKey(), file, Boolean.valueOf(now == 0)});
        }
      }
    }
    for (Iterator i = changed.iterator(); i.hasNext();) {
      Object[] change = (Object[]) i.next();
      FileEventListener listener = (FileEventListener) change[0];
      if (((Boolean) change[2]).booleanValue()) {
        listener.onFileRemove((File) change[1]);
      } else {
        listener.onFileChange((File) change[1]);
      }
    }
  }

  public void run() {
    while (true) {
      try {
        // Sleeps before each check, so the first check comes one second after the thread starts.
        Thread.sleep(1000);
        check();
      } catch (InterruptedException e) {
        return;
      } catch (Throwable t) {
        // Any other error is printed and polling goes on.
        t.printStackTrace();
      }
    }
  }
}
