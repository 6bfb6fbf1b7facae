/*
 * Marker subtype of `LiveSource` for directory sources; it adds no methods.
 */
package com.talnolio.javarebel.internalsdk;

public interface LiveDirSource extends LiveSource {
}
