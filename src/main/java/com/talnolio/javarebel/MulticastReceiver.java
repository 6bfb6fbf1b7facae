/*
 * Loops on a multicast socket, passing each received datagram to MulticastHub.handlePacket until
 * the socket closes; an IOException closes the socket and drops it from MulticastHub.sockets().
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

class MulticastReceiver implements Runnable {
  private MulticastSocket socket;

  MulticastReceiver(MulticastSocket socket) {
    this.socket = socket;
  }

  public void run() {
    while (!socket.isClosed()) {
      byte[] buf = new byte[1000];
      DatagramPacket recv = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(recv);
        MulticastHub.handlePacket(recv);
      } catch (IOException e) {
        socket.close();
        MulticastHub.sockets().remove(socket);
      }
    }
  }
}
