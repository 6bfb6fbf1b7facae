import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/** Loads Greeter from the classes folder given as argument and prints what it returns, once a second. */
public class Main {
  public static void main(String[] args) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()});
    Callable greeter = (Callable) loader.loadClass("Greeter").getDeclaredConstructor().newInstance();
    while (true) {
      System.out.println(greeter.call());
      Thread.sleep(1000);
    }
  }
}
