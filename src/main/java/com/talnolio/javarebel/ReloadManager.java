/*
 * Tracks which ClassManager objects depend on which files and drives their reload checks.
 * registerResource indexes each manager under the file path behind its resource URL, in weak sets,
 * so a manager referenced nowhere else can be collected. A change to a proxy class group runs
 * through prepareChange, processChange and finishChange: processChange collects the managers of
 * the changed files into that group's PendingChanges, and a successful finishChange runs
 * checkReload on them inside a LiveRebel reload bracket. enableReloadChecks and
 * disableReloadChecks switch polling and reload checks for the managers of the given files.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ProxyClassGroupId;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Manager that takes care of calling classManagers. Checks if the resource is changed and calls
 * reload in all the ClassManagers that have the changed resource.
 */
public class ReloadManager {

  private static final AgentLog log = AgentLog.getInstance("Core");

  // maps file path to a weak set of class managers:
  private static final Map listenersByFile = new HashMap();
  /**
   * Holds one PendingChanges per group id between processChange and finishChange; the synchronized
   * map locks on itself, and getOrCreatePending takes that same lock for its check-then-put.
   */
  private static final Map groupChanges = Collections.synchronizedMap(new HashMap());

  public static void registerResource(ClassManager manager) {
    // A resource without a URL is not indexed, so file changes never reach its manager; the key
    // must match the path strings later given to collectClassManagers.
    URL url = manager.getResource().toURL();
    if (url == null) {
      return;
    }
    registerListener(ResourceUtils.getFile(url).toString(), manager);
  }

  public static void prepareChange(ProxyClassGroupId cpg) {
    if (log.isInfoEnabled()) {
      log.info("Prepare for version change of " + cpg + ".");
    }
    // Discards anything left from an earlier unfinished change of this group, so processChange
    // starts from an empty list.
    clearPending(cpg);
  }

  public static void processChange(ProxyClassGroupId cpg, Collection changedResources) {
    List changedClassManagers = collectClassManagers(changedResources);
    if (log.isInfoEnabled()) {
      log.info("Process version change of " + cpg + " has " + changedClassManagers.size() +
        " changed classes.");
    }
    // Several processChange calls for one group accumulate into the same list, duplicates
    // included.
    getOrCreatePending(cpg).addChangedClasses(changedClassManagers);
  }

  public static void finishChange(ProxyClassGroupId cpg, boolean success) {
    if (log.isInfoEnabled()) {
      log.info("Prepare for version change of " + cpg + " with success=" + success + ".");
    }
    // A failed change drops the collected managers without reloading anything.
    if (!success) {
      clearPending(cpg);
      return;
    }
    List changedClassManagers = getOrCreatePending(cpg).getChangedClasses();
    // Pending state is removed before reloading, so a processChange arriving during the reloads
    // starts a new list instead of extending the one being processed.
    clearPending(cpg);
    // Enter reload for all prepared changes:
    AnnotationRuntime.enterLiveRebelReload();
    try {
      checkReloads(changedClassManagers);
    } finally {
      AnnotationRuntime.exitLiveRebelReload();
    }
  }

  private static PendingChanges getOrCreatePending(ProxyClassGroupId cpg) {
    // Holding the map's own lock makes the lookup and the put one step with respect to other map
    // calls such as clearPending.
    synchronized (groupChanges) {
      PendingChanges result = (PendingChanges)groupChanges.get(cpg);
      if (result == null) {
        result = new PendingChanges(null);
        groupChanges.put(cpg, result);
      }
      return result;
    }
  }

  private static void clearPending(ProxyClassGroupId cpg) {
    groupChanges.remove(cpg);
  }

  private static void applyReloadChecks(Collection classManagers, boolean enable) {
    for (Iterator iter = classManagers.iterator(); iter.hasNext();) {
      ClassManager cm = (ClassManager)iter.next();
      cm.setReloadChecks(enable);
    }
  }

  public static void enableReloadChecks(Collection resources) {
    List changedClassManagers = collectClassManagers(resources);
    // Order: polling is switched on, each manager gets one checkReload, reload checks are enabled,
    // and the heartbeat starts last.
    applyPollChanges(changedClassManagers, true);
    checkReloads(changedClassManagers);
    applyReloadChecks(changedClassManagers, true);
    CounterHolder.startHeartBeat();
  }
 
  private static List collectClassManagers(Collection resources) {
    // collect change listeners
    List changedClassManagers = new ArrayList();
    for (Iterator iter = resources.iterator(); iter.hasNext();) {
      // Entries are file paths; one that is not an existing regular file, such as a URL string or
      // a directory, is skipped.
      String resource = (String)iter.next();
      File f = new File(resource);
      if (!f.isFile()) {
        // skip if not a file (e.g. URL)
        continue;
      }
      Collection managers = findListeners(resource);
      if (managers == null) {
        continue;
      }
      synchronized (managers) {
        // A path repeated in resources adds its managers again, so those managers get checkReload
        // more than once.
        changedClassManagers.addAll(managers);
      }
    }
    return changedClassManagers;
  }

  private static void applyPollChanges(List classManagers, boolean enable) {
    for (Iterator iter = classManagers.iterator(); iter.hasNext();) {
      ClassManager cm = (ClassManager)iter.next();
      if (enable) {
        cm.enablePollChanges();
      } else {
        cm.setDefaultPollChanges();
      }
    }
  }

  private static void checkReloads(List classManagers) {
    // Call reload for all
    for (Iterator iter = classManagers.iterator(); iter.hasNext();) {
      ClassManager cm = (ClassManager)iter.next();
      cm.checkReload();
    }
  }

  public static void disableReloadChecks(Collection resources) {
    // The heartbeat stops first; then polling returns to its default, each manager gets a last
    // checkReload, and reload checks are switched off.
    CounterHolder.stopHeartBeat();
    List changedClassManagers = collectClassManagers(resources);
    applyPollChanges(changedClassManagers, false);
    checkReloads(changedClassManagers);
    applyReloadChecks(changedClassManagers, false);
  }

  private static void registerListener(String path, ClassManager cm) {
    synchronized (listenersByFile) {
      Collection managers = (Collection)listenersByFile.get(path);
      if (managers == null) {
        // A weak set lets a manager that is no longer referenced elsewhere drop out without being
        // unregistered.
        managers = WeakUtil.createWeakHashSet();
        listenersByFile.put(path, managers);
      }
      managers.add(cm);
    }
  }

  private static Collection findListeners(String path) {
    synchronized (listenersByFile) {
      Collection managers = (Collection)listenersByFile.get(path);
      if (managers == null) {
        return null;
      }
      // An emptied set is removed from the map but still returned, so the caller adds nothing, and
      // a later registerListener for the path creates a new set.
      if (managers.isEmpty()) {
        // clean up then
        listenersByFile.remove(path);
      }
      return managers;
    }
  }

}
