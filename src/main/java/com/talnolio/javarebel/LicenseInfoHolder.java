/*
 * Pairs an SdkConfig with SDK license info. Outside this class, instances can be built only
 * through the package constructor that takes a UtilityHolder, whose value is not used. The two
 * fields are read through static accessors that take the holder.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

class LicenseInfoHolder {
  private SdkConfig sdkConfig;
  private Licensing.SDKLicenseInfo licenseInfo;

  private LicenseInfoHolder(SdkConfig sc, Licensing.SDKLicenseInfo l) {
    sdkConfig = sc;
    licenseInfo = l;
  }

  static Licensing.SDKLicenseInfo getLicenseInfo(LicenseInfoHolder holder) {
    return holder.licenseInfo;
  }

  static SdkConfig getSdkConfig(LicenseInfoHolder holder) {
    return holder.sdkConfig;
  }

  LicenseInfoHolder(SdkConfig sc, Licensing.SDKLicenseInfo l, UtilityHolder marker) {
    this(sc, l);
  }

}
