/*
 * Defines a fixed set of six constants naming the request accessor methods that RequestWrapper
 * resolves by reflection, with ordinals 0 to 5. copyValues hands out a fresh array, so the shared
 * VALUES array cannot be changed by callers.
 */
package com.talnolio.javarebel;

final class RequestMethodName extends EnumBase {
  public static final RequestMethodName GET_METHOD = new RequestMethodName("getMethod", 0);
  public static final RequestMethodName GET_REQUEST_URI = new RequestMethodName("getRequestURI", 1);
  public static final RequestMethodName GET_CONTEXT_PATH = new RequestMethodName("getContextPath", 2);
  public static final RequestMethodName GET_REMOTE_ADDR = new RequestMethodName("getRemoteAddr", 3);
  public static final RequestMethodName GET_HEADER = new RequestMethodName("getHeader", 4);
  public static final RequestMethodName GET_ATTRIBUTE = new RequestMethodName("getAttribute", 5);
  /**
   * The order matches the ordinals passed to each constructor.
   */
  private static final RequestMethodName[] VALUES = new RequestMethodName[] {
    RequestMethodName.GET_METHOD,
    RequestMethodName.GET_REQUEST_URI,
    RequestMethodName.GET_CONTEXT_PATH,
    RequestMethodName.GET_REMOTE_ADDR,
    RequestMethodName.GET_HEADER,
    RequestMethodName.GET_ATTRIBUTE,
  };
  
  /**
   * Returns a copy of all constants.
   **/
  public static RequestMethodName[] copyValues() {
    // Cloning an array throws no checked exception; anything caught is rethrown unchanged.
    try {
      return VALUES.clone();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
    /**
     * The cast to T is erased, so t is rethrown as it is, without being wrapped. The
     * RuntimeException return type lets a caller write "throw sneakyThrow(t)" as a statement that
     * ends the method.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
  /** Call toString to get the name. */
  private RequestMethodName(String name, int ordinal) {
    super(name, ordinal);
  }
 
}
