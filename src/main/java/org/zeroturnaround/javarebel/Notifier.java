/*
 * Defines fixed sets of IDE notification levels and types as final classes with private
 * constructors, so the listed constants are the only instances.
 */
package org.zeroturnaround.javarebel;

/**
 * Holds the kinds of notification sent to the IDE.
 */
public interface Notifier {

  /**
   * Three levels exist: INFO, WARN and ERROR.
   */
  final class IDENotificationLevel {
    public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
    public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
    public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");

    /**
     * Compare levels by identity or by this name; the class defines no equals.
     */
    public final String name;

    private IDENotificationLevel(String name) {
      this.name = name;
    }
  }

  final class IDENotificationType {
    public static final IDENotificationType RELOAD = new IDENotificationType("RELOAD");

    public final String name;

    private IDENotificationType(String name) {
      this.name = name;
    }
  }
}
