package com.talnolio.javarebel.app;

import java.io.File;
import java.io.ObjectStreamClass;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Run in a child JVM by ReloadReflectionIT: loads app.Greeter from the folder args[0] once and
 * prints, again and again, what reflection shows of it and what its lambda returns; once the class
 * has gained members, also its serial form.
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
      }
      System.out.println(line);
      Thread.sleep(200);
    }
  }
}
