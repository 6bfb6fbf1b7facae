/*
 * Locates a servlet context's root directory on disk, and wraps a context as an application source
 * through ServletContextSource and VirtualSourceAdapter.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ServletContextSource;
import com.talnolio.javarebel.ThreadGuard;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletSourceIntegrationImpl implements ServletSourceIntegration
{
  public ServletSourceIntegrationImpl()
  {
  }

  public File findRoot(RebelServletContext servletContext)
  {
    // getRealPath runs between ThreadGuard enter and exit, with exit in finally so the two always
    // pair.
    ThreadGuard.enter();
    String root;
    try
    {
      root = servletContext.getRealPath("/");
    }
    finally
    {
      ThreadGuard.exit();
    }
    // Returns null when the real path is null or does not name an existing directory.
    if (root != null)
    {
      File rootDir = new File(root);
      if (rootDir.isDirectory()) return rootDir;
    }
    return null;
  }

  public AppSource newSource(RebelServletContext servletContext)
  {
    return new VirtualSourceAdapter(new ServletContextSource(servletContext));
  }
}
