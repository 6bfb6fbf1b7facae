package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-thread state of the agent, read by the agent and by the code it generates into JDK classes.
 * <ul>
 * <li>enter/exit bracket the agent's own reflective calls; isActive() is true inside them.</li>
 * <li>saveAndExit/restoreAndEnter let JDK code called from such a bracket run as outside it.</li>
 * <li>enterInstrument/exitInstrument name the classes (slash form) the thread is defining or
 * redefining internally; isInstrumentActive tells transformers to leave them alone.</li>
 * <li>enterRedefine/exitRedefine and enterLiveRebelReload/exitLiveRebelReload mark a hotswap
 * redefinition and a live reload.</li>
 * </ul>
 * The state is created lazily and plain (no lambdas), since this runs inside JDK core classes.
 */
public final class AnnotationRuntime {

  private static final ThreadLocal states = new ThreadLocal();

  private static final class State {
    int active;
    int redefine;
    int reload;
    final List saved = new ArrayList();
    final List instrumented = new ArrayList();
  }

  private AnnotationRuntime() {
  }

  private static State state() {
    State s = (State) states.get();
    if (s == null) {
      s = new State();
      states.set(s);
    }
    return s;
  }

  public static void enter() {
    state().active++;
  }

  public static void exit() {
    State s = state();
    if (s.active > 0) s.active--;
  }

  /**
   * True inside any of the agent's brackets: its own reflection, a hotswap redefinition or a live
   * reload.
   */
  public static boolean isActive() {
    State s = (State) states.get();
    return s != null && (s.active > 0 || s.redefine > 0 || s.reload > 0);
  }

  /**
   * Access checks apply to the application's calls, not to the agent's own bracketed ones.
   */
  public static boolean isAccessCheckActive() {
    return !isActive();
  }

  public static void saveAndExit() {
    State s = state();
    s.saved.add(new int[] { s.active, s.redefine, s.reload });
    s.active = s.redefine = s.reload = 0;
  }

  public static void restoreAndEnter() {
    State s = state();
    if (!s.saved.isEmpty()) {
      int[] saved = (int[]) s.saved.remove(s.saved.size() - 1);
      s.active = saved[0];
      s.redefine = saved[1];
      s.reload = saved[2];
    }
  }

  public static void enterInstrument(String classNameSlash) {
    state().instrumented.add(classNameSlash);
  }

  public static void exitInstrument(String classNameSlash) {
    state().instrumented.remove(classNameSlash);
  }

  public static boolean isInstrumentActive(String classNameSlash) {
    State s = (State) states.get();
    return s != null && s.instrumented.contains(classNameSlash);
  }

  public static void enterRedefine() {
    state().redefine++;
  }

  public static void exitRedefine() {
    State s = state();
    if (s.redefine > 0) s.redefine--;
  }

  public static void enterLiveRebelReload() {
    state().reload++;
  }

  public static void exitLiveRebelReload() {
    State s = state();
    if (s.reload > 0) s.reload--;
  }
}
