package com.talnolio.javarebel;

/**
 * Reports that are associated with a particular licence and user.
 */
public abstract class LicenseReportBase extends Report {
  protected final License license;

  protected LicenseReportBase(License license) {
    this.license = license;
  }

  /**
   * Identity of the user of this license.
   * 
   * @return <code>email</code> if it's a customer license and the user has specified an
   *         <code>email</code> on his account, otherwise <code>userId</code>.
   */
  public String getIdentity() {
    // A null license, or one with neither an email nor a user id, yields the fixed identity
    // UNKNOWN.
    if (license == null) return "UNKNOWN";
    // A customer email takes precedence, and a null email falls through to the user id.
    if (license instanceof CustomerLicense)
      if (((CustomerLicense) license).getEmail() != null)
        return ((CustomerLicense) license).getEmail();
    if (license.getUserId() != null)
      return license.getUserId();
    return "UNKNOWN";
  }
}
