package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form POST to a URL; the key is the request's timeout in milliseconds.
 */
public class IdeRequest {
  final String url;
  final Map params = new LinkedHashMap();
  Integer key;

  public IdeRequest(String url) {
    this.url = url;
  }

  public void setKey(Integer key) {
    this.key = key;
  }

  public void setParam(String name, String value) {
    params.put(name, value);
  }
}
