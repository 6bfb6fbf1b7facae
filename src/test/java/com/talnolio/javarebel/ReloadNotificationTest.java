package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ReloadNotificationTest {

  @Test
  void aReloadPostsOneNotificationToTheIde() throws Exception {
    List<String> posts = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/notify", ex -> {
      posts.add(URLDecoder.decode(new String(IoUtil.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8), "UTF-8"));
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    server.start();
    System.setProperty("rebel.notification.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
    try {
      ReloadNotifier.listen();
      SDKReloaderImpl.fireReloadListeners(String.class);
    } finally {
      server.stop(0);
      System.clearProperty("rebel.notification.url");
    }
    assertEquals(Collections.singletonList("title=Reload event&message=Class reloaded&level=INFO&type=RELOAD"), posts);
  }
}
