/*
 * A program the boot ITs run in a child JVM and read from its printed output. args[0] picks the
 * mode. With "stack", it loads Boom from the folder args[1] and copies args[2] over its class
 * file. It then prints Boom's first non-null answer. With "socket", it binds a loopback server
 * socket with address reuse off and prints the flag it reports. With no argument or any other, it
 * prints the main class recorded in ContainerInfo and then each line of reflection(). The static
 * initializer registers a callback with the integration that prints "after main".
 */
package com.talnolio.javarebel.app;

import java.io.File;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.IntegrationFactory;

/** Run in a child JVM by the boot ITs; prints what reflection and stack traces answer. */
public class ReflectionApp implements Serializable {
  static {
    // A static initializer runs when the class is first initialized, before main's body, so the
    // callback is registered before any mode's work starts.
    IntegrationFactory.getInstance().addAfterMainCallback(() -> System.out.println("after main"));
  }

  /**
   * Read and written through reflection in reflection(): 3 by default, 7 after the private
   * constructor, then 9.
   */
  private int count = 3;
  protected static String label = "a";

  public ReflectionApp() {
  }

  /**
   * Only reached through setAccessible in reflection(), so the lines show a private constructor
   * used through reflection.
   */
  private ReflectionApp(int count) {
    this.count = count;
  }

  String twice(String s) {
    return s + s;
  }

  public static List<String> reflection() throws Exception {
    List<String> out = new ArrayList<>();
    Method concat = String.class.getMethod("concat", String.class);
    // A private field of the JDK; getDeclaredField returns it without setAccessible, and only its
    // description, hash and modifiers are printed.
    Field elementData = java.util.ArrayList.class.getDeclaredField("elementData");
    Constructor<?> ctor = String.class.getConstructor(byte[].class, String.class);
    for (Object o : new Object[] { concat, elementData, ctor }) {
      // The cast works because Method, Field and Constructor all implement Member.
      out.add(o + " " + o.hashCode() + " " + o.equals(o) + " " + ((java.lang.reflect.Member) o).getModifiers());
    }
    // "a".concat("b") through reflection gives "ab".
    out.add(String.valueOf(concat.invoke("a", "b")));
    Constructor<ReflectionApp> own = ReflectionApp.class.getDeclaredConstructor(int.class);
    own.setAccessible(true);
    ReflectionApp app = own.newInstance(7);
    Field f = ReflectionApp.class.getDeclaredField("count");
    // Prints the field, then 7 twice: once boxed by get and once as an int.
    out.add(f + " " + f.get(app) + " " + f.getInt(app));
    f.set(app, 9);
    // After set to 9, getLong widens the int, giving 9.
    out.add(String.valueOf(f.getLong(app)));
    Field s = ReflectionApp.class.getDeclaredField("label");
    // A static field takes a null receiver; label goes from "a" to "b".
    s.set(null, "b");
    out.add(s + " " + s.get(null));
    // twice("x") gives "xx".
    out.add(String.valueOf(ReflectionApp.class.getDeclaredMethod("twice", String.class).invoke(app, "x")));
    for (Method m : ReflectionApp.class.getDeclaredMethods()) {
      out.add(m.toString());
    }
    out.add(Arrays.toString(ReflectionApp.class.getDeclaredConstructors()) + " " + ReflectionApp.class.getDeclaredFields().length);
    // The class declares no serialVersionUID, so this value is computed from the class's shape and
    // changes if its members change.
    out.add(String.valueOf(ObjectStreamClass.lookup(ReflectionApp.class).getSerialVersionUID()));
    // The class carries no @Deprecated, so this prints "null".
    out.add(String.valueOf(ReflectionApp.class.getAnnotation(Deprecated.class)));
    // getDeclaredMethods returns methods in no specified order, so sorting keeps the output
    // comparable between runs.
    out.sort(null);
    return out;
  }

  /** The frames of class Boom, as method:line. */
  static String names(StackTraceElement[] trace) {
    // Frames of other classes are skipped. The trailing space is trimmed, and if no Boom frame
    // exists the result is "".
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement e : trace) {
      if (e.getClassName().equals("Boom")) {
        sb.append(e.getMethodName()).append(':').append(e.getLineNumber()).append(' ');
      }
    }
    return sb.toString().trim();
  }

  /** The stack of the caller, class Boom, as a Throwable, another thread and ThreadInfo see it. */
  public static String stack() throws Exception {
    Thread main = Thread.currentThread();
    String[] other = new String[1];
    // A lambda cannot assign a local, so the one-slot array carries the result out. join() makes
    // the write visible to this thread.
    Thread t = new Thread(() -> other[0] = names(main.getStackTrace()));
    t.start();
    t.join();
    // ThreadInfo is asked for at most 64 frames, so deeper frames are left out of the third view.
    return names(new Throwable().getStackTrace()) + " | " + other[0] + " | "
        + names(ManagementFactory.getThreadMXBean().getThreadInfo(main.getId(), 64).getStackTrace());
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && args[0].equals("stack")) {
      // Boom from the folder args[1], then its class file replaced by args[2]: its first answer after the reload
      Callable<?> boom = (Callable<?>) new URLClassLoader(new URL[] { new File(args[1]).toURI().toURL() },
          ReflectionApp.class.getClassLoader()).loadClass("Boom").getDeclaredConstructor().newInstance();
      File cls = new File(args[1], "Boom.class");
      Files.copy(Paths.get(args[2]), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // Dating the file 2 s ahead makes its timestamp differ from the one Boom was loaded with,
      // even where the file system keeps coarse times.
      cls.setLastModified(System.currentTimeMillis() + 2000);
      Object answer = null;
      // Polls up to 150 times at 200 ms, about 30 s, and stops at the first non-null answer. If
      // none comes, it prints null.
      for (int i = 0; i < 150 && answer == null; i++) {
        Thread.sleep(200);
        answer = boom.call();
      }
      System.out.println("call: " + answer);
      return;
    }
    if (args.length > 0 && args[0].equals("socket")) {
      try (ServerSocket s = new ServerSocket()) {
        // Set before bind, since the option is applied when the socket binds.
        s.setReuseAddress(false);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        System.out.println("reuse: " + s.getReuseAddress());
      }
      return;
    }
    System.out.println("main class: " + com.talnolio.javarebel.ContainerInfo.mainClass);
    for (String line : reflection()) {
      System.out.println(line);
    }
  }
}
