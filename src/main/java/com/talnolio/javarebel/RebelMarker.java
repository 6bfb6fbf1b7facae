package com.talnolio.javarebel;

/**
 * Marks the agent's package, whose manifest gives the version.
 */
public final class RebelMarker {
}
