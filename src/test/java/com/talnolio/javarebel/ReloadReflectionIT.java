/*
 * Compiles version V1 of app.Greeter into a temporary classes directory, starts ReloadApp on it in
 * a child JVM, and reads the child's output line by line. When the V1 line appears, it compiles V2
 * over it. Right after that, from the new class files and through a separate loader without the
 * agent, it records the serialVersionUID and ReloadApp's report on the added members. The first
 * "anno=two" line must then show the new annotation values, lambda, members and that same suid,
 * and the next two lines must equal the report made without the agent.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import com.talnolio.javarebel.app.ReloadApp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A class of a running child JVM is changed and recompiled; reflection alone, annotation defaults, lambdas and
 * serialization follow, and the members it gained declare and fail as without the agent.
 */
class ReloadReflectionIT {
  /**
   * Fragment shared by both versions: a nested runtime annotation Tag whose value default each
   * version completes differently, "one" or "two".
   */
  static final String TAG = " @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
      + " public @interface Tag { String value() default ";
  static final String V1 = "package app; import java.util.function.Supplier;"
      + " @com.talnolio.javarebel.app.Label(\"one\") @Greeter.Tag public class Greeter implements java.io.Serializable {"
      + TAG + "\"one\"; }"
      + " public int base = 1;"
      + " public static Supplier<String> supplier() { return () -> \"one\"; } }";
  /**
   * Keeps base and Serializable as in V1. It adds fields, constructors, an annotated method with a
   * throws clause and a private method, and changes the lambda's body.
   */
  static final String V2 = "package app; import java.util.function.Supplier;"
      + " @com.talnolio.javarebel.app.Label(\"two\") @Greeter.Tag public class Greeter implements java.io.Serializable {"
      + TAG + "\"two\"; }"
      + " public int base = 1;"
      + " public int extra;"
      + " @Tag(\"f\") public java.util.List<String> items;"
      + " public Greeter() { }"
      + " @Tag(\"c\") public Greeter(int extra) throws java.io.IOException { this.extra = extra; }"
      + " @Tag(\"m\") public java.util.List<String> added(String s) throws java.io.IOException { return java.util.Arrays.asList(s + extra); }"
      + " private String hidden() { return \"hidden\"; }"
      + " public static Supplier<String> supplier() { return () -> \"two\"; } }";

  @TempDir
  Path dir;

  void compile(String source) throws Exception {
    // Each call overwrites the same source file, so the classes directory always holds the most
    // recently compiled version.
    Path src = dir.resolve("src/app/Greeter.java");
    Files.createDirectories(src.getParent());
    Files.write(src, source.getBytes(StandardCharsets.UTF_8));
    Thread.sleep(1100); // a newer modification time than the class file before
    // target/test-classes on the classpath resolves the Label annotation both versions use.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp",
        new File("target/test-classes").getAbsolutePath(), "-d", dir.resolve("classes").toString(), src.toString());
    assertEquals(0, rc);
  }

  /** The serialVersionUID of the class as compiled, without the agent. */
  long suid() throws Exception {
    // A new loader, parent the system loader, reads the class files directly, independent of the
    // child JVM; try-with-resources closes it.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() })) {
      // Greeter declares no serialVersionUID, so this is the value computed from the class's shape
      // as compiled.
      return ObjectStreamClass.lookup(loader.loadClass("app.Greeter")).getSerialVersionUID();
    }
  }

  /** What ReloadApp prints of the added members and their wrong calls, for the class as compiled, without the agent. */
  String plain() throws Exception {
    try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() })) {
      Class<?> c = loader.loadClass("app.Greeter");
      // Both report lines use a Greeter built through the added int constructor with 5.
      return "declared: " + ReloadApp.declared(c) + "\ncalls: " + ReloadApp.calls(c, c.getConstructor(int.class).newInstance(5));
    }
  }

  @Test
  void reflectionAnnotationsAndLambdasSeeTheReloadedClass() throws Exception {
    compile(V1);
    long suid = 0;
    String plain = null;
    // BootProcessorsIT.start gives the child process running ReloadApp on the classes directory.
    Process p = BootProcessorsIT.start(ReloadApp.class, dir.resolve("classes").toString());
    try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder seen = new StringBuilder();
      boolean changed = false;
      for (String line; (line = out.readLine()) != null;) {
        seen.append(line).append('\n');
        // The changed flag makes V2 compile only once even if the V1 line repeats.
        if (!changed && line.startsWith("anno=one tag=one lambda=one")) {
          compile(V2);
          // Taken immediately after compiling V2, while the child has not yet printed a V2 line.
          suid = suid();
          plain = plain();
          changed = true;
        } else if (line.startsWith("anno=two")) {
          // The suid is spliced in from the agent-free lookup, so the reloaded class must
          // serialize with the identifier a freshly compiled V2 would have.
          assertEquals("anno=two tag=two lambda=two methods=[added, hidden, lambda$supplier$0, supplier] ctor=5 base=1 field=6 invoke=[x6] suid=" + suid
              + " serial=[I base]", line);
          // ReloadApp's next two lines, "declared" and "calls", must match the agent-free report
          // exactly.
          assertEquals(plain, out.readLine() + "\n" + out.readLine());
          return;
        }
      }
      // Output ended without a V2 line; the failure shows all of it.
      fail(seen.toString());
    } finally {
      p.destroy();
    }
  }
}
