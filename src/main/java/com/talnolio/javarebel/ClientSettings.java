/*
 * Holds the timeout, in milliseconds, of a license client connection; DEFAULT allows ten seconds.
 */
package com.talnolio.javarebel;

/**
 * Connection settings of a LicenseClient.
 */
public class ClientSettings {
  public static final ClientSettings DEFAULT = new ClientSettings(10000);

  final int timeoutMillis;

  public ClientSettings(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }
}
