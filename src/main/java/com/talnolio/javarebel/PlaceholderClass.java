/*
 * Declares an empty public class with only the implicit default constructor.
 */
package com.talnolio.javarebel;

public class PlaceholderClass {}
