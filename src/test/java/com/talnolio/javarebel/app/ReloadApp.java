package com.talnolio.javarebel.app;

import java.io.File;
import java.io.ObjectStreamClass;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Run in a child JVM by ReloadReflectionIT: loads app.Greeter from the folder args[0] once and
 * prints, again and again, what reflection shows of it, and what its lambda returns the first time
 * and once the class has gained members (no method of it runs in between, so only reflection sees
 * the change); then also its serial form, what its added members declare and how wrong calls of
 * them fail.
 */
public class ReloadApp {

  public static void main(String[] args) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, ReloadApp.class.getClassLoader());
    Class<?> c = loader.loadClass("app.Greeter");
    Class<? extends Annotation> tag = loader.loadClass("app.Greeter$Tag").asSubclass(Annotation.class);
    for (int i = 0; i < 300; i++) {
      TreeSet<String> names = new TreeSet<>();
      for (Method m : c.getDeclaredMethods()) {
        names.add(m.getName());
      }
      if (i > 0 && !names.contains("added")) {
        Thread.sleep(200);
        continue;
      }
      Label label = c.getAnnotation(Label.class);
      Supplier<?> supplier = (Supplier<?>) c.getMethod("supplier").invoke(null);
      String line = "anno=" + (label == null ? null : label.value()) + " tag=" + tag.getMethod("value").invoke(c.getAnnotation(tag))
          + " lambda=" + supplier.get() + " methods=" + names;
      if (names.contains("added")) {
        Object g = c.getDeclaredConstructor(int.class).newInstance(5);
        java.lang.reflect.Field extra = c.getDeclaredField("extra");
        line += " ctor=" + extra.get(g) + " base=" + c.getDeclaredField("base").get(g);
        extra.set(g, 6);
        line += " field=" + extra.getInt(g) + " invoke=" + c.getMethod("added", String.class).invoke(g, "x");
        // the first lookup of its serial form comes after the reload
        ObjectStreamClass serial = ObjectStreamClass.lookup(c);
        line += " suid=" + serial.getSerialVersionUID() + " serial=" + Arrays.toString(serial.getFields());
        line += "\ndeclared: " + declared(c) + "\ncalls: " + calls(c, g);
      }
      System.out.println(line);
      Thread.sleep(200);
    }
  }

  /** The annotation, exception types and generic type of the added method, field and constructor. */
  public static String declared(Class<?> c) throws Exception {
    Class<? extends Annotation> tag = c.getClassLoader().loadClass("app.Greeter$Tag").asSubclass(Annotation.class);
    Method added = c.getMethod("added", String.class);
    Field items = c.getField("items");
    Constructor<?> ctor = c.getConstructor(int.class);
    return added.getAnnotation(tag) + " " + Arrays.toString(added.getExceptionTypes()) + " " + added.getGenericReturnType() + ", "
        + items.getAnnotation(tag) + " " + items.getGenericType() + ", " + ctor.getAnnotation(tag) + " " + Arrays.toString(ctor.getExceptionTypes());
  }

  /** How wrong calls of added members end: wrong argument type and count, null target, a private method from here, a String into a List field. */
  public static String calls(Class<?> c, Object g) throws Exception {
    Method added = c.getMethod("added", String.class);
    Callable<?>[] calls = { () -> added.invoke(g, 5), () -> added.invoke(g), () -> added.invoke(null, "x"),
      () -> c.getDeclaredMethod("hidden").invoke(g), () -> { c.getField("items").set(g, "x"); return null; } };
    List<String> out = new ArrayList<>();
    for (Callable<?> call : calls) {
      try {
        out.add(String.valueOf(call.call()));
      } catch (Exception e) {
        out.add(e.getClass().getSimpleName());
      }
    }
    return out.toString();
  }
}
