package com.talnolio.javarebel;

import java.io.Serializable;

/**
 * Seats of a customer licence: a number, unlimited, or handed out by a licence server.
 */
public class SeatCount implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final int UNLIMITED = -1;

  private final int seats;
  private final boolean licenseServer;

  public SeatCount(int seats, boolean licenseServer) {
    this.seats = seats;
    this.licenseServer = licenseServer;
  }

  public boolean isUnlimited() {
    return seats == UNLIMITED;
  }

  public boolean isLicenseServer() {
    return licenseServer;
  }

  public String describeSeats() {
    return seats == 1 ? "1 seat" : seats + " seats";
  }
}
