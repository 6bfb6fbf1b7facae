package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LicenseIntegration;
import com.talnolio.javarebel.internalsdk.LicenseIntegrationImpl;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Tells the user and the IDE that a class was reloaded, unless rebel.notifications=false, and
 * counts the reload.
 */
public class ReloadNotifier {
  private static final ReloadNotifier INSTANCE = new ReloadNotifier();

  public static ReloadNotifier getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    return PropertyFlags.getBoolean("rebel.notifications", true);
  }

  /**
   * Hears each class reload and reports it through the licence integration, which checks
   * isEnabled.
   */
  static void listen() {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      private final LicenseIntegration licence = new LicenseIntegrationImpl();

      public void onClassEvent(int eventType, Class klass) {
        licence.notifyClassReloaded();
      }

      public int priority() {
        return 0;
      }
    });
  }

  public void onClassReloaded() {
    RedeployCounter.increment();
    ReloadLog.notifyReload("Reload event", "Class reloaded", IDENotificationLevel.INFO, IDENotificationType.RELOAD);
  }
}
