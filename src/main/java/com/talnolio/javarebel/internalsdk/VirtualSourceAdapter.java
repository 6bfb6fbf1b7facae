/*
 * Adapts a VirtualSource into an application source that can be copied out either as a zip archive
 * or as a directory tree. packTo streams the paths into a ZipOutputStream through writeEntries,
 * and unpackTo writes files and directories below a target directory. Both walk the source's paths
 * in their original order and skip the WEB-INF/lib/_wl_cls_gen.jar entry.
 */
package com.talnolio.javarebel.internalsdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.IoUtil;
import com.talnolio.javarebel.VirtualResource;
import com.talnolio.javarebel.VirtualSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class VirtualSourceAdapter implements AppSource {
  private final VirtualSource liveSource;

  public VirtualSourceAdapter(VirtualSource liveSource) {
    this.liveSource = liveSource;
  }

  public void packTo(File file) {
    logger.info("Compressing '{}' into '{}'.", liveSource, file);
    ZipOutputStream zipStream = null;
    try {
      zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      writeEntries(liveSource, zipStream);
      // Closing inside the try finishes the archive and lets a write failure surface as an
      // IOException. The quiet close in finally covers the failure path.
      zipStream.close();
    } catch (IOException e) {
      throw ClassNameUtils.logAndRethrow(e);
    } finally {
      IoUtil.closeQuietly(zipStream);
    }
  }

  private static void writeEntries(VirtualSource source, ZipOutputStream zipStream) throws IOException {
    // Copying into a LinkedHashSet keeps the source's order and drops duplicates. Entries can then
    // be removed without touching the source's own collection.
    Set allPaths = new LinkedHashSet(source.getAllPaths());
    allPaths.remove(""); // don't write the root
    allPaths.remove("WEB-INF/lib/_wl_cls_gen.jar");

    Iterator paths = allPaths.iterator();
    while (paths.hasNext()) {
      String path = (String) paths.next();
      VirtualResource resource = source.getResource(path);

      ZipEntry entry = new ZipEntry(path);
      // Directories get neither a size nor a time. A negative size is treated as unknown and
      // leaves the entry's size unset.
      if (!resource.isDirectory()) {
        long size = resource.getSize();
        if (size >= 0) {
          entry.setSize(size);
        }
        entry.setTime(resource.lastModified());
      }
      zipStream.putNextEntry(entry);

      if (!resource.isDirectory()) {
        InputStream input = new BufferedInputStream(resource.getInputStream());
        try {
          IoUtil.copy(input, zipStream);
        } finally {
          // Only the resource stream is closed here; zipStream stays open for later entries.
          input.close();
        }
      }
      zipStream.closeEntry();
    }
  }

  public void unpackTo(File file) {
    // Unlike packTo, this method does not remove the root path, so a root resource goes through
    // the same steps as any other path.
    Set allPaths = new LinkedHashSet(liveSource.getAllPaths());
    allPaths.remove("WEB-INF/lib/_wl_cls_gen.jar");

    Iterator paths = allPaths.iterator();
    while (paths.hasNext()) {
      String path = (String) paths.next();
      VirtualResource resource = liveSource.getResource(path);
      File destFile = new File(file, path);
      if (!resource.isDirectory()) {
        File dir = destFile.getParentFile();
        // Parent directories are created on demand. A failed mkdirs aborts the whole unpack with a
        // RuntimeException that names the directory.
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            throw new RuntimeException("could not create directory '" + dir + "'");
          }
        }
        BufferedInputStream bis = new BufferedInputStream(resource.getInputStream());
        BufferedOutputStream bos = null;
        try {
          bos = new BufferedOutputStream(new FileOutputStream(destFile));
          IoUtil.copy(bis, bos);
          bos.close();
        } catch (IOException e) {
          throw ClassNameUtils.logAndRethrow(e);
        } finally {
          // Both streams are closed quietly here, so a failed copy still releases them.
          IoUtil.closeQuietly(bis);
          IoUtil.closeQuietly(bos);
        }
      } else {
        if (!destFile.exists()) {
          if (!destFile.mkdirs()) {
            throw new RuntimeException("Could not create directory '" + destFile + "'");
          }
        }
      }
    }
  }

  static Class classRef;
  private static final Logger logger;

  static {
    Class classRef = VirtualSourceAdapter.classRef;
    if (null == classRef) {
      // Resolves VirtualSourceAdapter's own class, caches it in classRef and names the slf4j
      // logger after it.
      classRef = new VirtualSourceAdapter[0].getClass().getComponentType();
      VirtualSourceAdapter.classRef = classRef;
    }
    logger = LoggerFactory.getLogger(classRef);
  }
}
