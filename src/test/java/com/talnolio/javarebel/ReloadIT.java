/*
 * Compiles the example Main and Greeter into separate directories, starts Main in a child JVM with
 * the agent, and waits for Greeter's first answer. It then recompiles Greeter from GREETER_2 into
 * the same class directory, moves the class file's modification time ahead, and collects the next
 * two answers. A daemon thread feeds the child's output into a queue, and next() polls that queue
 * with a deadline. The expected "Hi 1", "Hi 2" means the added static field holds its initial
 * value and the added instance field counts up from 1.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's example: Greeter changes while Main runs under the agent, and the output follows. */
class ReloadIT {

  /** Greeter with a changed body that calls an added method, counts in an added field and greets from an added static one. */
  static final String GREETER_2 = "import java.util.concurrent.Callable;\n"
    + "public class Greeter implements Callable {\n"
    + "  private static String hi = \"Hi\";\n"
    + "  private int calls;\n"
    + "  public Object call() {\n"
    + "    calls++;\n"
    + "    return greeting() + \" \" + calls;\n"
    + "  }\n"
    + "  private String greeting() {\n"
    + "    return hi;\n"
    + "  }\n"
    + "}\n";

  /** The JVM flags of the README's start command. */
  static final List<String> START_FLAGS = Arrays.asList("--add-reads", "java.base=ALL-UNNAMED",
    "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
    "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-reads", "java.management=ALL-UNNAMED",
    "-XX:+AllowRedefinitionToAddDeleteMethods");

  /**
   * JUnit creates a fresh directory for each test and deletes it afterwards.
   */
  @TempDir
  Path dir;

  @Test
  void changedClassTakesEffectWithTheAgent() throws Exception {
    List<String> after = run();
    assertEquals(Arrays.asList("Hi 1", "Hi 2"), after);
  }

  /** Runs Main under the agent until Greeter answers, recompiles Greeter changed, and returns its first two new answers. */
  private List<String> run() throws Exception {
    // Main goes on the child's classpath; Greeter goes to a separate directory whose path is
    // handed to Main as its argument.
    Path app = Files.createDirectories(dir.resolve("app"));
    Path classes = Files.createDirectories(dir.resolve("classes"));
    compile(app, Paths.get("example", "Main.java"));
    compile(classes, Paths.get("example", "Greeter.java"));
    // withAgent gives a ProcessBuilder for a JVM running with the agent, with these arguments
    // appended.
    Process p = ContainersIT.withAgent("-cp", app.toString(), "Main", classes.toString()).start();
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    // Drains stdout on its own thread so next() can wait with a timeout instead of blocking in
    // readLine; the thread ends when the child's stream closes.
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null;) {
          lines.add(l);
        }
      } catch (Exception ignored) {
      }
    });
    // A daemon thread cannot keep the test JVM alive if the child's stream never closes.
    reader.setDaemon(true);
    reader.start();
    try {
      // Waiting for the original answer ensures Greeter is loaded and running before it is
      // replaced.
      next(lines, "Hello");
      Path src = Files.createDirectories(dir.resolve("src2")).resolve("Greeter.java");
      Files.write(src, GREETER_2.getBytes(StandardCharsets.UTF_8));
      compile(classes, src);
      File cls = classes.resolve("Greeter.class").toFile();
      // Puts the class file's time 2 s in the future so it reads as newer than the class already
      // loaded.
      cls.setLastModified(System.currentTimeMillis() + 2000);
      // Drops answers queued before the recompile so that old "Hello" lines are not counted.
      lines.clear();
      List<String> answers = new ArrayList<>();
      // The first counted answer must come from the new code; later ones take the empty prefix,
      // which accepts only whole "Hi n" or "Hello" lines.
      answers.add(next(lines, "Hi"));
      while (answers.size() < 2) {
        answers.add(next(lines, ""));
      }
      return answers;
    } finally {
      // Runs on success and on failure, so no child JVM outlives the test.
      p.destroyForcibly();
    }
  }

  /** The next output line that starts with the prefix, skipping others; fails after 30 s. */
  private static String next(BlockingQueue<String> lines, String prefix) throws InterruptedException {
    // Deadline of 30 s, measured from the call.
    long end = System.currentTimeMillis() + 30000;
    List<String> seen = new ArrayList<>();
    while (System.currentTimeMillis() < end) {
      // The 1 s poll lets the loop recheck the deadline even while the child prints nothing.
      String l = lines.poll(1, TimeUnit.SECONDS);
      // A non-empty prefix accepts any line starting with it; the empty prefix accepts only a full
      // match, so "Hi 12" and "Hello" pass while "Hi there" or a log line is skipped.
      if (l != null && l.startsWith(prefix) && (prefix.length() > 0 || l.matches("Hi \\d+|Hello"))) {
        return l;
      }
      if (l != null) {
        seen.add(l);
      }
    }
    // The failure message lists every line skipped, which shows what the child printed instead.
    throw new AssertionError("no line starting with '" + prefix + "' in " + seen);
  }

  static void compile(Path out, Path source) {
    // Compiles for Java 8 class files without warnings into out; the first two nulls leave output
    // on the console.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-d", out.toString(), source.toString());
    assertEquals(0, rc, "javac " + source);
  }
}
