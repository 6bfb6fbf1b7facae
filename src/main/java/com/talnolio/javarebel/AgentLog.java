/*
 * Per-category loggers share one static sink. The first isEnabled or dump call reads the rebel.log
 * settings once through configure. Lines logged during that read (state 1) are queued in pending
 * and replayed afterwards against the chosen level. Before each printed line, print serves the
 * roll requests waiting in LogWriterQueue by closing, moving and reopening the file, always under
 * lock. Lines are built outside the lock, except for the shared SimpleDateFormat, which is not
 * thread-safe.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.helpers.FormattingTuple;

/**
 * The agent's own log, by category. Lines go to "<jar base name>.log" in the agent's home directory
 * when rebel.log is true, at rebel.log.level (TRACE, DEBUG, INFO, WARN, ERROR; INFO by default).
 * The *Echo methods also print to the console, prefixed with the agent's display name.
 */
public class AgentLog
{
  /**
   * Indexed by the level constants below. OFF has no entry and serves only as a threshold above
   * every level.
   */
  private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };
  public static final int TRACE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, OFF = 5;

  /**
   * Maps each category to its single AgentLog and is guarded by synchronizing on the map itself.
   */
  private static final Map loggers = new HashMap();
  private static final Object lock = new Object();
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /** 0 before the settings are read, 1 while they are read, 2 after. */
  private static volatile int state;
  /**
   * A line passes when its level is at least this value; starting at OFF lets nothing through
   * until configure runs.
   */
  private static volatile int level = OFF;
  /** Lines logged while the settings are read; the settings themselves log through here. */
  private static final List pending = new ArrayList();
  private static File logFile;
  private static PrintWriter out;
  private static File dumpDir;
  private static int dumpCount;

  private final String category;

  private AgentLog(String category)
  {
    this.category = category;
  }

  public static AgentLog getInstance(String category)
  {
    synchronized (loggers) {
      AgentLog log = (AgentLog) loggers.get(category);
      if (log == null) {
        log = new AgentLog(category);
        loggers.put(category, log);
      }
      return log;
    }
  }

  private static void configure()
  {
    // The check and the switch to state 1 happen under lock, so only one thread reads the
    // settings; others return here, and their lines are queued.
    synchronized (lock) {
      if (state != 0)
        return;
      state = 1;
    }
    // These defaults leave logging off if reading the settings throws, and the finally block still
    // publishes them and empties the queue.
    int newLevel = OFF;
    File file = null;
    File dump = null;
    Thread rolling = null;
    try {
      if (PropertyFlags.getBoolean("rebel.log", false)) {
        newLevel = levelOf(PropertyFlags.getString("rebel.log.level", "INFO"));
        file = new File(RebelHome.getHomeDir(), NativeFlags.getJarBaseName() + ".log");
        rolling = newRollingThread(file);
      }
      if (PropertyFlags.getBoolean("rebel.log.dump", false))
        dump = new File(RebelHome.getHomeDir(), "dump");
    } finally {
      synchronized (lock) {
        level = newLevel;
        dumpDir = dump;
        if (file != null)
          open(file);
        // Example: at level INFO (2), a queued DEBUG (1) line is dropped and a WARN (3) line is
        // printed; the queue is cleared either way.
        for (int i = 0; i < pending.size(); i++) {
          Object[] line = (Object[]) pending.get(i);
          if (((Integer) line[0]).intValue() >= level)
            print((String) line[1]);
        }
        pending.clear();
        // Moving to state 2 inside the same lock as the replay means a log call waiting on the
        // lock prints only after the queued lines.
        state = 2;
      }
    }
    if (rolling != null)
      rolling.start();
  }

  /**
   * Made before the file is opened, so that a log left by an earlier run is renamed first.
   */
  private static Thread newRollingThread(File file)
  {
    try {
      return new LogRollingThread(file);
    } catch (Exception e) {
      System.err.println(NativeFlags.getDisplayName() + ": Could not start log rolling: " + e);
      return null;
    }
  }

  private static int levelOf(String name)
  {
    for (int i = 0; i < LEVELS.length; i++) {
      // Trimmed and case-insensitive, so " warn " gives 3; an unknown name falls back to INFO (2).
      if (LEVELS[i].equalsIgnoreCase(name.trim()))
        return i;
    }
    return INFO;
  }

  private static void open(File file)
  {
    try {
      // Read before the writer opens the file: a missing or empty file (length 0) gets a header,
      // while an existing one is appended to without one.
      boolean fresh = file.length() == 0;
      out = new PrintWriter(new FileWriter(file, true));
      logFile = file;
      if (fresh) {
        LogFileHeader header = new LogFileHeader();
        header.writeTo(out);
        if (LogFileManager.getInstance() != null)
          LogFileManager.getInstance().registerStarted(new LogFileEntry(file, header));
      }
      out.flush();
    } catch (IOException e) {
      // With out null, print writes nothing until a later roll reopens logFile.
      out = null;
      System.err.println(NativeFlags.getDisplayName() + ": Could not open log file '" + file + "': " + e);
    }
  }

  private static void print(String text)
  {
    // Both callers hold lock, so pending rolls run before the write, and no line goes to a file
    // that is being moved.
    for (RollRequest r; (r = LogWriterQueue.poll()) != null;)
      roll(r);
    if (out != null) {
      out.print(text);
      out.flush();
    }
  }

  /** Moves the log to the request's target and starts a fresh one. */
  private static void roll(RollRequest r)
  {
    try {
      if (out != null) {
        // Closed before the move so the writer has flushed and released the file.
        out.close();
        out = null;
        FileMover.move(logFile, r.getTarget());
      }
    } catch (IOException e) {
      System.err.println(NativeFlags.getDisplayName() + ": Could not roll log file: " + e);
    } finally {
      // Runs even when the close or the move failed, so a fresh file is opened and the request is
      // always marked done.
      if (logFile != null)
        open(logFile);
      r.setDone();
    }
  }

  /** The file being written, or null when logging to a file is off. */
  public static File getLogFile()
  {
    synchronized (lock) {
      return logFile;
    }
  }

  public boolean isEnabled(int lvl)
  {
    // While the settings are read, every level is admitted, so lines reach the pending queue and
    // are filtered on replay.
    if (state == 0)
      configure();
    return state == 1 || lvl >= level;
  }

  public void log(int lvl, String msg, Throwable t)
  {
    if (!isEnabled(lvl))
      return;
    StringBuffer sb = new StringBuffer();
    synchronized (lock) {
      sb.append(timeFormat.format(new Date())).append(' ');
    }
    sb.append('[').append(category).append("] ").append(LEVELS[lvl]).append(' ');
    // With no message, the throwable's toString stands in, as for error(t).
    sb.append(msg == null && t != null ? String.valueOf(t) : msg).append(JavaVersion.LINE_SEPARATOR);
    if (t != null) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sb.append(sw);
    }
    synchronized (lock) {
      // Checked again under lock, because configure may have finished between isEnabled and here.
      if (state == 1)
        pending.add(new Object[] { Integer.valueOf(lvl), sb.toString() });
      else
        print(sb.toString());
    }
  }

  public void log(int lvl, String pattern, Object[] args)
  {
    // Checking first spares the MessageFormatter call for a disabled level; log checks again.
    if (isEnabled(lvl)) {
      FormattingTuple ft = MessageFormatter.format(pattern, args);
      log(lvl, ft.getMessage(), ft.getThrowable());
    }
  }

  private void echo(int lvl, String msg, Throwable t)
  {
    log(lvl, msg, t);
    // The console output ignores the file level. ERROR goes to stderr with the stack trace, and
    // INFO and WARN go to stdout with the message only.
    PrintStream console = lvl >= ERROR ? System.err : System.out;
    console.println(NativeFlags.getDisplayName() + ": " + (msg == null ? String.valueOf(t) : msg));
    if (t != null && lvl >= ERROR)
      t.printStackTrace(console);
  }

  public boolean isTraceEnabled() { return isEnabled(TRACE); }
  public boolean isDebugEnabled() { return isEnabled(DEBUG); }
  public boolean isInfoEnabled() { return isEnabled(INFO); }

  public void trace(String msg) { log(TRACE, msg, (Throwable) null); }
  public void trace(String pattern, Object[] args) { log(TRACE, pattern, args); }
  public void debug(String msg) { log(DEBUG, msg, (Throwable) null); }
  public void debug(String pattern, Object[] args) { log(DEBUG, pattern, args); }
  public void info(String msg) { log(INFO, msg, (Throwable) null); }
  public void info(String msg, Throwable t) { log(INFO, msg, t); }
  public void info(String pattern, Object[] args) { log(INFO, pattern, args); }
  public void warn(String msg) { log(WARN, msg, (Throwable) null); }
  public void warn(String msg, Throwable t) { log(WARN, msg, t); }
  public void error(Throwable t) { log(ERROR, null, t); }
  public void error(String msg, Throwable t) { log(ERROR, msg, t); }

  public void infoEcho(String msg) { echo(INFO, msg, null); }
  public void warnEcho(String msg) { echo(WARN, msg, null); }
  public void errorEcho(String msg) { echo(ERROR, msg, null); }
  public void errorEcho(String msg, Throwable t) { echo(ERROR, msg, t); }

  /**
   * Writes class bytes to "dump/<name>-<n>.class" in the agent's home directory when rebel.log.dump
   * is true.
   */
  public void dump(String name, byte[] bytes)
  {
    if (state == 0)
      configure();
    File file;
    synchronized (lock) {
      // Nothing is written unless rebel.log.dump was true when the settings were read; null bytes
      // are skipped.
      if (dumpDir == null || bytes == null)
        return;
      dumpDir.mkdirs();
      // Characters other than letters, digits, dot, underscore and hyphen become underscores, and
      // the counter, taken under lock, keeps names distinct; a first dump of "a/B$C" gives
      // "a_B_C-1.class".
      file = new File(dumpDir, String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_") + "-" + (++dumpCount) + ".class");
    }
    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(bytes);
    } catch (IOException e) {
      // A write failure is logged at ERROR through this logger, not thrown.
      error("Could not dump '" + name + "' to '" + file + "'", e);
    }
  }
}
