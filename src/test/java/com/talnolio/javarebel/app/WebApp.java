package com.talnolio.javarebel.app;

import com.talnolio.javarebel.IoUtil;
import com.talnolio.javarebel.WarArchive;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LiveSourceIntegration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Run in a child JVM by WebAppIT: an embedded Tomcat serves the web application in the folder
 * args[0] (working in args[1]) through this servlet, which does what a container's integration
 * does: it registers the servlet context, answers the files the agent replaces from the agent and
 * reports each request. As the management side would, main first attaches the folder args[2], or
 * the WAR file args[2] unpacked, to the application id "shop". Prints the port it listens on.
 */
public class WebApp extends HttpServlet {
  static WarArchive war; // the archive watches its file while it is reachable
  private RebelServletContext ctx;

  public static void main(String[] args) throws Exception {
    File source = new File(args[2]);
    if (source.isFile()) {
      war = new WarArchive(source, false);
      source = war.getWebRoot().getDir();
    }
    LiveSourceIntegration live = InternalFactory.getInstance().getLiveSource();
    live.updateServletContextSource("shop", live.newWarDirSource(source));
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[1]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", args[0]);
    Tomcat.addServlet(context, "files", new WebApp());
    context.addServletMappingDecoded("/", "files");
    tomcat.start();
    System.out.println("port=" + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  public void init() {
    final ServletContext sc = getServletContext();
    ctx = new RebelServletContext() {
      public String getRealPath(String path) { return sc.getRealPath(path); }
      public URL getResource(String path) throws MalformedURLException { return sc.getResource(path); }
      public InputStream getResourceAsStream(String path) { return sc.getResourceAsStream(path); }
      public Set getResourcePaths(String path) { return sc.getResourcePaths(path); }
    };
    ServletIntegrationFactory.getInstance().registerServletContext(ctx);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    RequestIntegration requests = RequestIntegrationFactory.getInstance();
    requests.rawRequest(null, request, response);
    try {
      ServletIntegration servlets = ServletIntegrationFactory.getInstance();
      String path = request.getServletPath();
      InputStream in = servlets.isResourceReplaced(ctx, path) ? servlets.getResourceAsStream(ctx, path)
          : ctx.getResourceAsStream(path);
      if (in == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else {
        IoUtil.copy(in, response.getOutputStream());
        in.close();
      }
    } finally {
      requests.requestFinally();
    }
  }
}
