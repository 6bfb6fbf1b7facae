/*
 * Thread that only carries a name. When it is started, run returns at once.
 */
package com.talnolio.javarebel;

final class NamedNoopThread extends Thread {

  NamedNoopThread(String name) {
    super(name);
  }

  public void run() {
    // don't do anything
  }
  
}
