/*
 * Sends IDE notifications through one shared LicenseClient, which the private constructor sets up
 * once for the INSTANCE returned by getInstance. The constructor configures the client's settings
 * and reads the notification URL; when ListJoiner.isValid returns false for it, the notifier stays
 * inactive and every send only logs at trace level and returns. Each active send builds an
 * IdeRequest carrying title, message, level and type as parameters.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

class IdeNotifier {

  private static final Logger LOG = LoggerFactory.getInstance().prefix("IDENotifications: ");
  
  private static final IdeNotifier INSTANCE = new IdeNotifier();
  
  private final LicenseClient licenseClient;

  private final String notificationUrl;
  private final boolean active;
  
  private IdeNotifier() {
    try {
      licenseClient = LicenseClient.create();
      licenseClient.getSettings().setDefaults(ClientSettings.DEFAULT);
      licenseClient.getSettings().setFlag(false);
      notificationUrl = NativeFlags.getNotificationUrl();
      active = ListJoiner.isValid(notificationUrl);
      if (!active) {
        LOG.log("NO IDE notifications URL, not sending notifications.");
      }
    } catch (GeneralSecurityException e) {
      // The checked exception is rethrown unchecked, so a setup failure surfaces while the class
      // initializes INSTANCE, on the first use of IdeNotifier.
      throw new RuntimeException("Error creating licenseServer client", e);
    }
  }
  
  public static IdeNotifier getInstance() {
    return INSTANCE;
  }
  
  public void send(String title, String message, IDENotificationLevel level, IDENotificationType type) {
    if (!active) {
      LOG.trace("Not sending IDE notification.. IDE notifications are not active.");
      return;
    }
    LOG.debug("Sending IDE notification to {}: [{}] {}, {}", new Object[] {notificationUrl, level.name, title, message});
    IdeRequest notification = new IdeRequest(notificationUrl);
    notification.setKey(CacheKeys.valueOf(1000));
    notification.setParam("title", title);
    notification.setParam("message", message);
    notification.setParam("level", level.name);
    notification.setParam("type", type.name);
    try {
      licenseClient.send(notification);
    } catch (Exception e) {
      LOG.log("Exception while sending notification to the IDE: " + e.getMessage());
    }
  }
  
}
