package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Notifier.IDENotificationLevel;
import org.zeroturnaround.javarebel.Notifier.IDENotificationType;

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

  public void onClassReloaded() {
    RedeployCounter.increment();
    ReloadLog.notifyReload("Reload event", "Class reloaded", IDENotificationLevel.INFO, IDENotificationType.RELOAD);
  }
}
