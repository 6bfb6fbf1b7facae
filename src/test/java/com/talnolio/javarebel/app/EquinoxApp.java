package com.talnolio.javarebel.app;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Run in a child JVM by ContainersIT: Equinox, embedded, with the bundle in the folder args[0]
 * installed by reference; prints the code source of its class Greeting, then what Greeting
 * answers, again and again.
 */
public class EquinoxApp {
  public static void main(String[] args) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", args[1]);
    // Equinox 3.9 knows Java up to 7 only: name the environment its system bundle requires.
    config.put("org.osgi.framework.executionenvironment", "J2SE-1.5");
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    Bundle bundle = framework.getBundleContext().installBundle("reference:" + new File(args[0]).toURI());
    bundle.start();
    Class<?> c = bundle.loadClass("Greeting");
    System.out.println("code source " + c.getProtectionDomain().getCodeSource().getLocation());
    for (int i = 0; i < 300; i++) {
      System.out.println(c.getMethod("text").invoke(null));
      Thread.sleep(200);
    }
    framework.stop();
  }
}
