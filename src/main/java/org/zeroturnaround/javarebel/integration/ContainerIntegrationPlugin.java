/*
 * At preinit, registers one bytecode processor for each of four container class-loading classes
 * with the shared Integration object. Each class is keyed by its internal, slash-separated name,
 * so a processor is tied to exactly that class and not to its subclasses or lookalikes.
 */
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
    // All four registrations go to the same singleton from IntegrationFactory.
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org/apache/catalina/loader/WebappClassLoaderBase", new WebappClassLoaderBaseCBP());
    integration.addIntegrationProcessor("org/eclipse/jetty/webapp/WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
    integration.addIntegrationProcessor("org/jboss/modules/ModuleClassLoader", new ModuleClassLoaderBaseCBP());
    integration.addIntegrationProcessor("org/eclipse/osgi/baseadaptor/loader/ClasspathManager", new EquinoxClassPathManagerClassBytecodeProcessor());
  }
}
