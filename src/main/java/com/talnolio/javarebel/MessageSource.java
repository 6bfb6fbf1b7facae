package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import org.json.simple.JSONObject;

/**
 * The multicast message: this agent's MulticastReport as JSON.
 */
class MessageSource {
  private static final MessageSource INSTANCE = new MessageSource();

  static MessageSource getInstance() {
    return INSTANCE;
  }

  String getMessage() {
    return JSONObject.toJSONString(new MulticastReport(currentLicense()).getFields());
  }

  /**
   * The data of the first fallback licence whose signature verifies, else a licence whose every
   * field is unknown.
   */
  static License currentLicense() {
    UserLicense[] licenses = FallbackLicenses.getLicenses();
    for (int i = 0; licenses != null && i < licenses.length; i++) {
      try {
        if (FallbackLicenses.verifyWithPrimaryKey(licenses[i]) || FallbackLicenses.verifyWithSecondaryKey(licenses[i]))
          return licenses[i].getLicenseData();
      } catch (Exception e) {
        // not a usable licence
      }
    }
    return new License(null, null, null, null);
  }
}
