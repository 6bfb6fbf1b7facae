package com.talnolio.javarebel.internalsdk;

/**
 * A source of application files given to the agent from outside.
 */
public interface LiveSource {
}
