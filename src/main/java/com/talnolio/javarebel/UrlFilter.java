package com.talnolio.javarebel;

class UrlFilter {

  /**
   * True when the URL contains the token.
   */
  static boolean matches(String url, String token) {
    return url != null && url.indexOf(token) != -1;
  }
}
