/*
 * Each test writes a web application whose liverebel.xml gives it the id shop, plus a deployed
 * page.html. It starts WebApp in a child JVM with the agent, user.home pointed at the temporary
 * directory, and a source path, then fetches page.html over HTTP from the port the child prints.
 * One test edits a source folder and expects the next request to see it. One serves a WAR from the
 * archive cache and waits for a rebuilt WAR to show. One checks the agent's log for the request
 * URL and for how liverebel.xml was found.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.app.WebApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web application with WEB-INF/classes/liverebel.xml in Tomcat under the agent (see WebApp):
 * its page.html is answered from the source attached to its application id.
 */
class WebAppIT {
  @TempDir Path dir;
  /**
   * Held so that stop() can end the child started by start().
   */
  private Process p;

  @BeforeEach
  void deploy() throws Exception {
    write("webapp/WEB-INF/classes/liverebel.xml", "<application><id>shop</id><version>1</version></application>");
    write("webapp/page.html", "deployed");
  }

  @AfterEach
  void stop() throws Exception {
    // A test that failed before start() leaves p null.
    if (p != null) {
      p.destroy();
      // Waiting for exit means no child keeps running past the test.
      p.waitFor();
    }
  }

  private void write(String name, String text) throws Exception {
    Files.createDirectories(dir.resolve(name).getParent());
    Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Starts WebApp with the given source; answers the URL of page.html. */
  private String start(String source) throws Exception {
    // The test classes, the Tomcat jar, and the jar holding javax.annotation.security.RunAs, each
    // located through a loaded class's code source.
    String cp = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
        + Tomcat.class.getProtectionDomain().getCodeSource().getLocation().getPath() + File.pathSeparator
        + Class.forName("javax.annotation.security.RunAs").getProtectionDomain().getCodeSource().getLocation().getPath();
    // WebApp gets the web application, a work directory, and the source, a folder or a WAR;
    // -Duser.home puts the agent's cache and log in the temporary directory.
    p = ContainersIT.withAgent("-Duser.home=" + dir, "-Drebel.log=true", "-cp", cp, WebApp.class.getName(),
        dir.resolve("webapp").toString(), dir.resolve("work").toString(), dir.resolve(source).toString()).start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    String line;
    // Reads up to the "port=" line, keeping earlier lines for the failure message.
    while ((line = r.readLine()) != null && !line.startsWith("port="))
      out.append(line).append('\n');
    // A null line means the child's output ended without a port.
    assertTrue(line != null, out.toString());
    // substring(5) drops "port=", so "port=8080" gives 8080.
    return "http://127.0.0.1:" + line.substring(5) + "/page.html";
  }

  private static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return new String(IoUtil.toByteArray(in), StandardCharsets.UTF_8);
    }
  }

  /** Asks url until it answers text, for up to 10 s. */
  private static void awaitAnswer(String url, String text) throws Exception {
    String answer = get(url);
    // Up to 50 more requests at 200 ms intervals, about 10 s.
    for (int i = 0; i < 50 && !text.equals(answer); i++) {
      Thread.sleep(200);
      answer = get(url);
    }
    assertEquals(text, answer);
  }

  @Test
  void changedFileOfTheSourceFolderIsServed() throws Exception {
    write("src/page.html", "one");
    String url = start("src");
    assertEquals("one", get(url));
    write("src/page.html", "two");
    // There is no waiting here: the edit must show on the very next request.
    assertEquals("two", get(url));
  }

  @Test
  void warIsUnpackedToTheArchiveCacheAndServedAgainWhenItChanges() throws Exception {
    File war = dir.resolve("app.war").toFile();
    // Whole seconds, a minute in the past, so the rewrite's later time is still not in the future.
    long t = System.currentTimeMillis() / 1000 * 1000 - 60000;
    writeWar(war, "one", t);
    String url = start("app.war");
    assertEquals("one", get(url));
    // With user.home redirected, the cache is at .reload-agent/archives in the temporary
    // directory; the first cached entry is taken as this WAR's.
    File[] cached = dir.resolve(".reload-agent/archives").toFile().listFiles();
    assertEquals("one", new String(Files.readAllBytes(new File(cached[0], "page.html").toPath()), StandardCharsets.UTF_8));
    writeWar(war, "two", t + 10000);
    // A changed WAR is picked up only after it is unpacked again, so the answer is polled.
    awaitAnswer(url, "two");
  }

  private static void writeWar(File war, String page, long time) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
      ZipEntry e = new ZipEntry("page.html");
      e.setTime(time);
      zip.putNextEntry(e);
      zip.write(page.getBytes(StandardCharsets.UTF_8));
    }
    war.setLastModified(time);
  }

  @Test
  void requestIsTracked() throws Exception {
    write("src/page.html", "one");
    get(start("src"));
    // The log is written under the redirected user.home, with logging turned on by
    // -Drebel.log=true.
    File log = dir.resolve(".reload-agent/reload-agent.log").toFile();
    // Up to 50 checks at 200 ms intervals for the tracked URL to appear in the log.
    for (int i = 0; i < 50 && !new String(Files.readAllBytes(log.toPath())).contains("url: /page.html"); i++)
      Thread.sleep(200);
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("url: /page.html"));
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Found the following 'liverebel.xml' by Servlet Context"));
  }
}
