package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.base.jboss7.ModuleClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.base.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.base.tomcat.WebappClassLoaderBaseCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;

/**
 * Joins the agent to the class loaders of Tomcat, Jetty, JBoss Modules and Equinox.
 */
public class ContainerIntegrationPlugin implements IntegrationPlugin {

  public void preinit() {
    Integration i = IntegrationFactory.getInstance();
    i.addIntegrationProcessor("org/apache/catalina/loader/WebappClassLoaderBase", new WebappClassLoaderBaseCBP());
    i.addIntegrationProcessor("org/eclipse/jetty/webapp/WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
    i.addIntegrationProcessor("org/jboss/modules/ModuleClassLoader", new ModuleClassLoaderBaseCBP());
    i.addIntegrationProcessor("org/eclipse/osgi/baseadaptor/loader/ClasspathManager", new EquinoxClassPathManagerClassBytecodeProcessor());
  }
}
