/*
 * Compiles the first version of some classes with ReloadReflectionIT's helpers. It then starts
 * ReloadApp under the agent with logging on and notifications aimed at an HTTP server in this JVM,
 * and recompiles to the second version once the app prints the first. When the app prints the
 * second version's value, the child is stopped and both the log and the received posts are
 * checked.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.app.ReloadApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A class reloaded under the agent, with its log on and the IDE notification URL pointing at a
 * listener here: the reload reaches the log and the listener hears of it.
 */
class AgentReportsIT {
  @TempDir Path dir;

  @Test
  void aReloadIsLoggedAndSentToTheIde() throws Exception {
    ReloadReflectionIT classes = new ReloadReflectionIT();
    classes.dir = dir;
    classes.compile(ReloadReflectionIT.V1);
    List<String> posts = new CopyOnWriteArrayList<>();
    // Port 0 picks a free port, which is read back to build the notification URL.
    HttpServer ide = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ide.createContext("/", ex -> {
      // Bodies are stored URL-decoded, in arrival order, from the server's own threads, hence the
      // copy-on-write list.
      posts.add(URLDecoder.decode(new String(IoUtil.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8), "UTF-8"));
      // Status 204 with length -1 sends no response body.
      ex.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
      ex.close();
    });
    ide.start();
    Process p = ContainersIT.withAgent("-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote", "-Drebel.log=true", "-Duser.home=" + dir,
        "-Drebel.notification.url=http://127.0.0.1:" + ide.getAddress().getPort() + "/",
        "-cp", new File("target/test-classes").getAbsolutePath(), ReloadApp.class.getName(), dir.resolve("classes").toString()).start();
    boolean changed = false, reloaded = false;
    try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      // Stops reading as soon as the reload shows or the output ends. The second version is
      // compiled only once, on the first anno=one line.
      for (String line; !reloaded && (line = out.readLine()) != null;) {
        if (!changed && line.startsWith("anno=one")) {
          classes.compile(ReloadReflectionIT.V2);
          changed = true;
        }
        reloaded = line.startsWith("anno=two");
      }
    } finally {
      p.destroy();
      // Waiting for the destroyed child before stopping the server means no more posts can be sent
      // before the list is checked.
      p.waitFor();
      ide.stop(0);
    }
    assertTrue(reloaded, "no reload");
    File home = new File(dir.toFile(), ".reload-agent");
    String log = ChildJvm.log(home);
    // A reload must be logged, and no log line may carry the ERROR level.
    assertTrue(log.contains("[Core] INFO Class reloaded") && !log.contains(" ERROR "), log);
    // One notification per reloaded class: Greeter and its annotation Greeter$Tag.
    assertEquals(Collections.nCopies(log.split("Reloading class '").length - 1,
        "title=Reload event&message=Class reloaded&level=INFO&type=RELOAD"), posts);
  }
}
