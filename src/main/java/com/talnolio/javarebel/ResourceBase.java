package com.talnolio.javarebel;

/**
 * Base of the containers of extracted resources.
 */
public abstract class ResourceBase {
}
