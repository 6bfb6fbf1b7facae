/*
 * Declares no methods; it is used as a type alone.
 */
package com.talnolio.javarebel.internalsdk;

public interface ToolbarIntegration {
}
