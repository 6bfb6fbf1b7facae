package com.talnolio.javarebel;

/**
 * Plugin settings: rebel.plugins.show_disabled lists the plugins that are switched off.
 */
public class PluginSettings {
  public static boolean isShowDisabledPlugins() {
    return PropertyFlags.getBoolean("rebel.plugins.show_disabled");
  }
}
