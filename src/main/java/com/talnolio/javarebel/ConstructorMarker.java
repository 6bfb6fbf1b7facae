package com.talnolio.javarebel;

/**
 * Marker type for the package-private constructor of PendingChanges.
 */
class ConstructorMarker {

}
