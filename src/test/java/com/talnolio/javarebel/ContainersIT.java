/*
 * Integration tests that start a servlet container or a module system in a child JVM under the
 * agent, compile classes into the folder it loads from, then change one class and wait for the
 * running process to show the new output. withAgent builds the java command, and compile writes a
 * source file and runs the system compiler on it. servesTheChangedClass polls an HTTP endpoint,
 * while printsTheChangedClass reads the child's standard output line by line. Each test gets a
 * fresh temporary directory, and the child is destroyed and waited for in a finally block.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.app.EquinoxApp;
import com.talnolio.javarebel.app.JettyApp;
import com.talnolio.javarebel.app.TomcatApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;
import javax.tools.ToolProvider;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.jboss.modules.Module;
import org.osgi.framework.Bundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web application in a real container under the agent: a class in its WEB-INF/classes is
 * changed and recompiled, and the next request shows the new behaviour.
 */
class ContainersIT {
  @TempDir Path dir;

  /**
   * Compiles into the web application's class folder, which the servlet container tests use.
   */
  private void compile(String name, String source, String cp) throws Exception {
    compile(name, source, cp, "webapp/WEB-INF/classes");
  }

  /**
   * The source is written under dir/src and compiled with --release 8 into the given folder, taken
   * relative to dir; a non-zero compiler status fails the test.
   */
  private void compile(String name, String source, String cp, String classes) throws Exception {
    Path src = dir.resolve("src").resolve(name + ".java");
    Files.createDirectories(src.getParent());
    Files.write(src, source.getBytes(StandardCharsets.UTF_8));
    Thread.sleep(1100); // a newer modification time than the class file before
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", cp,
        "-d", dir.resolve(classes).toString(), src.toString()));
  }

  private static String greeting(String text) {
    // Builds a Greeting class whose static text() returns the given literal; the text goes in
    // unescaped, so it must not hold quotes or backslashes.
    return "public class Greeting { public static String text() { return \"" + text + "\"; } }";
  }

  private static String get(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return new String(IoUtil.toByteArray(in), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // Any failure, such as a refused connection or an HTTP error, comes back as the exception's
      // text instead of being thrown, so the polling loop counts it as a miss and keeps retrying.
      return e.toString();
    }
  }

  /** java with the agent and the start flags of the README, then args; output and errors together. */
  static ProcessBuilder withAgent(String... args) {
    // Uses the java launcher of the JVM that runs the tests, with the agent jar named by the
    // agent.jar system property; the caller's args are appended last, so JVM options must come
    // before a main class or -jar.
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar")));
    cmd.addAll(ReloadIT.START_FLAGS);
    cmd.addAll(Arrays.asList(args));
    // Merging standard error into standard output lets the tests read the agent's messages and the
    // program's output from one stream.
    return new ProcessBuilder(cmd).redirectErrorStream(true);
  }

  @Test
  void tomcatServesTheChangedClass() throws Exception {
    // The classes after the app are used only to find, through their code sources, the jars to put
    // on the child's class path.
    servesTheChangedClass(TomcatApp.class, Tomcat.class, Class.forName("javax.annotation.security.RunAs"));
  }

  @Test
  void jettyServesTheChangedClass() throws Exception {
    servesTheChangedClass(JettyApp.class, Server.class, WebAppContext.class, ServletContextHandler.class, HttpField.class,
        EndPoint.class, Resource.class, SecurityHandler.class, XmlConfiguration.class, Servlet.class);
  }

  @Test
  void jbossModuleRunsTheChangedClass() throws Exception {
    // Location of the JBoss Modules jar, which is started below with -jar as the module loader.
    String jar = Module.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    String classes = "modules/app/main/classes";
    Files.createDirectories(dir.resolve(classes));
    // A minimal module named app: AppMain is its main class, and the classes folder next to
    // module.xml is its only resource root.
    Files.write(dir.resolve("modules/app/main/module.xml"), ("<module xmlns=\"urn:jboss:module:1.1\" name=\"app\">"
        + "<main-class name=\"AppMain\"/><resources><resource-root path=\"classes\"/></resources></module>")
        .getBytes(StandardCharsets.UTF_8));
    compile("Greeting", greeting("one"), "", classes);
    // AppMain prints Greeting.text() every 200 ms for 300 rounds, about one minute, and that
    // bounds how long the change has to show.
    compile("AppMain", "public class AppMain { public static void main(String[] a) throws Exception {"
        + " for (int i = 0; i < 300; i++) { System.out.println(Greeting.text()); Thread.sleep(200); } } }",
        dir.resolve(classes).toString(), classes);
    // jboss.modules.system.pkgs lists the packages that modules load through the system class
    // loader, here the agent's; -mp points at the modules folder.
    Process p = withAgent("-Djboss.modules.system.pkgs=com.talnolio,org.zeroturnaround", "-Duser.home=" + dir,
        "-jar", jar, "-mp", dir.resolve("modules").toString(), "app").start();
    // The changed Greeting uses a class in a package the module did not have when it started.
    printsTheChangedClass(p, classes, "Coupon", "package shop.coupon; public class Coupon {"
        + " public static String text() { return \"two\"; } }", "Greeting",
        "public class Greeting { public static String text() { return shop.coupon.Coupon.text(); } }");
  }

  @Test
  void equinoxBundleRunsTheChangedClass() throws Exception {
    String classes = "bundle";
    Files.createDirectories(dir.resolve("bundle/META-INF"));
    // The bundle folder is both the bundle's root, holding this manifest, and the folder that
    // Greeting is compiled into.
    Files.write(dir.resolve("bundle/META-INF/MANIFEST.MF"), ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
        + "Bundle-SymbolicName: app\nBundle-Version: 1.0.0\n").getBytes(StandardCharsets.UTF_8));
    compile("Greeting", greeting("one"), "", classes);
    // The class path holds the OSGi framework jar and the test classes, where EquinoxApp is found.
    String cp = Bundle.class.getProtectionDomain().getCodeSource().getLocation().getPath() + File.pathSeparator
        + new File("target/test-classes").getAbsolutePath();
    // Boot delegation makes the bundle load the agent's packages from the parent loader;
    // EquinoxApp gets the bundle folder and a work folder as its arguments.
    Process p = withAgent("-Dorg.osgi.framework.bootdelegation=com.talnolio.*,org.zeroturnaround.*", "-Duser.home=" + dir,
        "-cp", cp, EquinoxApp.class.getName(), dir.resolve(classes).toString(),
        dir.resolve("work").toString()).start();
    String out = printsTheChangedClass(p, classes, "Greeting", greeting("two"));
    // The output printed before the first greeting must name the bundle folder's file URI as a
    // code source, with the line ending right there.
    assertTrue(out.contains("code source " + dir.resolve(classes).toFile().toURI() + "\n"), out);
  }

  /**
   * The process prints "one" until the changes (class name, source) are compiled into classes, then
   * "two"; returns what it printed before "one".
   */
  private String printsTheChangedClass(Process p, String classes, String... changes) throws Exception {
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      // Everything before the first "one" is collected for failure messages and for the return
      // value.
      while ((line = r.readLine()) != null && !line.equals("one"))
        out.append(line).append('\n');
      // A null line means the child's output ended before "one"; any output containing " failed on
      // " fails the test too.
      assertTrue(line != null && !out.toString().contains(" failed on "), out.toString());
      // changes holds pairs: each even index is a class name and the next one its source, compiled
      // in order, so in the JBoss test Coupon exists before Greeting is compiled against it.
      for (int i = 0; i < changes.length; i += 2)
        compile(changes[i], changes[i + 1], dir.resolve(classes).toString(), classes);
      // Up to 50 more lines are read; for a child printing every 200 ms, as AppMain does, that
      // gives the reload about 10 seconds to show.
      for (int i = 0; i < 50 && !"two".equals(line); i++)
        line = r.readLine();
      assertEquals("two", line);
      return out.toString();
    } finally {
      // The child is destroyed even when an assertion fails, and is waited for before the test
      // ends.
      p.destroy();
      p.waitFor();
    }
  }

  /** Runs app (args: the web application folder, a work folder) with the jars of the given classes. */
  private void servesTheChangedClass(Class<?> app, Class<?>... jarsOf) throws Exception {
    // The test classes come first, then the jar or folder that each given class's code source
    // points to.
    StringBuilder jars = new StringBuilder(new File("target/test-classes").getAbsolutePath());
    for (Class<?> c : jarsOf)
      jars.append(File.pathSeparator).append(c.getProtectionDomain().getCodeSource().getLocation().getPath());
    String cp = jars.toString();
    compile("Greeting", greeting("one"), cp);
    // Hello is compiled against the container jars and the web application's classes, because it
    // calls Greeting.
    compile("Hello", "public class Hello extends javax.servlet.http.HttpServlet { protected void doGet("
        + "javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(Greeting.text()); } }", cp + File.pathSeparator + dir.resolve("webapp/WEB-INF/classes"));
    Process p = withAgent("-Duser.home=" + dir, "-cp", cp, app.getName(), dir.resolve("webapp").toString(),
        dir.resolve("work").toString()).start();
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      // The app is expected to print a "port=<n>" line once it listens; earlier lines go into the
      // failure message.
      while ((line = r.readLine()) != null && !line.startsWith("port="))
        out.append(line).append('\n');
      assertTrue(line != null && !out.toString().contains(" failed on "), out.toString());
      String url = "http://127.0.0.1:" + line.substring(5) + "/hello";
      assertEquals("one", get(url), out.toString());
      compile("Greeting", greeting("two"), cp);
      String answer = null;
      // Polls up to 50 times at 200 ms, about 10 seconds; because get returns exception text on
      // error, a failed request counts only as a miss.
      for (int i = 0; i < 50 && !"two".equals(answer = get(url)); i++)
        Thread.sleep(200);
      assertEquals("two", answer);
    } finally {
      p.destroy();
      p.waitFor();
    }
  }
}
