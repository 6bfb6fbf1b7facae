package com.talnolio.javarebel.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Carried by the class that ReloadApp reloads. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Label {
  String value();
}
