/*
 * Routes reload control to static helpers. Heartbeat start and stop go to CounterHolder, while
 * version changes and edit mode go to ReloadManager, keyed by class group. Debug output lists the
 * global reload listeners held by SDKReloaderImpl.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.CounterHolder;
import com.talnolio.javarebel.RebelFeatures;
import com.talnolio.javarebel.ReloadManager;
import com.talnolio.javarebel.SDKReloaderImpl;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

public class LiveReloadIntegrationImpl implements LiveReloadIntegration
{
  public void startHeartBeat()
  {
    CounterHolder.startHeartBeat();
  }

  public void stopHeartBeat()
  {
    CounterHolder.stopHeartBeat();
  }

  public boolean isRedefineClassEnabled()
  {
    // Redefinition is reported as enabled exactly when RebelFeatures reports the agent as enabled.
    return RebelFeatures.isRebelEnabled();
  }

  public void prepareVersionChange(ProxyClassGroupId proxyClassGroupId)
  {
    ReloadManager.prepareChange(proxyClassGroupId);
  }

  public void processVerisonChange(ProxyClassGroupId proxyClassGroupId, Collection classes)
  {
    ReloadManager.processChange(proxyClassGroupId, classes);
  }
  
  public void finishVerisonChange(ProxyClassGroupId proxyClassGroupId, boolean success)
  {
    ReloadManager.finishChange(proxyClassGroupId, success);
  }
  

  /**
   * Reload checks are switched on for the named groups here and switched off again by
   * finishEditMode.
   */
  public void startEditMode(Collection classGroupNames)
  {
    ReloadManager.enableReloadChecks(classGroupNames);    
  }

  public void finishEditMode(Collection classGroupNames)
  {
    ReloadManager.disableReloadChecks(classGroupNames);    
  }


  public void dumpGlobalInfo(PrintWriter writer)
  {
    dumpGlobalReloadListeners(writer);
  }

  private static void dumpGlobalReloadListeners(PrintWriter writer)
  {
    Collection globalReloadListeners = SDKReloaderImpl.getGlobalReloadListenersForDebug();
    // A null collection prints nothing at all. Otherwise a blank line and a heading come before
    // one identity line per listener, so an empty collection still prints the heading.
    if (globalReloadListeners != null)
    {
      writer.println();
      writer.println("Global ReloadListeners:");
      for (Iterator iter = globalReloadListeners.iterator(); iter.hasNext();)
      {
        writer.println(ClassNameUtils.identityToString(iter.next()));
      }
    }
  }
}
