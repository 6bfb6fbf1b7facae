package com.talnolio.javarebel;

/**
 * Class name prefixes whose members are left out when inherited members are collected.
 */
public final class FilterSet {

  private final String[] excludedPrefixes;

  FilterSet(String[] excludedPrefixes) {
    this.excludedPrefixes = excludedPrefixes;
  }

  boolean accepts(Class owner) {
    for (int i = 0; i < excludedPrefixes.length; i++) {
      if (owner.getName().startsWith(excludedPrefixes[i])) {
        return false;
      }
    }
    return true;
  }
}
