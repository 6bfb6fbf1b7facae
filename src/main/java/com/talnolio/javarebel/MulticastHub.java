/*
 * Sets up one multicast socket from rebel.* settings and shares it through static state with a
 * receiver thread and a sender thread. start resolves the group, opens and joins the socket,
 * starts both daemons, then queues a first send. requestSend raises the pending flag under lock
 * and wakes waiters; the accessors hand the lock, the flag and the socket set to other classes.
 * Messages are UTF-8 text both ways.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Announces this agent's multicast report to the group named by rebel.multicast.group on
 * rebel.multicast.port (any free port when unset), optionally on the interface
 * rebel.multicast.interface, and logs the
 * reports of others. Off when no group is set.
 */
class MulticastHub {
  private static final AgentLog log = AgentLog.getInstance("Multicast");

  /**
   * Guards pending; requestSend notifies on it so that a thread waiting on it wakes.
   */
  private static final Object lock = new Object();
  private static final Collection sockets = Collections.synchronizedSet(new HashSet());
  private static boolean pending;
  private static InetAddress group;
  private static int port;

  static synchronized void start() throws IOException {
    String groupName = PropertyFlags.getString("rebel.multicast.group", null);
    // A non-null group means start already ran, so repeated calls do nothing.
    if (groupName == null || group != null)
      return;
    group = InetAddress.getByName(groupName);
    String interfaceName = PropertyFlags.getString("rebel.multicast.interface", null);
    if (interfaceName != null && NetworkInterface.getByName(interfaceName) == null)
      throw new IllegalArgumentException("No network interface '" + interfaceName + "' (rebel.multicast.interface)");
    // Port 0 lets the system pick a free port, and the chosen port becomes the destination of
    // every sendTo.
    MulticastSocket socket = new MulticastSocket((int) PropertyFlags.getLong("rebel.multicast.port", 0));
    port = socket.getLocalPort();
    if (interfaceName != null)
      socket.setNetworkInterface(NetworkInterface.getByName(interfaceName));
    socket.joinGroup(group);
    sockets.add(socket);
    startDaemon(new MulticastReceiver(socket), "multicast-receiver");
    startDaemon(new MulticastSender(), "multicast-sender");
    // Queues an announcement once both threads are running.
    requestSend();
  }

  private static void startDaemon(Runnable r, String name) {
    Thread t = new Thread(r, RuntimeInfo.getThreadNamePrefix() + "-" + name);
    t.setDaemon(true);
    t.start();
  }

  static void requestSend() {
    synchronized (lock) {
      pending = true;
      lock.notifyAll();
    }
  }

  static Object lock() {
    return lock;
  }

  static Collection sockets() {
    return sockets;
  }

  static void setPending(boolean p) {
    pending = p;
  }

  static boolean isPending() {
    return pending;
  }

  static void sendTo(MulticastSocket socket, String message) throws IOException {
    byte[] data = message.getBytes("UTF-8");
    socket.send(new DatagramPacket(data, data.length, group, port));
  }

  static void handlePacket(DatagramPacket p) throws IOException {
    // Offset and length bound the decode, because the packet buffer may be larger than the
    // received data.
    String message = new String(p.getData(), p.getOffset(), p.getLength(), "UTF-8");
    log.info("Received from " + p.getAddress() + ": " + message);
  }
}
