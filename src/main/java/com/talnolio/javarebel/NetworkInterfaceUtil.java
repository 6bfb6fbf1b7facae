/*
 * Reads the hardware address and the up, virtual, multicast and loopback flags of a
 * NetworkInterface by calling its methods by name through reflection. Each wrapper passes a method
 * name to invokeNoArgMethod and casts the result, unboxing the Boolean ones.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkInterfaceUtil {
  public static byte [] getHardwareAddress(NetworkInterface ni) throws SocketException {
    return (byte[]) invokeNoArgMethod("getHardwareAddress", ni);
  }
  
  public static boolean isUp(NetworkInterface ni) throws SocketException {
    return ((Boolean) invokeNoArgMethod("isUp", ni)).booleanValue();
  }
  
  public static boolean isVirtual(NetworkInterface ni) throws SocketException {
    return ((Boolean) invokeNoArgMethod("isVirtual", ni)).booleanValue();
  }
  
  public static boolean supportsMulticast(NetworkInterface ni) throws SocketException {
    return ((Boolean) invokeNoArgMethod("supportsMulticast", ni)).booleanValue();
  }
  
  public static boolean isLoopback(NetworkInterface ni) throws SocketException {
    return ((Boolean) invokeNoArgMethod("isLoopback", ni)).booleanValue();
  }
  
  /**
   * Looks up a public no-argument method on the target's runtime class and invokes it. A missing
   * method or any reflective failure is rethrown as RuntimeException; an exception thrown by the
   * called method itself arrives wrapped twice, in InvocationTargetException inside
   * RuntimeException.
   */
  private static Object invokeNoArgMethod(String name, Object targetObject) {
    try {
      Method method = targetObject.getClass().getMethod(name);
      try {
        return method.invoke(targetObject);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }
}
