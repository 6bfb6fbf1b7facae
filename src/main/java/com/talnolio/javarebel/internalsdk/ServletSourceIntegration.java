/*
 * Maps a servlet context to its root directory, and to a new AppSource built for it.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface ServletSourceIntegration {
  File findRoot(RebelServletContext servletContext);
  AppSource newSource(RebelServletContext servletContext);
}
