/*
 * Marks a LiveSource kind by type alone; it declares no methods of its own.
 */
package com.talnolio.javarebel.internalsdk;

public interface LiveWarSource extends LiveSource {
}
