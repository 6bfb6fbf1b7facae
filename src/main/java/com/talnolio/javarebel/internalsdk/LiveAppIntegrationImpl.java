/*
 * Answers application-level queries by looking up class loaders in ClassLoaderRegistry and servlet
 * contexts in ServletContextRegistry. findClassLoader is the shared lookup behind
 * isSystemClassLoader and dumpClassLoader. findApplicationId reads the application id from the
 * context's LiveRebel XML.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.LiveRebelXmlReader;
import com.talnolio.javarebel.RebelClassLoader;
import com.talnolio.javarebel.RebelRuntime;
import com.talnolio.javarebel.RebelRuntimeUtil;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.PrintWriter;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

public class LiveAppIntegrationImpl implements LiveAppIntegration
{
  public LiveAppIntegrationImpl()
  {
  }

  private ClassLoader findClassLoader(String id)
  {
    RebelClassLoader ldr = ClassLoaderRegistry.getClassLoader(id);
    // Returns null when the id is not registered, so callers must handle an absent loader.
    return ldr != null ? ldr.getClassLoader() : null;
  }

  public boolean isSystemClassLoader(String id)
  {
    return findClassLoader(id) == ClassLoader.getSystemClassLoader();
  }

  /**
   * Writes a loader identity line and then the runtime's own dump. It stops after a one-line
   * notice when either the loader or its rebel runtime is missing.
   */
  public void dumpClassLoader(String id, PrintWriter writer)
  {
    ClassLoader cl = findClassLoader(id);
    if (cl == null)
    {
      writer.println("No class loader attached.");
      return;
    }

    writer.print("Class loader: ");
    writer.println(ClassNameUtils.identityToString(cl));

    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    if (runtime == null)
    {
      writer.println("No rebel runtime attached.");
      return;
    }

    runtime.dump(writer);
  }

  public String findApplicationId(RebelServletContext servletContext)
  {
    String id = null;
    // If the XML is missing or any exception occurs while reading it, id stays null. Callers
    // therefore get null for both missing and unreadable configuration.
    try
    {
      LiveRebelXml liveRebelXml = LiveRebelXmlReader.readLiveRebelXml(servletContext);
      if (liveRebelXml != null)
      {
        id = liveRebelXml.getApplicationId();
      }
    }
    catch (Exception e)
    {
      // ignore
    }
    return id;
  }

  public RebelServletContext getServletContext(String id)
  {
    return ServletContextRegistry.getServletContext(id);
  }

  public List getServletContexts(String groupId)
  {
    return ServletContextRegistry.getContextList(groupId);
  }

}
