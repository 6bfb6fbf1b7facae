package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.Iterator;

class MulticastSender implements Runnable {
  public void run() {
    while (true) {
      // Waits until the flag is set, then clears it, so several requests made before the sender
      // wakes yield a single send.
      synchronized(MulticastHub.lock()) {
        
        // make the wait conditional just in case there is a spurious wakeup...
        while (!MulticastHub.isPending()) {
          try {
            MulticastHub.lock().wait();
          } catch (InterruptedException e) {
            // ignore
          }
        }
        MulticastHub.setPending(false);
      }
      
      String message = MessageSource.getInstance().getMessage();
      synchronized(MulticastHub.sockets()) {
        // Sockets that fail to send are closed and removed through the iterator while the set is
        // locked.
        for (Iterator it = MulticastHub.sockets().iterator(); it.hasNext();) {
          MulticastSocket socket = (MulticastSocket) it.next();
          try {
            MulticastHub.sendTo(socket, message);
          } catch (IOException e) {
            socket.close();
            it.remove();
          }
        }
      }
    }
  }
}
