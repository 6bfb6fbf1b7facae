/*
 * The application the agent ITs start. It always prints "app sum 42". With any argument, not only
 * "agent", it also prints whether premain ran and whether a new URLClassLoader counts as a Rebel
 * loader. It then redefines and retransforms itself.
 */
package com.talnolio.javarebel.it;

import com.talnolio.javarebel.AgentEntry;
import com.talnolio.javarebel.RebelClassLoaders;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.zeroturnaround.javarebel.InstrumentationHolder;

/** The application the agent tests start; with "agent" it also reports what it sees of the agent. */
public class AgentApp {
  public static void main(String[] args) throws Exception {
    System.out.println("app sum " + (20 + 22));
    if (args.length == 0) return;
    System.out.println("premain_called " + AgentEntry.premain_called);
    System.out.println("registered " + RebelClassLoaders.isRebelClassLoader(new URLClassLoader(new URL[0])));
    Instrumentation inst = InstrumentationHolder.getInstrumentation();
    // Reads its own class file from the class path and redefines the class with those same bytes.
    byte[] bytes = Files.readAllBytes(Paths.get(AgentApp.class.getResource("AgentApp.class").toURI()));
    inst.redefineClasses(new ClassDefinition(AgentApp.class, bytes));
    inst.retransformClasses(AgentApp.class);
    // Printed only if neither call threw.
    System.out.println("redefined and retransformed");
  }
}
