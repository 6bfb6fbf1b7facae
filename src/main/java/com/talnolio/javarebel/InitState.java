package com.talnolio.javarebel;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lifecycle: NOT_INITIALIZED, INITIALIZING, INITIALIZED, PLUGIN_INITIALIZING (plugins loading),
 * PLUGIN_READY. disable sets NOT_REGISTERED, which resets ignore. The numeric values are not in
 * lifecycle order, so only compare for equality.
 */
class InitState {

  private final static int NOT_INITIALIZED = 0;
  private final static int INITIALIZED = 2;
  private final static int PLUGIN_READY = 4;
  private final static int PLUGIN_INITIALIZING = 3;
  private final static int NOT_REGISTERED = 5;
  private final static int INITIALIZING = 1;
  
  private int state = NOT_INITIALIZED;
  /**
   * Set when a reset arrives mid-initialization. endInit or endPluginInit then drop back to
   * NOT_INITIALIZED; the next initialization clears it.
   */
  private boolean reinitRequested;
  
  private Thread initThread;  
  /**
   * Weak keys, so finished threads are not kept referenced.
   */
  private Map initThreads;
  
  final ResourceSourceManager owner;
  
  InitState(ResourceSourceManager manager) {
    this.owner = manager;
    initThread = null;
    initThreads = new WeakHashMap();
  }
  
  synchronized boolean tryBeginInit() {
    if (state == NOT_INITIALIZED) {
      ResourceSourceManager.getLog().trace("Initialize rebel source '{}' from thread '{}'.", new Object[] {
        ResourceSourceManager.getSourceName(owner), ClassNameUtils.identityToString(Thread.currentThread())
      });
      
      initThreads.put(Thread.currentThread(), Boolean.TRUE);
      state = INITIALIZING;
      reinitRequested = false;
      return true; 	
    }

    // Other threads may also run initialization concurrently. Only a thread already in the set is
    // refused, which stops recursion.
    if (state == INITIALIZING) {
      if (initThreads.containsKey(Thread.currentThread())){
        ResourceSourceManager.getLog().trace("Skipping recursive initialization for rebel source '{}' from thread '{}'.", new Object[] {
          ResourceSourceManager.getSourceName(owner), ClassNameUtils.identityToString(Thread.currentThread())
        });
        return false;
      }
      
      // let other thread proceed, it will not start recursive inside since it is checking initThreads
      ResourceSourceManager.getLog().trace("Initialize rebel source '{}' from thread '{}' (already initializing from another thread).", new Object[] {
        ResourceSourceManager.getSourceName(owner), ClassNameUtils.identityToString(Thread.currentThread())
      });
      
      initThreads.put(Thread.currentThread(), Boolean.TRUE);
      return true;
    }

    return false;
  }    
  
  synchronized void endInit() {
    if (state != INITIALIZING) {
      return;
    }

    // The first thread to finish clears every initializing thread and moves the state on.
    initThreads.clear();
    
    state = INITIALIZED;
    
    // a reset requested during initialization starts it over
    if (reinitRequested) {
      state = NOT_INITIALIZED;
    }
    
    ResourceSourceManager.getLog().trace("Rebel source '{}' intialized from thread '{}'.", new Object[] {
      ResourceSourceManager.getSourceName(owner), ClassNameUtils.identityToString(Thread.currentThread())
    });
  }
  
  synchronized boolean tryBeginPluginInit() {
    if (state==INITIALIZED) {
      state = PLUGIN_INITIALIZING;
      initThread = Thread.currentThread();
      return true;
    }    
    return false;
  }
  
  /**
   * False for the thread doing plugin init, so it never waits on itself.
   */
  synchronized boolean isPluginInitInProgress() {
    return state == PLUGIN_INITIALIZING && initThread != Thread.currentThread();
  }
  
  synchronized void endPluginInit() {
    initThread = null;
    state = PLUGIN_READY;
    
    // a reset requested during initialization starts it over
    if (reinitRequested) {
      state = NOT_INITIALIZED;
    }
  }
  
  synchronized void markReinitIfNeeded() {
    if (state == NOT_REGISTERED) {
      return;
    }
    
    // A reset during INITIALIZING or PLUGIN_INITIALIZING is deferred. Otherwise the state drops
    // straight to NOT_INITIALIZED.
    reinitRequested = (state==INITIALIZING || state==PLUGIN_INITIALIZING);

    if (!reinitRequested) {
      state = NOT_INITIALIZED;
    }
  }
  
  synchronized void disable() {
    state = NOT_REGISTERED;
  }
}
