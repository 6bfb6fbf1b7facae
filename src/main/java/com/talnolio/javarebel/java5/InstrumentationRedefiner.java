/*
 * Redefines classes through the instrumentation API and turns nested requests on the same thread
 * into one queue. Constructing it also registers a BootClassTransformer on the same
 * instrumentation.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.AnnotationRuntime;
import com.talnolio.javarebel.ClassRedefinerHolder;
import com.talnolio.javarebel.RebelFeatures;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.LinkedList;

class InstrumentationRedefiner extends ClassRedefinerHolder {

  /**
   * Per-thread queue of pending definitions; it is non-null only while an outermost redefine call
   * is draining it.
   */
  private final ThreadLocal pending = new ThreadLocal();
  private final Instrumentation instrumentation;

  public InstrumentationRedefiner(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
    instrumentation.addTransformer(new BootClassTransformer(this));
  }

  protected void redefine(Class clazz, byte[] bytecode) {
    LinkedList queue = (LinkedList) pending.get();
    // Only the outermost call on a thread drains the queue; a redefine started during a
    // redefinition is just appended, e.g. redefining A that triggers B runs A and then B, in FIFO
    // order.
    boolean outerMost = (queue == null);
    if (queue == null) {
      queue = new LinkedList();
    }
    queue.add(new ClassDefinition(clazz, bytecode));
    pending.set(queue);
    if (outerMost) {
      while (!queue.isEmpty()) {
        redefineDefinition((ClassDefinition) queue.removeFirst());
      }
      pending.set(null);
    }
  }

  protected void redefineChecked(Class clazz, byte[] bytecode) throws Exception {
    // Unlike redefine, this bypasses the queue and lets exceptions reach the caller.
    instrumentation.redefineClasses(new ClassDefinition(clazz, bytecode));
  }

  private void redefineDefinition(ClassDefinition definition) {
    String classNameSlash = definition.getDefinitionClass().getName().replace('.', '/');
    // The class is marked as being instrumented for the whole call so HotSwapTransformer leaves it
    // alone; failures are logged and do not stop the rest of the queue.
    AnnotationRuntime.enterInstrument(classNameSlash);
    try {
      instrumentation.redefineClasses(definition);
      if (RebelFeatures.isLegacyVm()) {
        AgentInstall.countRedefinition(definition.getDefinitionClass());
      }
    } catch (Throwable t) {
      AgentInstall.getLog().errorEcho("Failed to redefine class '" + definition.getDefinitionClass().getName() + "'.", t);
    } finally {
      AnnotationRuntime.exitInstrument(classNameSlash);
    }
  }
}
