package com.talnolio.javarebel;

/**
 * Superclass of the class MagicAccessorTest generates. The JVM exempts subclasses of its internal
 * magic accessor from access checks; that class is not public, so this base can only stand in for
 * it, and the probe finds out whether the running JVM lets a subclass call a private method.
 */
public class MagicAccessorBase {
}
