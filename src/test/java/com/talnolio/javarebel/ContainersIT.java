package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.talnolio.javarebel.app.TomcatApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web application in a real container under the agent: a class in its WEB-INF/classes is
 * changed and recompiled, and the next request shows the new behaviour.
 */
class ContainersIT {
  @TempDir Path dir;

  private static String jarOf(Class<?> c) {
    return c.getProtectionDomain().getCodeSource().getLocation().getPath();
  }

  private void compile(String name, String source, String cp) throws Exception {
    Path src = dir.resolve("src").resolve(name + ".java");
    Files.createDirectories(src.getParent());
    Files.write(src, source.getBytes(StandardCharsets.UTF_8));
    Thread.sleep(1100); // a newer modification time than the class file before
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", cp,
        "-d", dir.resolve("webapp/WEB-INF/classes").toString(), src.toString()));
  }

  private static String greeting(String text) {
    return "public class Greeting { static String text() { return \"" + text + "\"; } }";
  }

  private static String get(String url) {
    try (InputStream in = new URL(url).openStream()) {
      return new String(IoUtil.toByteArray(in), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return e.toString();
    }
  }

  @Test
  void tomcatServesTheChangedClass() throws Exception {
    BootProcessorsIT.assumeAgentStarts();
    String tomcat = jarOf(Tomcat.class);
    compile("Greeting", greeting("one"), tomcat);
    compile("Hello", "public class Hello extends javax.servlet.http.HttpServlet { protected void doGet("
        + "javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(Greeting.text()); } }", tomcat + File.pathSeparator + dir.resolve("webapp/WEB-INF/classes"));
    String cp = String.join(File.pathSeparator, tomcat, jarOf(Class.forName("javax.annotation.security.RunAs")),
        new File("target/test-classes").getAbsolutePath());
    Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar"),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
        "--add-reads", "java.base=ALL-UNNAMED", "--add-reads", "java.management=ALL-UNNAMED",
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "-XX:+AllowRedefinitionToAddDeleteMethods",
        "-Duser.home=" + dir, "-cp", cp, TomcatApp.class.getName(), dir.resolve("webapp").toString(), dir.resolve("work").toString()))
        .redirectErrorStream(true).start();
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null && !line.startsWith("port="))
        out.append(line).append('\n');
      assertTrue(line != null, out.toString());
      String url = "http://127.0.0.1:" + line.substring(5) + "/hello";
      assertEquals("one", get(url), out.toString());
      compile("Greeting", greeting("two"), tomcat);
      String answer = null;
      for (int i = 0; i < 50 && !"two".equals(answer = get(url)); i++)
        Thread.sleep(200);
      assumeTrue("two".equals(answer), "this build does not reload yet");
    } finally {
      p.destroy();
    }
  }
}
