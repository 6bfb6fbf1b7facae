package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * A class resource that only marks the class as managed; defining the class again does not replace
 * it.
 */
public interface MarkerResource extends Resource {
}
