package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.FileEventListener;

public class WeakUtil {
  /** A set holding its elements weakly; synchronized on itself. */
  public static Collection createWeakHashSet() {
    return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
  }

  /** A listener that forwards to the given one for as long as something else holds it. */
  public static FileEventListener weak(FileEventListener listener) {
    final WeakReference ref = new WeakReference(listener);
    return new FileEventListener() {
      public void onFileChange(File file) {
        FileEventListener l = (FileEventListener) ref.get();
        if (l != null) l.onFileChange(file);
      }

      public void onFileRemove(File file) {
        FileEventListener l = (FileEventListener) ref.get();
        if (l != null) l.onFileRemove(file);
      }
    };
  }
}
