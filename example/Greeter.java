/*
 * Returns the fixed string Hello from call, through the Callable interface.
 */
import java.util.concurrent.Callable;

public class Greeter implements Callable {
  public Object call() {
    return "Hello";
  }
}
