/*
 * Exposes source settings and attaches or detaches class and web sources by id. Directory sources
 * are created as DirSource or WarDirSource. Sources handed back in are cast to the concrete types
 * that the registries store.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.DirSource;
import com.talnolio.javarebel.NativeFlags;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.javarebel.VirtualSource;
import com.talnolio.javarebel.WarDirSource;
import com.talnolio.javarebel.WebSource;

import java.io.File;
import java.io.PrintWriter;

public class LiveSourceIntegrationImpl implements LiveSourceIntegration
{
  public LiveSourceIntegrationImpl()
  {
  }
  
  public boolean areWebLibrariesEnabled()
  {
    // Inverts the native disabled flag into an enabled answer.
    return !NativeFlags.isWebLibrariesDisabled();
  }

  public boolean isDirCacheEnabled()
  {
    return NativeFlags.isDirCacheEnabled();
  }

  public LiveDirSource newDirSource(File root)
  {
    return new DirSource(root);
  }

  public LiveWarSource newWarDirSource(File root)
  {
    return new WarDirSource(root);
  }

  public void dumpClassLoaderSource(String clId, PrintWriter writer)
  {
    ClassSource source = findClassResourceSource(clId);
    writer.print("Class Resource Source: ");
    // An id with no attached source prints the word null after the label.
    writer.println(source);
  }

  private ClassSource findClassResourceSource(String clId)
  {
    return ClassLoaderRegistry.getSource(clId);
  }

  public void updateClassLoaderSource(String clId, LiveSource source)
  {
    // The source must be a ClassSource, or the cast throws ClassCastException before anything is
    // attached.
    ClassLoaderRegistry.attachSource(clId, (ClassSource) source);
  }

  public void removeClassLoaderSource(String clId)
  {
    ClassLoaderRegistry.detachSource(clId);
    
  }

  public void updateServletContextSource(String id, LiveWarSource warSource)
  {
    // warSource must be a VirtualSource; it is wrapped in a new WebSource before being stored.
    ServletContextRegistry.attachSource(id, new WebSource((VirtualSource)warSource));
    
  }
  
}
