/*
 * Builds the multicast report, a flat set of named string fields describing the install, runtime,
 * IDE setting and license; the order id is added only for customer licenses.
 */
package com.talnolio.javarebel;

public class MulticastReport extends LicenseReportBase {

  public MulticastReport(License license) {
    super(license);
  }

  @Override
  public String getName() {
    return "multicast";
  }

  @Override
  protected void addFields() {
    addField("guid", Guids.getGuid());
    // The email for customer licenses that have one, otherwise the user id, otherwise UNKNOWN.
    addField("uid", getIdentity());
    addField("jrebel-version", RebelMarker.class.getPackage().getSpecificationVersion());
    addField("jvm-version", System.getProperty("java.version"));
    addField("jvm-vendor", System.getProperty("java.vendor"));
    addField("ide", PropertyFlags.lookup("rebel.env.ide"));
    addField("license-type", license.getLicenseType());
    addField("license-source", license.getLicenseSource());
    addField("user-name", NativeFlags.getUserName());
    if (license instanceof CustomerLicense) 
      addField("order-id", ((CustomerLicense) license).getOrderId());
  }

  @Override
  public ReportCategory getCategory() {
    return ReportCategory.DEFAULT;
  }
}
