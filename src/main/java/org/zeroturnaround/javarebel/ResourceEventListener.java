package org.zeroturnaround.javarebel;

/**
 * Hears changes of the resources of a servlet context.
 */
public interface ResourceEventListener {
}
