/*
 * Extends License with a customer's purchase details, which are set once in the constructor and
 * read through getters; the first four constructor arguments go to License unchanged.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * A licence bought by a customer: adds the account email, the order and the seats.
 */
public class CustomerLicense extends License {
  /**
   * A fixed id keeps serialized forms readable across compatible changes to the fields.
   */
  private static final long serialVersionUID = 1L;

  private final String email;
  private final String orderId;
  private final SeatCount seatCount;

  public CustomerLicense(String userId, String licenseType, String licenseSource, Calendar validUntil,
      String email, String orderId, SeatCount seatCount) {
    super(userId, licenseType, licenseSource, validUntil);
    this.email = email;
    this.orderId = orderId;
    this.seatCount = seatCount;
  }

  public String getEmail() {
    return email;
  }

  public String getOrderId() {
    return orderId;
  }

  public SeatCount getSeatCount() {
    return seatCount;
  }
}
