package com.talnolio.javarebel;

/**
 * A source of an application's classes and resources, attached to its class loaders by
 * application token.
 */
public interface ClassSource {
}
