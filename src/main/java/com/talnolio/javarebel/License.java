/*
 * Serializable, immutable holder of licence data: user id, type, source and expiry are set once in
 * the constructor and only read through getters.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Licence data read by the reports.
 */
public class License implements Serializable {
  /**
   * Fixed, so the serialized form's version does not shift with class changes that would alter the
   * computed default.
   */
  private static final long serialVersionUID = 1L;

  private final String userId;
  private final String licenseType;
  private final String licenseSource;
  /** null for a perpetual licence. */
  private final Calendar validUntil;

  public License(String userId, String licenseType, String licenseSource, Calendar validUntil) {
    this.userId = userId;
    this.licenseType = licenseType;
    this.licenseSource = licenseSource;
    this.validUntil = validUntil;
  }

  public String getUserId() {
    return userId;
  }

  public String getLicenseType() {
    return licenseType;
  }

  public String getLicenseSource() {
    return licenseSource;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }
}
