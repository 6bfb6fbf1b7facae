/*
 * Reads request properties from an object of any class by reflection, so no request type has to be
 * known here. For each request class, the public methods named by RequestMethodName are resolved
 * once and cached in a static map shared by all wrappers and guarded by that map's lock. The
 * accessors then look up the cached Method and invoke it on the wrapped request; any failure in
 * resolving or invoking surfaces as a RuntimeException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestWrapper {

  protected static final Logger LOG = LoggerFactory.getLogger("Toolbar");

  private final Object request;
  /**
   * Maps a request class to an EnumKeyMap from RequestMethodName to Method; entries are never
   * removed.
   */
  private static Map methodCache = new HashMap();

  public RequestWrapper(Object request) {
    LOG.debug("new ServlerRequestWrapper");
    this.request = request;
    // The check and the resolution share one lock, so each class is resolved only once even when
    // wrappers are built concurrently.
    synchronized (methodCache) {
      if (!methodCache.containsKey(request.getClass())) {
        try {
          // If any method is missing, the constructor throws and nothing is cached for that class,
          // so the next wrapper for it tries again.
          initMethodCache(request.getClass());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
  
  static Class requestMethodClass;
  static Class stringClass;
  /**
   * Uses getMethod, so only public methods, inherited ones included, are found. getHeader and
   * getAttribute take one String parameter, and the other four take none.
   */
  private static void initMethodCache(Class cls) throws NoSuchMethodException, SecurityException {
    LOG.debug("Initializing methodCache");

    Class type = requestMethodClass;
    if (type == null) {type = new RequestMethodName[0].getClass().getComponentType(); requestMethodClass = type;}
    
    EnumKeyMap map = new EnumKeyMap(type);
    RequestMethodName[] values = RequestMethodName.copyValues();
    for (int i = 0; i < values.length; i++) {
      RequestMethodName name = values[i];
      if (name == RequestMethodName.GET_HEADER || name == RequestMethodName.GET_ATTRIBUTE) {
        
        type = stringClass;
        if (type == null) {type = new String[0].getClass().getComponentType(); stringClass = type;}
        
        map.put(name, cls.getMethod(name.toString(), new Class[] { type }));
      } else {
        map.put(name, cls.getMethod(name.toString()));
      }
    }
    methodCache.put(cls, map);
  }
  
  private Object invokeMethod(RequestMethodName method, Object[] args) {
    try {
      // Exceptions thrown by the request's own method arrive wrapped by reflection and are wrapped
      // once more here.
      return lookupMethod(method).invoke(request, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  private Method lookupMethod(RequestMethodName method) {
    // Relies on the constructor having cached this request's class.
    Map map;
    synchronized (methodCache) {
      // The map is read under the lock, but the Method lookup runs outside it; the shown code
      // never changes a class's map after it is stored.
      map = (Map) methodCache.get(request.getClass());
    }
    return (Method) map.get(method);
  }

  public String getRequestMethod() {
    return (String) invokeMethod(RequestMethodName.GET_METHOD, new Object[] {});
  }
  public String getRequestUri() {
    return (String) invokeMethod(RequestMethodName.GET_REQUEST_URI, new Object[] {});
  }
  public String getContextPath() {
    return (String) invokeMethod(RequestMethodName.GET_CONTEXT_PATH, new Object[] {});
  }
  public String getRemoteAddr() {
    return (String) invokeMethod(RequestMethodName.GET_REMOTE_ADDR, new Object[] {});
  }
  public String getHeader(String name) {
    return (String) invokeMethod(RequestMethodName.GET_HEADER, new Object[] { name });
  }
  public String getAttribute(String name) {
    return (String) invokeMethod(RequestMethodName.GET_ATTRIBUTE, new Object[] { name });
  }

}
