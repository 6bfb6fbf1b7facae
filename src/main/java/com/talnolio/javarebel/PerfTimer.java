/*
 * Collects call timings into one tree rooted at a "/" node and reports them, with everything
 * switched on by flags read from PropertyFlags once at class load. start creates or reuses the
 * child of the calling thread's current node for an action and pushes it on a thread-local stack;
 * stop adds one invocation and the elapsed Clock time, then pops it. Depending on the flags, a
 * daemon PerfDumpThread writes reports and stack dumps periodically and a shutdown hook writes the
 * report on exit, with registered PerfReporter instances run after each report.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class PerfTimer implements StopWatch {
  private static final AgentLog LOG = AgentLog.getInstance("Core-Perf");

  static {
      NativeFlags.initialize();
  }
  
  /**
   * Per-thread stack of open nodes, newest first; timers on different threads nest independently
   * while sharing one tree.
   */
  private static final ThreadLocal currentNodeStack = new ThreadLocal();

  private static final boolean perfLogEnabled = PropertyFlags.getBoolean("rebel.log.perf", false);
  private static final boolean dumpOnExit = PropertyFlags.getBoolean("rebel.log.perf_on_exit", false);
  private static final boolean testHacksEnabled = PropertyFlags.getBoolean("rebel.enable_test_hacks", false);
  /**
   * Given in seconds and kept in milliseconds: 30 becomes 30000.
   */
  private static final long dumpIntervalMillis = PropertyFlags.getLong("rebel.log.dump_stack_traces", 0) * 1000;

  /**
   * Timing runs only when MiscUtil.isJava5() holds and at least one of the four flags asks for
   * output; otherwise start returns null and no tree exists.
   */
  private static final boolean enabled = MiscUtil.isJava5() && (perfLogEnabled || dumpOnExit || dumpIntervalMillis > 0 || testHacksEnabled);

  private static long programStartTime;
  private static PerfNode rootNode;

  /**
   * Starts at class load, so the first periodic dump waits one full interval.
   */
  private static volatile long lastStackDumpTime = System.currentTimeMillis();

  static {
    if (enabled) {
      rootNode = new PerfNode("/");
      programStartTime = Clock.now();
      
      if (perfLogEnabled || dumpIntervalMillis > 0 || testHacksEnabled) {
        startDumpThread();
      }
      if (dumpOnExit) {
        addShutdownDump();
      }
    } else {
      programStartTime = 0;
      rootNode = null;
    }
  }

  private static PerfNode currentNode() {
    LinkedList nodeStack = (LinkedList) currentNodeStack.get();
    if (nodeStack != null && nodeStack.size() != 0)
      return (PerfNode)nodeStack.getFirst();
    return rootNode;
  }

  private static void pushNode(PerfNode node) {
    LinkedList nodeStack = (LinkedList) currentNodeStack.get();
    if (nodeStack == null) {
      nodeStack = new LinkedList();
      currentNodeStack.set(nodeStack);
    }
    nodeStack.addFirst(node);
  }

  /**
   * Removes the top entry without checking that it is the given node, so nesting stays right only
   * when timers stop in reverse order of starting.
   */
  private static void popNode(PerfNode node) {
    LinkedList nodeStack = (LinkedList) currentNodeStack.get();
    if (nodeStack == null) {
      nodeStack = new LinkedList();
      currentNodeStack.set(nodeStack);
    }
    if (nodeStack.size() > 0)
      nodeStack.removeFirst();
  }

  private static void startDumpThread() {
    Thread t = new PerfDumpThread();
    t.setName("Performance logger");
    t.setDaemon(true);
    t.start();
  }

  private static void addShutdownDump() {
    Runtime.getRuntime().addShutdownHook(new ShutdownDumpThread());
  }

  private static void dumpStackTraces() {
    // Skipped unless more than dumpIntervalMillis has passed since the last dump; with an interval
    // of 0 any later millisecond qualifies.
    if (lastStackDumpTime + dumpIntervalMillis < System.currentTimeMillis()) {
      
      // The security manager is disabled while the threads are dumped and enabled again afterwards.
      try {
        IntegrationFactory.getInstance().disableSecurityManager();
                
        lastStackDumpTime = System.currentTimeMillis();
        for (Iterator it = ThreadNames.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry)it.next();
          Thread thread = (Thread)e.getKey();
          StackTraceElement[] trace = (StackTraceElement[])e.getValue();
          LOG.info("$" + "Thread: " + thread.getName());
          for (int i = 0; i < trace.length; i++) {
            LOG.info("$" + '\t' + "at " + trace[i]);
          }
        }
        if (testHacksEnabled) {
          // Records when the last thread dump was taken.
          Heartbeat.lastTimeMillis = System.currentTimeMillis();
        }
      } finally {
        IntegrationFactory.getInstance().enableSecurityManager();
      }
    }
  }

  private static void dumpReport() {
    // The root's time becomes the whole run since class initialization, measured with Clock like
    // every other node.
    rootNode.totalTime = Clock.now() - programStartTime;
    LOG.info("===========================================================");
    LOG.info("=======================  Methods  =========================");
    LOG.info(rootNode.treeReport(0));
    LOG.info("====================  Methods (flat) ======================");
    LOG.info(rootNode.flatReport());

    notifyReporters();

    LOG.info("===========================================================");
  }

  /**
   * Builds the prefix for a tree line, a '|' every three columns and then "+--" in the last three:
   * indent 6 gives "|  +--", indent 3 gives "+--", and 0 gives an empty string.
   */
  private static String buildIndent(int indent) {
    char[] ind = new char[indent];
    for (int i = 0; i < ind.length; i++) {
      if (i <= indent - 4)
        ind[i] = (i % 3) == 0 ? '|': ' ';
      else
        ind[i] = (i <= indent - 3) ? '+' : '-';
    }
    return new String(ind);
  }


  private PerfNode node;
  private long startedAt = Clock.now();

  /**
   * Reuses the parent's child of the same name, so repeated starts of one action under the same
   * caller add to one node.
   */
  private PerfTimer(PerfNode parentNode, String action) {
    node = (PerfNode) PerfNode.childrenOf(parentNode).get(action);
    if (node == null) {
      node = new PerfNode(action);
      PerfNode.childrenOf(parentNode).put(action, node);      
    }
    pushNode(node);
  }

  public void stop() {
    // A second stop returns here, so neither the count nor the stack changes twice.
    if (startedAt == -1) {
      // already stopped
      return;
    }
    node.invocations++;
    node.totalTime += (Clock.now() - startedAt);
    startedAt = -1;
    popNode(node);
  }

  /**
   * Returns null when timing is off or construction fails, so callers must check before calling
   * stop.
   */
  public static PerfTimer start(String action) {
    if (!enabled) {
      return null;
    }
    try {
      return new PerfTimer(currentNode(), action);
    } catch (Throwable t) {
      // Failures of perf logging are printed and otherwise ignored.
      t.printStackTrace();
    }
    return null;
  }






  /**
   * ClassLoadReport is registered during class initialization, after the flag setup above.
   */
  private static List reporters = new ContextList();
  static {
    register(new ClassLoadReport());
  }

  public static void register(PerfReporter reporter) {
    reporters.add(reporter);
  }

  private static void notifyReporters() {
    for (Iterator iterator = reporters.iterator(); iterator.hasNext();) {
      PerfReporter reporter = (PerfReporter) iterator.next();
      reporter.report();
    }
  }






  static boolean isPerfLogEnabled() {
    return perfLogEnabled;
  }

  static void reportNow() {
    dumpReport();
  }

  static long getDumpIntervalMillis() {
    return dumpIntervalMillis;
  }

  static void dumpStacksIfDue() {
    dumpStackTraces();
  }

  static boolean isTestHacksEnabled() {
    return testHacksEnabled;
  }

  static String indent(int indent) {
    return buildIndent(indent);
  }
}
