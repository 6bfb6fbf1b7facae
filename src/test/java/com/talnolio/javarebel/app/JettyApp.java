package com.talnolio.javarebel.app;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Run in a child JVM by ContainersIT: an embedded Jetty serving the web application in the folder
 * args[0] (servlet "Hello" at /hello); prints the port it listens on.
 */
public class JettyApp {
  public static void main(String[] args) throws Exception {
    Server server = new Server(0);
    WebAppContext ctx = new WebAppContext(args[0], "/");
    ctx.setDefaultsDescriptor(null);
    ctx.addServlet("Hello", "/hello");
    server.setHandler(ctx);
    server.start();
    System.out.println("port=" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    server.join();
  }
}
