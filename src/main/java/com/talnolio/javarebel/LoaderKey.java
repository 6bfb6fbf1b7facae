/*
 * Because only the loader's identity string is stored, the key keeps no reference to the loader
 * object. Two keys are equal when both strings match.
 */
package com.talnolio.javarebel;

/**
 * Cache key made of a classloader's identity string and a name.
 */
class LoaderKey {
  final String loaderIdentity;
  final String key;
  
  LoaderKey(ClassLoader loader, String key) {
    this.key = key;
    this.loaderIdentity = ClassNameUtils.identityToString(loader);
  }
  
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This is the usual 31-based hash. For example, with both fields null, the result is 31 * (31
    // * 1 + 0) + 0 = 961.
    result = prime * result + ((loaderIdentity == null) ? 0 : loaderIdentity.hashCode());
    result = prime * result + ((key == null) ? 0 : key.hashCode());
    return result;
  }
  
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof LoaderKey)) return false;
    LoaderKey other = (LoaderKey) obj;
    return ListJoiner.safeEquals(loaderIdentity, other.loaderIdentity) 
      && ListJoiner.safeEquals(key, other.key);
  }
}
