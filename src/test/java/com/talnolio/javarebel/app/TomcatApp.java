package com.talnolio.javarebel.app;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Run in a child JVM by ContainersIT: an embedded Tomcat serving the web application in the
 * folder args[0] (servlet "Hello" at /hello), working in args[1]; prints the port it listens on.
 */
public class TomcatApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[1]);
    tomcat.setPort(0);
    Context ctx = tomcat.addContext("", args[0]);
    Tomcat.addServlet(ctx, "hello", "Hello");
    ctx.addServletMappingDecoded("/hello", "hello");
    tomcat.start();
    System.out.println("port=" + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }
}
