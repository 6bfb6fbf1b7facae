/*
 * Builds the stats report from the license, system properties, IDE flags and the shared Statistics
 * instance, sending every value as a string field. Customer licenses add email, order id and seat
 * count, and the redeploy history adds derived hours saved. The first recorded container, if there
 * is one, adds the app server name and version.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;

import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;

public class StatsReport extends LicenseReportBase {

  public StatsReport(License license) {
    super(license);
  }

  @Override
  public String getName() {
    return "stats";
  }

  @Override
  protected void addFields() {
    Statistics s = StatisticsFactory.getInstance();
    addField("guid", Guids.getGuid());
    // Uses the user id directly rather than getIdentity; the email, when present, goes into its
    // own field.
    addField("uid", license.getUserId() != null ? license.getUserId() : "UNKNOWN");
    if (license instanceof CustomerLicense) {
      if (((CustomerLicense) license).getEmail() != null)
        addField("email", ((CustomerLicense) license).getEmail());
      addField("order-id", ((CustomerLicense) license).getOrderId());
      SeatCount seats = ((CustomerLicense) license).getSeatCount();
      // Unlimited is checked before license-server, and only a plain seat count is described.
      addField("seat-count", (seats.isUnlimited() ? "unlimited" : (seats.isLicenseServer() ? "license-server" : seats.describeSeats())));
    }
    addField("ide", PropertyFlags.lookup("rebel.env.ide"));
    addField("ide-product", PropertyFlags.lookup("rebel.env.ide.product"));
    addField("ide-version", PropertyFlags.lookup("rebel.env.ide.version"));
    addField("jrebel-version", StatsReport.class.getPackage().getSpecificationVersion());
    addField("jvm-version", System.getProperty("java.version"));
    addField("jvm-vendor", System.getProperty("java.vendor"));
    addField("os-name", System.getProperty("os.name"));
    addField("redeployDurationSeconds", String.valueOf(s.redeployLengthInSeconds()));
    addField("redeployCountLast365Days", String.valueOf(s.redeployCountLast365Days()));
    // The count times the seconds per redeploy, converted to hours: 120 redeploys of 30 seconds
    // give 3600 seconds, or 1.0 hours.
    addField("hoursSavedLast365Days", String.valueOf(s.redeployCountLast365Days() * s.redeployLengthInSeconds() / 3600f));
    addField("historyLengthInDays", String.valueOf(s.historyLengthInDays()));
    addField("redeployCountLast30Days", String.valueOf(s.redeployCountLast30Days()));
    addField("hoursSavedLast30Days", String.valueOf(s.redeployCountLast30Days() * s.redeployLengthInSeconds() / 3600f));
    addField("user-name", NativeFlags.getUserName());
    addField("license-type", license.getLicenseType());
    addField("license-source", license.getLicenseSource());
    // ISO 8601-like format with one-second precision
    String validUntil = license.getValidUntil() == null ? "perpetual"
      : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(license.getValidUntil().getTime()); 

    // The date is formatted in the JVM's default time zone with no zone suffix, and a null expiry
    // is reported as perpetual.
    addField("valid-until", String.valueOf(validUntil));
    if (s.getUsedContainers().length > 0) {
      // Only the first container is sent: element 0 holds the app server value and element 1 its
      // version.
      addField("app-server", s.getUsedContainers()[0][0]);
      addField("app-server-version", s.getUsedContainers()[0][1]);
    }
  }

  @Override
  public ReportCategory getCategory() {
    return ReportCategory.DEFAULT;
  }
}
