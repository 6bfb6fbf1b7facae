package org.zeroturnaround.javarebel;

/**
 * The container calls the RequestListener methods on it; they are passed to every added listener.
 */
public interface RequestIntegration extends RequestListener {

  void addRequestListener(RequestListener listener);
}
